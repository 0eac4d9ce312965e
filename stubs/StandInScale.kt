/*
 * STAND-IN for the Bluetooth body-composition scale (a device, which is not rebuilt here). It plays
 * the scale over Robolectric's Bluetooth shadows so that the app's real BleScale and ScaleProtocol
 * talk to it: it advertises a BW-SC… name to the scan, accepts the GATT connection, offers service
 * FFE0 with FFE1 (notify, with its CCCD) and FFE3 (write), answers the commands written to FFE3 in
 * the frame format at the top of ScaleProtocol.java, and sends the live weight and the two
 * measurement parts computed from the weight and composition it is given.
 */
package corp.bagshitter.balance

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanResult
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadow.api.Shadow
import kotlin.math.roundToInt

class StandInScale(val name: String = "BW-SC1234", val mac: String = "C4:7C:8D:6A:12:34") {
    /** What a person standing on the scale gives it: body fat and water in %, muscle in %, bone in kg, BMR in kcal. */
    data class Composition(val fat: Double, val water: Double, val muscle: Double, val bone: Double, val bmr: Double)

    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(mac)
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val notify = BluetoothGattCharacteristic(ScaleProtocol.CHAR_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private val write = BluetoothGattCharacteristic(
        ScaleProtocol.CHAR_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    /** Profile slots 1..8 bound on the scale, each with its height, age and gender. */
    private val slots = sortedMapOf<Int, Triple<Int, Int, Int>>()
    private var chosen = 0
    private var notifying = false
    private var standing: Pair<Double, Composition?>? = null
    private val acked = mutableSetOf<Int>()

    /** Every command the app wrote, in order. */
    val written = mutableListOf<ByteArray>()

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        notify.addDescriptor(BluetoothGattDescriptor(ScaleProtocol.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** Wakes up and advertises: scans running now and scans started later see it. */
    fun advertise() {
        @Suppress("DEPRECATION") val result = ScanResult(device, null, -50, System.nanoTime())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** A person of [kg] steps on; with [composition] the scale measures barefoot, without it only the weight. */
    fun stepOn(kg: Double, composition: Composition? = null) {
        standing = kg to composition
        acked.clear()
        if (ready()) weigh()
    }

    /** The composition arrives late, after a weight-only reading. */
    fun compose(composition: Composition) {
        val kg = standing?.first ?: return
        standing = kg to composition
        sendParts(kg, composition)
    }

    /** The scale goes to sleep: it drops the link. */
    fun disconnect() {
        gatt?.let { shadowOf(it).notifyDisconnection(mac) }
    }

    private fun ready() = gatt != null && notifying && chosen != 0

    private fun accept(g: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(g)
        app = shadow.gattCallback
        gatt = g
        val service = BluetoothGattService(ScaleProtocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(notify)
        service.addCharacteristic(write)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        // Sits between the shadow and the app: the shadow acknowledges each write through it.
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app!!.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app!!.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                app!!.onDescriptorWrite(g, d, status)
                notifying = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app!!.onCharacteristicWrite(g, c, status)
                command(c.value.clone())
            }
        }
        shadow.notifyConnection(mac)
    }

    private fun command(cmd: ByteArray) {
        written += cmd
        if (cmd.size < 4 || cmd[0] != ScaleProtocol.A_TO_S || ScaleProtocol.u(cmd[1]) != cmd.size) return
        val data = cmd.drop(10).map { ScaleProtocol.u(it) }
        when (ScaleProtocol.u(cmd[3])) {
            ScaleProtocol.CMD_DELETE_PROFILE -> { slots.remove(data[0]); reply(ScaleProtocol.CMD_DELETE_PROFILE) }
            ScaleProtocol.CMD_BIND_PROFILE -> {
                val slot = (1..8).first { it !in slots }
                slots[slot] = Triple(data[1], data[2], data[3])
                reply(ScaleProtocol.CMD_BIND_PROFILE, slot)
            }
            ScaleProtocol.CMD_CHOOSE_PROFILE -> {
                chosen = data[0]
                slots[chosen] = Triple(data[1], data[2], data[3])
                reply(ScaleProtocol.CMD_CHOOSE_PROFILE, chosen)
                if (standing != null) weigh()
            }
            ScaleProtocol.CMD_MEASUREMENT -> {
                acked += ScaleProtocol.u(cmd[4])
                // Both parts acknowledged: the person steps off.
                if (acked.containsAll(listOf(1, 2))) live(0.0, true)
            }
        }
    }

    private fun weigh() {
        val (kg, composition) = standing ?: return
        live(kg * 0.6, false)
        live(kg - 0.4, false)
        live(kg, true)
        live(kg, true)
        composition?.let { sendParts(kg, it) }
    }

    /** Weight as the scale sends it: raw = tenths of a kg × 20 (ScaleProtocol.rawToTenthKg divides it back). */
    private fun raw(kg: Double) = (kg * 10).roundToInt() * 20

    private fun tenths(v: Double) = (v * 10).roundToInt()

    private fun live(kg: Double, stable: Boolean) {
        val r = raw(kg)
        send(frame(ScaleProtocol.CMD_LIVE_WEIGHT, if (stable) 0 else 1, r shr 8, r and 0xff))
    }

    private fun sendParts(kg: Double, c: Composition) {
        val r = raw(kg)
        val part1 = frame(ScaleProtocol.CMD_MEASUREMENT, chosen, 1, 0, 0, 0, 0, 0, r shr 8, r and 0xff) +
            word(tenths(c.fat)) + word(tenths(c.water))
        val part2 = frame(ScaleProtocol.CMD_MEASUREMENT, chosen, 2, 0) + word(tenths(c.muscle)) +
            byteArrayOf(tenths(c.bone).toByte()) + word(tenths(c.bmr))
        send(part1)
        send(part2)
    }

    private fun word(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())

    /** A scale-to-app frame: 0x08, its length (set in [send]), 0x07, the command, then the payload. */
    private fun frame(command: Int, vararg payload: Int) =
        byteArrayOf(ScaleProtocol.S_TO_A, 0, 0x07, command.toByte()) + payload.map { it.toByte() }.toByteArray()

    private fun reply(command: Int, vararg payload: Int) = send(frame(command, *payload))

    private fun send(frame: ByteArray) {
        frame[1] = frame.size.toByte()
        val g = gatt ?: return
        notify.value = frame
        app!!.onCharacteristicChanged(g, notify, frame.clone())
    }
}
