/*
 * Turns an Android BLE scan result into a session Device and supplies one fixed DeviceConfig for
 * the JM1300 model. createDevice and getDeviceConfig share no state with each other.
 */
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
         * Held in the companion, so every factory instance returns this same config object. The
         * first two lists hold one identical UUID, and the other UUIDs differ from it in a single
         * digit.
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
     * Builds a fresh Device on every call, so scanning the same peripheral twice yields two
     * separate objects.
     */
    override fun createDevice(scannedDevice: ScanResult): Device {
        var bleDevice: BluetoothDevice = scannedDevice.device

        var device = Device()
        device.bleDevice = bleDevice

        // Devices that advertise no name keep the default name
        if (!bleDevice.name.isNullOrEmpty()) {
            device.name = bleDevice.name
        }
        device.mac = bleDevice.address
        // The signal strength in dBm at the moment of this scan, not a live value.
        device.rssi = scannedDevice.rssi

        return device
    }
    override fun getDeviceConfig(): DeviceConfig = defaultConfig
}
