package corp.bagshitter.balance;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * Connexion + état d'une balance supportée en BLE (cycle de vie GATT,
 * auto-reconnexion, envoi et réception des trames). Ne contient aucune logique
 * d'UI ni d'historique.
 *
 * Toutes les callbacks GATT émises via [Listener] sont livrées sur le thread
 * principal ; l'état interne n'est pas synchronisé.
 */
public class BleScale {

    /** Profil physique envoyé à la balance (pour les mesures de composition). */
    public static final class Profile {
        public final int heightCm;
        public final int age;
        public final int gender;   // ScaleProtocol.GENDER_*

        public Profile(int heightCm, int age, int gender) {
            this.heightCm = heightCm;
            this.age = age;
            this.gender = gender;
        }
    }

    /** Rappels de l'instance. */
    public interface Listener {
        /** Changement de libellé d'état, ex. « Recherche de la balance… ». */
        void onStatus(String message);

        /** Ligne de log, pour le tiroir debug. */
        void onLog(String line);

        /** Poids instantané reçu depuis la balance. */
        void onLiveWeight(double kg, boolean stable);

        /** Poids stable, en attente de la trame de composition ; renvoie un rowid optionnel. */
        Long onWeightOnly(double weightKg);

        /** Première mesure complète (poids + composition) ; insère une nouvelle ligne. */
        void onMeasurement(ScaleProtocol.Measurement m);

        /** Trame de composition tardive sur une ligne weight-only existante. */
        void onMeasurementUpdate(long rowId, ScaleProtocol.Measurement m);

        /** Changement d'état connecté/déconnecté. */
        default void onConnection(boolean connected) {}
    }

    /** Délai après le premier poids stable avant d'enregistrer un poids seul (7 s). */
    private static final long WEIGHT_ONLY_DELAY_MS = 7000;

    private final Context ctx;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean running;
    private boolean scanning;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private String mac;                  // adresse GATT de la balance

    /** Écritures BLE sérialisées (une à la fois, via onCharacteristicWrite). */
    private final ArrayDeque<byte[]> writeQueue = new ArrayDeque<>();
    private boolean writeBusy;

    private Profile profile;             // null → défauts dans startProfileSequence

    // --- état de la mesure en cours ---
    private ScaleProtocol.Measurement pending;   // trames partie 1 / partie 2
    private double lastStableKg;                 // dernier live-weight marqué stable
    private boolean compositionReceived;         // composition reçue → ignorer la suite
    private Long weightOnlyId;                   // ligne weight-only émise (si ≥ 7 s)
    private boolean unloaded;                    // sous 2 kg depuis la dernière mesure
    /**
     * Kept as one field so that removeCallbacks cancels the exact Runnable that was posted. A
     * fresh lambda on each post would never match and could not be cancelled.
     */
    private final Runnable weightOnlyTimeout = this::emitWeightOnly;

    public BleScale(Context ctx, Listener listener) {
        // Holds the application context, so the instance never keeps the caller's Activity alive.
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
    }

    // ---- cycle de vie ----

    public void setProfile(Profile p) { this.profile = p; }

    /** Renvoie le profil physique à la balance — utile après l'avoir changé. */
    public void resendProfile() {
        // Runs only when the write characteristic is known. Without it, send would leave the
        // commands in the queue until closeGatt clears them.
        if (gatt != null && writeChar != null) startProfileSequence();
    }

    public boolean isConnected() { return gatt != null && writeChar != null; }

    public boolean isRunning() { return running; }

    /** Démarre la surveillance de la balance. No-op si déjà démarrée. */
    public void start() {
        if (running) return;
        running = true;
        startScan();
    }

    /** Arrête la surveillance et ferme la connexion GATT. */
    public void stop() {
        running = false;
        stopScan();
        // Cancels the pending scan retries, write retries and the weight-only timer all at once,
        // so none of them fires after stop.
        main.removeCallbacksAndMessages(null);
        // gatt becomes null here, so a disconnect callback for the old connection fails the g !=
        // gatt check: the listener is told of the disconnection now. No weight-only row is saved
        // on stop.
        if (gatt != null) listener.onConnection(false);
        closeGatt();
        status("Arrêté");
    }

    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    // ---- scan ----

