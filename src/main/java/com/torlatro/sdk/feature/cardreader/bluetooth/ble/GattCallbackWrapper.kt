/*
 * Adapts Android's BluetoothGattCallback to a GattConnectionCallbacks, logging most events through
 * the bluetoothGattWrapper log. Most events are passed on with handler.post, so
 * GattConnectionCallbacks runs on the handler's thread and not on the thread that calls back. The
 * exception is onMtuChanged, which calls straight through. For characteristic changes and reads,
 * both overloads are handled. The older ones take the bytes from characteristic.value, while the
 * newer ones pass the value they receive.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import com.torlatro.sdk.commons.util.Log

internal class GattCallbackWrapper(
    private val handler: Handler,
    private val callback: GattConnectionCallbacks
) : BluetoothGattCallback() {

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        Log.bluetoothGattWrapper.d(
            "Characteristic changed: ${characteristic?.uuid} device: ${gatt?.device?.address}"
        )
        // The array is taken at callback time, not inside the posted block, so the bytes passed on
        // are those present when the event fired.
        val byteArray: ByteArray? = characteristic?.value
        handler.post {
            callback.onCharacteristicChanged(characteristic?.service, characteristic?.uuid, byteArray)
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        Log.bluetoothGattWrapper.d(
            "Characteristic read: ${characteristic?.uuid} device: ${gatt?.device?.address}"
        )
        val byteArray: ByteArray? = characteristic?.value
        handler.post {
            callback.onCharacteristicRead(
                status,
                characteristic?.service,
                characteristic?.uuid,
                byteArray
            )
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        // Unlike the other characteristic callbacks, writes are not logged. Only the status and
        // bytes are passed on.
        val byteArray: ByteArray? = characteristic?.value
        handler.post {
            callback.onCharacteristicWrite(
                status,
                characteristic?.service,
                characteristic?.uuid,
                byteArray
            )
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        Log.bluetoothGattWrapper.d(
            "New connection state for [${gatt?.device?.address}] state: $newState, status $status"
        )
        handler.post {
            callback.onConnectionStateChange(gatt, status, newState)
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        Log.bluetoothGattWrapper.d(
            "Descriptor updated: ${descriptor?.uuid} device: ${gatt?.device?.address}"
        )
        handler.post {
            callback.onDescriptorWrite(gatt, descriptor, status)
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        Log.bluetoothGattWrapper.d("Mtu changed: $mtu status: $status device: ${gatt?.device?.address}")
        // This runs directly on the callback thread, without going through the handler, so it can
        // run before earlier posted events.
        callback.onMtuChanged(mtu, status)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        Log.bluetoothGattWrapper.d("Services discovered: $status device: ${gatt?.device?.address}")
        handler.post {
            callback.onServicesDiscovered(gatt, status)
        }
    }

    /**
     * Newer overload that passes the value directly and has non-null parameters, so no
     * characteristic.value lookup is needed.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        Log.bluetoothGattWrapper.d(
            "Characteristic changed v2: ${characteristic.uuid} device: ${gatt.device?.address}"
        )
        handler.post {
            callback.onCharacteristicChanged(characteristic.service, characteristic.uuid, value)
        }
    }

    /**
     * Passes the status first, in the same order as the older read overload, so both overloads
     * reach the same callback method.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        Log.bluetoothGattWrapper.d(
            "Characteristic read v2: ${characteristic.uuid} device: ${gatt.device?.address}"
        )
        handler.post {
            callback.onCharacteristicRead(
                status,
                characteristic.service,
                characteristic.uuid,
                value
            )
        }
    }

}
