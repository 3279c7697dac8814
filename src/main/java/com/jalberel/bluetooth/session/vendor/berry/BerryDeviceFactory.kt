package com.jalberel.bluetooth.session.vendor.berry

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.DeviceConfig
import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.IDeviceFactory
import java.util.UUID

class BerryDeviceFactory : IDeviceFactory {
    companion object {
        /**
         * Shared by every BerryDeviceFactory instance. The first two UUID lists hold the same
         * value, while the third list and the single UUID differ.
         */
        val defaultConfig = DeviceConfig(
            DeviceModel.JM1300,
            arrayListOf(UUID.fromString("79EB6177-5369-4917-8D57-DA100AE9CAC1")),
            arrayListOf(UUID.fromString("79EB6177-5369-4917-8D57-DA100AE9CAC1")),
            arrayListOf(UUID.fromString("79EB6177-5369-4915-8D57-DA100AE9CAC1")),
            UUID.fromString("79EB6177-5369-4916-8D57-DA100AE9CAC1"),
            arrayListOf(),
            BerryFilter(),
            3
        )
    }

    /**
     * Each scan result yields a new Device, even when the same device is scanned again.
     */
    override fun createDevice(scannedDevice: ScanResult): Device {
        var device: BluetoothDevice = scannedDevice.device

        var pi = Device()
        pi.bleDevice = device

        // Devices that advertise no name keep the default name
        if (!device.name.isNullOrEmpty()) {
            pi.name = device.name
        }
        pi.mac = device.address
        pi.rssi = scannedDevice.rssi

        return pi
    }
    /**
     * Returns the one companion instance on every call, so changes to its lists reach every
     * factory.
     */
    override fun getDeviceConfig(): DeviceConfig = defaultConfig
}
