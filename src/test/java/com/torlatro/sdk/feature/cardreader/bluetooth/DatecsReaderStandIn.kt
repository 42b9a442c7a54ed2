package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.FrameReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.toFrame
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for a Datecs V3 card reader on Bluetooth LE (a device), for tests under Robolectric's
 * Bluetooth shadows. Once [attach]ed it takes GATT connections to its [address] and offers the
 * reader's service: RX (notified), TX (written), CN (read, notified, written) and PW (read,
 * notified). It answers the Datecs frames written to TX on RX, in 20-byte notifications: the
 * device info command (0x99) from its own serial, model name, colour and address, every other
 * command as [answer] says (nothing when it gives null). With a channel [key] the data of each
 * frame is enciphered both ways (AES in counter mode from a zero counter), and the reader powers
 * on (PW "1") once the host writes its CN challenge back enciphered with that key. A reader
 * without a key takes the first 16 bytes written to CN as its key (pairing).
 * [advertise] shows it to the LE scans running; [goAway] drops its connection.
 */
internal class DatecsReaderStandIn(
    val address: String,
    val serial: String,
    val name: String,
    val modelName: String = "zalsaVel Card Reader Three",
    val color: Int = 3,
    @Volatile var key: ByteArray? = null,
    val answer: (CroneCommand) -> CroneCommand? = { null },
) {
    /** The commands the reader got, deciphered. */
    val received: MutableList<CroneCommand> = Collections.synchronizedList(mutableListOf())

    val challenge = ByteArray(16) { (it * 7 + 1).toByte() }

    @Volatile
    var poweredOn = false
        private set

    private val adapter
        get() = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Volatile
    private var link: Link? = null

    @Volatile
    private var present = true

    fun attach() {
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> if (present) link = Link(gatt) }
    }

    fun advertise(rssi: Int = -50) {
        val nameBytes = name.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(address), record, rssi, 0))
    }

    fun goAway() {
        present = false
        link?.let { it.callback.onConnectionStateChange(it.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }
        link = null
    }

    /** [data] enciphered with the reader's channel key, as the reader expects it back. */
    fun encipher(data: ByteArray) = cipher(Cipher.ENCRYPT_MODE, data)

    private fun cipher(mode: Int, data: ByteArray): ByteArray {
        val key = key ?: return data
        return Cipher.getInstance("AES/CTR/NoPadding")
            .apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16))) }
            .doFinal(data)
    }

    private fun deviceInfo(): ByteArray {
        fun tlv(tag: Int, value: ByteArray) = byteArrayOf(tag.toByte(), value.size.toByte()) + value
        val bluetoothAddress = address.split(":").map { it.toInt(16).toByte() }.toByteArray()
        return tlv(0xC3, serial.toByteArray()) + tlv(0xC2, modelName.toByteArray()) +
            tlv(0xCC, byteArrayOf(color.toByte())) + tlv(0xD3, bluetoothAddress)
    }

    /** One GATT connection: the reader's side of it, between Robolectric's shadow and the host's callback. */
    private inner class Link(val gatt: BluetoothGatt) {
        val callback: BluetoothGattCallback = shadowOf(gatt).gattCallback
        private val frames = FrameReader()
        private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        private val rx = characteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        private val tx = characteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE)
        private val cn = characteristic(CN, READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE)
        private val pw = characteristic(PW, READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY)

        init {
            cn.value = challenge
            pw.value = byteArrayOf(if (poweredOn || key == null) '1'.code.toByte() else '0'.code.toByte())
            shadowOf(gatt).addDiscoverableService(service)
            listOf(rx, cn, pw).forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
            shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                    callback.onConnectionStateChange(gatt, status, newState)

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = callback.onServicesDiscovered(gatt, status)

                override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                    callback.onDescriptorWrite(gatt, descriptor, status)

                override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                    callback.onCharacteristicRead(gatt, characteristic, value, status)

                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    written(characteristic.uuid, characteristic.value)
                    callback.onCharacteristicWrite(gatt, characteristic, status)
                }
            })
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }

        private fun characteristic(uuid: UUID, properties: Int) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).also {
                if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                    it.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                }
                service.addCharacteristic(it)
            }

        private fun written(uuid: UUID, value: ByteArray) {
            when (uuid) {
                TX -> frames.add(value).forEach { frame ->
                    val command = CroneCommand(frame.command, frame.mode, cipher(Cipher.DECRYPT_MODE, frame.data), frame.sequence)
                    received += command
                    val reply = if (command.command == 0x99.toShort()) CroneCommand(command.command, 0x0101, deviceInfo()) else answer(command)
                    reply?.let { notify(rx, CroneCommand(it.command, it.mode, cipher(Cipher.ENCRYPT_MODE, it.data), command.sequence).toFrame()) }
                }
                CN -> if (key == null && value.size == 16) {
                    key = value
                } else if (key != null && value.contentEquals(cipher(Cipher.ENCRYPT_MODE, challenge))) {
                    poweredOn = true
                    pw.value = byteArrayOf('1'.code.toByte())
                    notify(pw, pw.value)
                }
            }
        }

        private fun notify(characteristic: BluetoothGattCharacteristic, data: ByteArray) {
            for (start in data.indices step 20) {
                callback.onCharacteristicChanged(gatt, characteristic, data.copyOfRange(start, minOf(data.size, start + 20)))
            }
        }
    }

    companion object {
        private const val READ = BluetoothGattCharacteristic.PROPERTY_READ
        val SERVICE: UUID = UUID.fromString("45839C65-9F4D-6A5F-2A43-A45B9532AAB4")
        val PW: UUID = UUID.fromString("5aaa36f3-663e-55dd-fe3b-eea441abf1ae")
        val CN: UUID = UUID.fromString("5e5314e2-2f7d-e430-550a-ff025e54feae")
        val RX: UUID = UUID.fromString("1fc1aa53-c454-cc24-2a76-e654afec4d9e")
        val TX: UUID = UUID.fromString("c20de3bd-f3ef-40aa-314e-fab34daba1d4")
        private val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
