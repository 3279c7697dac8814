/*
 * Builds session Device objects from BLE scan results and supplies one fixed DeviceConfig for the
 * AC01 model. createDevice copies the platform device, its address and the scan's signal strength
 * into a new Device. getDeviceConfig returns the same shared companion instance on every call.
 */
package com.jalberel.bluetooth.session.vendor.acare

import android.bluetooth.le.ScanResult
import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.DeviceConfig
import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.IDeviceFactory
import java.util.UUID

class AcareDeviceFactory : IDeviceFactory {
    companion object {
        /**
         * Created once and shared by every factory instance, so every caller of getDeviceConfig
         * gets this same object.
         */
        val defaultConfig = DeviceConfig(
            DeviceModel.AC01,
            arrayListOf(UUID.fromString("79EB6177-5369-4914-8D57-DA100AE9CAC1")),
            arrayListOf(UUID.fromString("79EB6177-5369-4914-8D57-DA100AE9CAC1")),
            arrayListOf(UUID.fromString("79EB6177-5369-4915-8D57-DA100AE9CAC1")),
            UUID.fromString("79EB6177-5369-4916-8D57-DA100AE9CAC1"),
            arrayListOf<UUID>(),
            AcareFilter(),
            3
        )
    }

    override fun createDevice(scannedDevice: ScanResult): Device {
        return scannedDevice.device.let {
            Device().apply {
                bleDevice = it
                // Keep the default name when the scanned device reports none
                if (!it.name.isNullOrEmpty()) {
                    name = it.name
                }
                mac = it.address
                // Signal strength comes from the ScanResult rather than the BluetoothDevice, so it
                // reflects this particular scan.
                rssi = scannedDevice.rssi
            }
        }
    }

    override fun getDeviceConfig() = defaultConfig
}
