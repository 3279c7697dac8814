package com.jalberel.bluetooth.session

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.jalberel.bluetooth.log.LoggerManager
import com.jalberel.bluetooth.session.vendor.acare.AcareDeviceFactory
import com.jalberel.bluetooth.session.vendor.berry.BerryDeviceFactory
import com.jalberel.bluetooth.session.vendor.seedmorn.SeedmornDeviceFactory
import java.util.ArrayDeque
import java.util.UUID

/**
 * One GATT link to a device of one model: connect, discover the services, enable notifications
 * on the read characteristics, then write commands and hand notifications to the reply callback.
 * States reported: 0 disconnected, 1 connecting, 2 connected, 3 services discovered, 4 ready.
 */
class DeviceSession private constructor(private val context: Context, val deviceConfig: DeviceConfig) {
    companion object {
        private val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun create(context: Context, deviceModel: DeviceModel) = DeviceSession(
            context, when (deviceModel) {
                DeviceModel.AC01 -> AcareDeviceFactory().getDeviceConfig()
                DeviceModel.XMW23 -> SeedmornDeviceFactory().getDeviceConfig()
                DeviceModel.JM1300 -> BerryDeviceFactory().getDeviceConfig()
            }
        )
    }

    private val logger = LoggerManager.logger
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var connectCallback: IConnectDeviceCallback? = null
    private var replyCallback: ICommandReplyCallback? = null
    private val pendingDescriptors = ArrayDeque<BluetoothGattDescriptor>()
    private var isReady = false

    fun connect(device: Device, callback: IConnectDeviceCallback) {
        connectCallback = callback
        val bleDevice = device.bleDevice
        if (bleDevice == null) {
            callback.onConnectionStateChange(0)
            return
        }
        callback.onConnectionStateChange(1)
        gatt = bleDevice.connectGatt(context, false, gattCallback)
    }

    fun disconnect() {
        val current = gatt ?: return
        release()
        current.disconnect()
        current.close()
    }

    /** False when no ready link or the write could not be started. */
    fun sendCommand(command: ByteArray, replyCallback: ICommandReplyCallback): Boolean {
        val current = gatt
        val characteristic = writeCharacteristic
        if (!isReady || current == null || characteristic == null) return false
        this.replyCallback = replyCallback
        characteristic.value = command
        return current.writeCharacteristic(characteristic)
    }

    private fun release() {
        gatt = null
        writeCharacteristic = null
        isReady = false
        pendingDescriptors.clear()
    }

    private fun fail(current: BluetoothGatt, reason: String) {
        logger.error("Connection failed: $reason")
        release()
        current.disconnect()
        current.close()
        connectCallback?.onConnectionStateChange(0)
    }

    private fun enableNextNotification(current: BluetoothGatt) {
        val descriptor = pendingDescriptors.poll()
        if (descriptor == null) {
            isReady = true
            connectCallback?.onConnectionStateChange(4)
            return
        }
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!current.writeDescriptor(descriptor)) fail(current, "descriptor write refused")
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g !== gatt) return
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connectCallback?.onConnectionStateChange(2)
                if (!g.discoverServices()) fail(g, "service discovery refused")
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                fail(g, "link lost, status $status")
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (g !== gatt) return
            val services = deviceConfig.majorServiceUUID.mapNotNull { g.getService(it) }
            val write = services.firstNotNullOfOrNull { it.getCharacteristic(deviceConfig.writeCharacteristicUUID) }
            val reads = services.flatMap { service -> deviceConfig.readCharacteristicUUID.mapNotNull { service.getCharacteristic(it) } }
            if (status != BluetoothGatt.GATT_SUCCESS || write == null || reads.isEmpty()) {
                fail(g, "services of ${deviceConfig.model} not found")
                return
            }
            writeCharacteristic = write
            connectCallback?.onConnectionStateChange(3)
            val descriptorUUIDs = deviceConfig.notificationDescriptorUUIDs.ifEmpty { listOf(CLIENT_CHARACTERISTIC_CONFIG) }
            for (read in reads) {
                if (!g.setCharacteristicNotification(read, true)) {
                    fail(g, "notification refused")
                    return
                }
                descriptorUUIDs.mapNotNullTo(pendingDescriptors) { read.getDescriptor(it) }
            }
            enableNextNotification(g)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (g !== gatt) return
            if (status == BluetoothGatt.GATT_SUCCESS) enableNextNotification(g) else fail(g, "descriptor write failed")
        }

        @Deprecated("Deprecated in API 33; the new overload calls this one by default")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val value = characteristic.value
            if (g === gatt && value != null) replyCallback?.receiveRawData(value)
        }
    }
}
