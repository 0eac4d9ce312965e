package corp.bagshitter.balance;

import java.util.Locale;
import java.util.UUID;

/**
 * Trames octet par octet de la balance connectée.
 * Seules les balances se nommant BW-SC[xxxx] ou BW_SC[xxxx] sont prises en charge.
 *
 * Construction, décodage et assemblage des mesures uniquement ; la couche BLE
 * est dans [BleScale]. Toutes les trames sont écrites sur l'UUID 0xFFE3 et
 * reçues par notification sur 0xFFE1.
 *
 * Format de trame (taille = longueur de la commande) :
 *   [0] 0x09 octet de direction (app→balance)
 *   [1] longueur totale de la trame
 *   [2] 0x07 (toujours)
 *   [3] code de commande
 *   [4..9] adresse MAC de la balance, octets inversés
 *   [10..] octets de données par commande
 * La balance renvoie 0x08 en [0].
 *
 * Après chaque connexion, la séquence de profil est :
 *   delete-profile → bind-profile → choose-profile → poids en direct →
 *   composition.
 * La composition arrive en deux trames (0xB1), chacune à accuser.
 */
public final class ScaleProtocol {

    /**
     * Static helpers only.
     */
    private ScaleProtocol() {}

    public static final byte A_TO_S = 0x09;
    public static final byte S_TO_A = 0x08;

    public static final int CMD_DELETE_PROFILE = 0xA1;
    public static final int CMD_BIND_PROFILE = 0xA0;
    public static final int CMD_UPDATE_PROFILE = 0xA2;
    public static final int CMD_GET_PROFILES = 0xA3;
    public static final int CMD_CHOOSE_PROFILE = 0xA5;
    public static final int CMD_LIVE_WEIGHT = 0xB0;
    public static final int CMD_MEASUREMENT = 0xB1;

    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;
    public static final int UNIT_KG = 1;
    public static final int UNIT_LB = 2;

    /** Nom annoncé commençant par BW-SC ou BW_SC (sans tenir compte de la casse). */
    public static boolean isSupportedName(String name) {
        if (name == null) return false;
        String n = name.toUpperCase(Locale.ROOT);
        return n.startsWith("BW-SC") || n.startsWith("BW_SC");
    }

    public static byte[] deleteProfile(String mac, int profile) {
        // For every command built here, the length byte equals the array size.
        byte[] b = header(11, CMD_DELETE_PROFILE, 11);
        putMac(b, mac);
        b[10] = (byte) profile;
        return b;
    }

    public static byte[] bindProfile(String mac, int heightCm, int age, int gender) {
        byte[] b = header(14, CMD_BIND_PROFILE, 14);
        putMac(b, mac);
        b[10] = 0x01;
        // Each field is a single byte, so only the low 8 bits are sent. For example, a height of
        // 300 is sent as 44.
        b[11] = (byte) heightCm;
        b[12] = (byte) age;
        b[13] = (byte) gender;
        return b;
    }

    public static byte[] chooseProfile(String mac, int profile, int heightCm, int age,
                                       int gender, int unit) {
        byte[] b = header(15, CMD_CHOOSE_PROFILE, 15);
        putMac(b, mac);
        b[10] = (byte) profile;
        b[11] = (byte) heightCm;
        b[12] = (byte) age;
        b[13] = (byte) gender;
        b[14] = (byte) unit;
        return b;
    }

    /** Commandes minimales à 5 octets, avec seulement le numéro de partie renseigné. */
    public static byte[] measurementAck(int part) {
        byte[] b = header(5, CMD_MEASUREMENT, 5);
        // The ack carries only the part number at [4]. It has no MAC.
        b[4] = (byte) part;
        return b;
    }

    private static byte[] header(int length, int command, int size) {
        byte[] b = new byte[size];
        b[0] = A_TO_S;
        b[1] = (byte) length;
        b[2] = 0x07;
        b[3] = (byte) command;
        return b;
    }

    /** L'adresse MAC est écrite en ordre inversé (octet de poids fort en dernier). */
    static void putMac(byte[] b, String mac) {
        String[] parts = mac.split(":");
        // Anything other than six colon-separated groups throws here. A group that isn't hex makes
        // parseInt throw.
        if (parts.length != 6) throw new IllegalArgumentException("MAC invalide: " + mac);
        for (int i = 0; i < 6; i++) {
            // For example, "AA:BB:CC:DD:EE:FF" fills [4..9] with FF EE DD CC BB AA.
            b[4 + i] = (byte) Integer.parseInt(parts[5 - i], 16);
        }
    }