    private void startScan() {
        // The retry path re-enters here, so this guard keeps a second scan from starting and stops
        // scanning while a connection exists.
        if (!running || scanning || gatt != null) return;
        BluetoothAdapter ba = adapter();
        if (ba == null || !ba.isEnabled()) {
            status("Bluetooth désactivé");
            retryLater(3000);
            return;
        }
        BluetoothLeScanner scanner = ba.getBluetoothLeScanner();
        if (scanner == null) { retryLater(3000); return; }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // With a null filter list every advertisement reaches the callback, which then filters by
        // name.
        scanner.startScan(null, settings, scanCallback);
        scanning = true;
        status("Recherche de la balance… montez dessus pour la réveiller");
    }

    private void stopScan() {
        if (!scanning) return;
        scanning = false;
        BluetoothAdapter ba = adapter();
        // The flag is already cleared, so a later startScan is not blocked even when the scanner
        // can't be reached.
        if (ba == null || !ba.isEnabled()) return;
        try {
            BluetoothLeScanner scanner = ba.getBluetoothLeScanner();
            if (scanner != null) scanner.stopScan(scanCallback);
        } catch (Exception ignored) {}
    }

    private void retryLater(long ms) {
        // Re-checked when the delay ends, because a stop or a new connection may have happened in
        // the meantime.
        main.postDelayed(() -> { if (running && gatt == null) startScan(); }, ms);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int cbType, ScanResult result) {
            BluetoothDevice dev = result.getDevice();
            String name = null;
            // The advertised name is preferred, and the device's cached name is only the fallback.
            if (result.getScanRecord() != null) name = result.getScanRecord().getDeviceName();
            if (name == null) name = dev.getName();
            if (!ScaleProtocol.isSupportedName(name)) return;
            final String devName = name;
            // Several results can be posted before onFound runs. Its gatt != null check keeps only
            // the first one.
            main.post(() -> onFound(dev, devName));
        }

