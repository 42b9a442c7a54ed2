/*
 * Lists the GATT events that GattPeripheral handles. GattPeripheral implements these methods and
 * passes itself, with its handler, to GattCallbackWrapper when it connects. Characteristic events
 * arrive as the service, the UUID and the bytes, and any of these may be null.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID

/** A GATT connection's events, on the connection's own thread. */
internal interface GattConnectionCallbacks {
    fun onCharacteristicChanged(service: BluetoothGattService?, uuid: UUID?, value: ByteArray?)
    fun onCharacteristicRead(status: Int, service: BluetoothGattService?, uuid: UUID?, value: ByteArray?)
    fun onCharacteristicWrite(status: Int, service: BluetoothGattService?, uuid: UUID?, value: ByteArray?)
    fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int)
    fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int)
    fun onMtuChanged(mtu: Int, status: Int)
    fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int)
}