    public static final class LiveWeight {
        public final double kg;
        public final boolean stable;
        LiveWeight(double kg, boolean stable) {
            this.kg = kg;
            this.stable = stable;
        }
    }

    public static final class Measurement {
        public double weightKg;
        public double fatPct;
        public double waterPct;
        public double musclePct;
        public double boneKg;
        public double bmrKcal;
        public boolean hasPart1;    // poids + graisse + eau
        public boolean hasPart2;    // muscle + os + bmr

        public boolean hasComposition() {
            // bmrKcal is not considered.
            return fatPct > 0 || waterPct > 0 || musclePct > 0 || boneKg > 0;
        }

        public boolean complete() {
            return hasPart1 && hasPart2;
        }

        /**
         * Absorbe une trame de mesure. Renvoie true si elle a été parsée comme
         * une partie de mesure.
         */
        public boolean accept(byte[] data) {
            int part = measurementPart(data);
            // A frame that is too short returns false and leaves every field unchanged.
            if (part == 1 && data.length >= 17) {
                // Fat and water are big-endian tenths. For example, 0x01 0x2C = 300, which gives
                // 30.0 %.
                weightKg = rawToTenthKg(u(data[11]), u(data[12])) / 10.0;
                fatPct = (u(data[13]) * 256 + u(data[14])) / 10.0;
                waterPct = (u(data[15]) * 256 + u(data[16])) / 10.0;
                hasPart1 = true;
                return true;
            }
            if (part == 2 && data.length >= 12) {
                // Part 2 uses different offsets. Bone is a single byte: 25 gives 2.5 kg.
                musclePct = (u(data[7]) * 256 + u(data[8])) / 10.0;
                boneKg = u(data[9]) / 10.0;
                bmrKcal = (u(data[10]) * 256 + u(data[11])) / 10.0;
                hasPart2 = true;
                return true;
            }
            return false;
        }
    }

    static int rawToTenthKg(int hi, int lo) {
        // For example, hi 0x03 and lo 0xE8 give 1000 / 20 = 50, which is 5.0 kg. The ceil rounds
        // up, so 1001 gives 51.
        return (int) Math.ceil((hi * 256.0 + lo) / 20.0);
    }

    public static int u(byte b) { return b & 0xff; }

    public static int command(byte[] data) {
        // -1 matches no command constant, so frames that are too short or not from the scale are
        // ignored by onFrame.
        if (data == null || data.length < 4 || data[0] != S_TO_A) return -1;
        return u(data[3]);
    }

    public static LiveWeight parseLiveWeight(byte[] data) {
        if (command(data) != CMD_LIVE_WEIGHT || data.length < 7) return null;
        double kg = rawToTenthKg(u(data[5]), u(data[6])) / 10.0;
        // octet [4] à 0 : poids stable
        return new LiveWeight(kg, data[4] == 0);
    }

    public static int measurementPart(byte[] data) {
        if (command(data) != CMD_MEASUREMENT || data.length < 6) return 0;
        // The part number is at [5]. Any value other than 1 or 2 returns 0, meaning "not a
        // measurement part".
        int part = u(data[5]);
        return (part == 1 || part == 2) ? part : 0;
    }

    public static String hex(byte[] d) {
        if (d == null) return "";
        StringBuilder sb = new StringBuilder(d.length * 3);
        // For example, {0x09, 0x0B} gives "09 0B" once the trailing space is trimmed.
        for (byte b : d) sb.append(String.format(Locale.ROOT, "%02X ", b & 0xff));
        return sb.toString().trim();
    }

    // === UUID ===

    public static final UUID SERVICE = uuid16(0xFFE0);
    public static final UUID CHAR_NOTIFY = uuid16(0xFFE1);   // je reçois les notifications ici
    public static final UUID CHAR_WRITE = uuid16(0xFFE3);    // j'écris ici
    public static final UUID CCCD = uuid16(0x2902);

    private static UUID uuid16(int s) {
        // Expands a 16-bit id into the Bluetooth base UUID, so 0xFFE0 becomes
        // 0000ffe0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format(Locale.ROOT, "0000%04x-0000-1000-8000-00805f9b34fb", s));
    }
}