        @Override public void onScanFailed(int errorCode) {
            main.post(() -> {
                // Cleared so that the retried startScan is not rejected by its scanning guard.
                scanning = false;
                status("Échec du scan (" + errorCode + "), nouvel essai…");
                retryLater(3000);
            });
        }
    };

    private void onFound(BluetoothDevice dev, String name) {
        if (!running || gatt != null) return;
        stopScan();
        mac = dev.getAddress();
        status("Balance trouvée : " + name + " — connexion…");
        log("Trouvée " + name + " " + mac);
        // Clears leftovers from an earlier weighing before any frame of the new connection
        // arrives.
        resetWeighing();
        // This runs on the main thread, and every GATT callback is posted there too. gatt is
        // therefore always assigned before the g == gatt checks run.
        gatt = dev.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    // ---- GATT ----

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                // Drops callbacks from a connection that has already been closed or replaced.
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    status("Connecté, préparation…");
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    log("Déconnecté (status " + status + ")");
                    listener.onConnection(false);
                    // Saves whatever this weighing produced before closeGatt clears the
                    // connection. The per-weighing state is reset on the next onFound.
                    finishWeighing();
                    closeGatt();
                    if (running) {
                        status("Balance déconnectée — en attente de la prochaine pesée");
                        // Scanning starts again after 1.5 s so that the next weighing is picked
                        // up.
                        retryLater(1500);
                    }
                }
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (g != gatt) return;
                BluetoothGattService svc = g.getService(ScaleProtocol.SERVICE);
                if (svc == null) {
                    status("Service FFE0 introuvable — balance non compatible ?");
                    g.disconnect();
                    return;
                }
                writeChar = svc.getCharacteristic(ScaleProtocol.CHAR_WRITE);
                BluetoothGattCharacteristic notifyChar = svc.getCharacteristic(ScaleProtocol.CHAR_NOTIFY);
                if (writeChar == null || notifyChar == null) {
                    status("Caractéristiques FFE1/FFE3 introuvables");
                    g.disconnect();
                    return;
                }
                // This only enables notifications locally. Writing the CCCD is what makes the
                // scale send them.
                g.setCharacteristicNotification(notifyChar, true);
                BluetoothGattDescriptor cccd = notifyChar.getDescriptor(ScaleProtocol.CCCD);
                if (cccd != null) {
                    // The profile sequence waits for onDescriptorWrite, because Android runs one
                    // GATT operation at a time and a characteristic write started now would
                    // collide with it.
                    writeDescriptor(g, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    startProfileSequence();
                }
            });
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // The write status is ignored, so the sequence starts even if the descriptor write
            // failed.
            main.post(() -> { if (g == gatt) startProfileSequence(); });
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                if (g != gatt) return;
                // A failed write also releases the queue, so the next command is never held back.
                writeBusy = false;
                drainQueue();
            });
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] data = c.getValue();
            // The value is copied before posting, because the characteristic can be overwritten by
            // the next notification before the main thread reads it.
            if (data != null) data = data.clone();
            final byte[] frame = data;
            main.post(() -> { if (g == gatt && frame != null) onFrame(frame); });
        }

        // API 33+ overload that receives the value directly. It is copied for the same reason as
        // above.
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            final byte[] frame = value.clone();
            main.post(() -> { if (g == gatt) onFrame(frame); });
        }
    };

    @SuppressWarnings("deprecation")
    private void writeDescriptor(BluetoothGatt g, BluetoothGattDescriptor d, byte[] value) {
        // From API 33 the value is passed as an argument instead of being stored on the
        // descriptor.
        if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(d, value);
        else { d.setValue(value); g.writeDescriptor(d); }
    }

    // ---- écriture BLE sérialisée ----
    //
    // Une seule écriture en vol à la fois : la suivante part depuis
    // onCharacteristicWrite ; une écriture refusée est remise en tête de file
    // et réessayée.

    @SuppressWarnings("deprecation")
    private void send(byte[] cmd) {
        writeQueue.add(cmd);
        drainQueue();
    }

    @SuppressWarnings("deprecation")
    private void drainQueue() {
        // Commands sent before discovery finishes, or while a write is in flight, stay queued in
        // order.
        if (writeBusy || gatt == null || writeChar == null) return;
        byte[] cmd = writeQueue.poll();
        if (cmd == null) return;
        log("→ " + ScaleProtocol.hex(cmd));
        boolean queued;
        if (Build.VERSION.SDK_INT >= 33) {
            queued = gatt.writeCharacteristic(
                    writeChar, cmd, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    == android.bluetooth.BluetoothStatusCodes.SUCCESS;
        } else {
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            writeChar.setValue(cmd);
            queued = gatt.writeCharacteristic(writeChar);
        }
        if (queued) {
            // Cleared only by onCharacteristicWrite or closeGatt.
            writeBusy = true;
        } else {
            // Réessai de cette commande après un court délai, sans plafond.
            log("écriture refusée, nouvel essai");
            writeQueue.addFirst(cmd);
            // The retried drain is also cancelled by stop(). After closeGatt it returns at once
            // because gatt is null.
            main.postDelayed(this::drainQueue, 200);
        }
    }

    private void closeGatt() {
        // Dropped so that commands meant for an old connection are never written to the next one.
        writeQueue.clear();
        writeBusy = false;
        writeChar = null;
        if (gatt != null) {
            try { gatt.close(); } catch (Exception ignored) {}
            gatt = null;
        }
    }

    // ---- séquence de profil ----

    private void startProfileSequence() {
        // Defaults to 170 cm, 30 years, male. The default is stored in the field so the later
        // frames in onFrame use the same values.
        if (profile == null) profile = new Profile(170, 30, ScaleProtocol.GENDER_MALE);
        // The connection is reported here, after notifications are ready, and not when the link
        // comes up.
        listener.onConnection(true);
        status("Envoi du profil à la balance…");
        // Each reply in onFrame triggers the next step: the delete reply sends bind, and the bind
        // reply sends choose. mac was set in onFound.
        send(ScaleProtocol.deleteProfile(mac, 1));
    }

    // ---- trames ----

    private void onFrame(byte[] data) {
        log("← " + ScaleProtocol.hex(data));
        switch (ScaleProtocol.command(data)) {
            case ScaleProtocol.CMD_BIND_PROFILE:
                // Les octets de charge utile [4..] portent le code assigné (1..8).
                int code = data.length > 4 ? ScaleProtocol.u(data[4]) : 0;
                // A missing code (frame too short gives 0) or a code outside 1..8 falls back to
                // slot 1. For example, 0 and 12 both give slot 1.
                int slot = (code >= 1 && code <= 8) ? code : 1;
                if (code >= 9) log("création profil : code " + code + ", on continue avec le profil 1");
                send(ScaleProtocol.chooseProfile(mac, slot,
                        profile.heightCm, profile.age, profile.gender,
                        ScaleProtocol.UNIT_KG));
                break;

            case ScaleProtocol.CMD_DELETE_PROFILE:
                send(ScaleProtocol.bindProfile(mac, profile.heightCm, profile.age, profile.gender));
                break;

            case ScaleProtocol.CMD_CHOOSE_PROFILE:
                status("Prêt — restez sur la balance, pieds nus pour la composition corporelle");
                break;

            case ScaleProtocol.CMD_LIVE_WEIGHT:
                ScaleProtocol.LiveWeight lw = ScaleProtocol.parseLiveWeight(data);
                if (lw != null) {
                    // The live reading goes to the UI before any of the filtering below.
                    listener.onLiveWeight(lw.kg, lw.stable);

                    // Sous 2 kg : la personne a quitté la balance.
                    if (lw.kg < 2.0) {
                        // Readings under 2 kg (for example 1.9) only latch this flag. Nothing else
                        // is done with them.
                        unloaded = true;
                        break;
                    }

                    // Un nouveau poids apparaît : c'est une autre personne.
                    // Repartir d'une ardoise vierge.
                    if (unloaded) {
                        // finishWeighing must run before resetWeighing, so that the previous
                        // person's result is saved before its state is wiped.
                        finishWeighing();
                        resetWeighing();
                    }

                    // Once a weight-only row exists or the composition has arrived, stable
                    // readings no longer change lastStableKg.
                    if (lw.stable && !compositionReceived && weightOnlyId == null) {
                        // lastStableKg is 0 after a reset. Later stable readings update the value
                        // without re-arming the timer, so the 7 s count starts from the first one.
                        boolean firstStable = lastStableKg <= 0;
                        lastStableKg = lw.kg;
                        if (firstStable) {
                            // Le timer n'est armé qu'au premier poids stable.
                            main.postDelayed(weightOnlyTimeout, WEIGHT_ONLY_DELAY_MS);
                            status("Poids stabilisé — analyse en cours…");
                        }
                    }
                }
                break;

            case ScaleProtocol.CMD_MEASUREMENT: {
                int part = ScaleProtocol.measurementPart(data);
                if (part == 0) break;
                // Every valid part is acknowledged, including repeats that arrive after the
                // measurement is complete.
                send(ScaleProtocol.measurementAck(part));

                if (compositionReceived) break;   // déjà complet — on accuse réception, rien d'autre
                if (pending == null) pending = new ScaleProtocol.Measurement();
                // Both parts are needed, in either order. A repeated part overwrites the earlier
                // values.
                if (pending.accept(data) && pending.complete()) {
                    main.removeCallbacks(weightOnlyTimeout);
                    deliverMeasurement(pending);
                    pending = null;
                }
                break;
            }
        }
    }

    /** Remet à zéro tout l'état par mesure. */
    private void resetWeighing() {
        main.removeCallbacks(weightOnlyTimeout);
        pending = null;
        lastStableKg = 0;
        compositionReceived = false;
        unloaded = false;
        weightOnlyId = null;
    }

    /** Le timer de stabilisation s'est déclenché : enregistrer un poids seul. */
    private void emitWeightOnly() {
        // Allows at most one weight-only row per weighing, none after the composition has arrived,
        // and none without a stable weight.
        if (compositionReceived || weightOnlyId != null || lastStableKg <= 0) return;
        // If the listener returns null, a later composition goes to onMeasurement instead of
        // onMeasurementUpdate.
        weightOnlyId = listener.onWeightOnly(lastStableKg);
        status("Poids enregistré — en attente de la composition corporelle");
    }

    private void deliverMeasurement(ScaleProtocol.Measurement m) {
        // A measurement with only part 2 has weight 0 and takes the last stable weight. For
        // example, 72.4 kg live gives weightKg 72.4.
        if (m.weightKg <= 0) m.weightKg = lastStableKg;
        // With no weight at all nothing is delivered, and compositionReceived stays false.
        if (m.weightKg <= 0) return;

        compositionReceived = true;
        if (weightOnlyId == null) listener.onMeasurement(m);
        else listener.onMeasurementUpdate(weightOnlyId, m);

        // A part-1 frame with zero fat and water counts as weight only.
        boolean full = m.hasComposition();
        log(full ? "Composition corporelle reçue" : "Trame de mesure sans composition corporelle");
        status(full ? "Composition corporelle reçue ✔" : "Poids enregistré seul ✔");
    }

    /** Fin de la pesée (déconnexion ou nouvelle personne) : enregistrer ce qui a été mesuré, si rien n'est encore parti. */
    private void finishWeighing() {
        main.removeCallbacks(weightOnlyTimeout);

        // Des trames de mesure partielles sont encore livrées si elles portent
        // la partie 1 ou si un poids stable a été vu ; sinon on retombe sur
        // l'enregistrement du poids seul.
        if (!compositionReceived && pending != null && (pending.hasPart1 || lastStableKg > 0)) {
            deliverMeasurement(pending);
        } else {
            emitWeightOnly();
        }
        pending = null;
    }

    // ---- util ----

    private void status(String s) { listener.onStatus(s); }

    private void log(String s) { listener.onLog(s); }
}
