package com.jalberel.bluetooth.session.vendor.seedmorn

import android.bluetooth.le.ScanResult
import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.DeviceConfig
import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.IDeviceFactory
import com.jalberel.bluetooth.session.IDeviceFilter
import java.util.UUID

class SeedmornDeviceFactory : IDeviceFactory {
    companion object {
        /** Shared by every caller, like the other vendors' configs. */
        val defaultConfig = DeviceConfig(
            DeviceModel.XMW23,
            arrayListOf(UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")),
            arrayListOf(UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")),
            arrayListOf(UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")),
            UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB"),
            arrayListOf(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")),
            SeedmornFilter(),
            3
        )
    }

    override fun createDevice(scannedDevice: ScanResult) = Device().apply {
        bleDevice = scannedDevice.device
        if (!scannedDevice.device.name.isNullOrEmpty()) {
            name = scannedDevice.device.name
        }
        mac = scannedDevice.device.address
        rssi = scannedDevice.rssi
    }

    override fun getDeviceConfig() = defaultConfig
}

/** Keeps devices whose advertised name starts with the model name. */
class SeedmornFilter : IDeviceFilter {
    override fun match(device: Device) = device.name?.startsWith("XMW23") == true
}
