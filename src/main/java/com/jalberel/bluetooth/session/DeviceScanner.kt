/*
 * Creates a scanner bound to one vendor's device factory and runs a single BLE scan at a time with
 * it. create picks the factory by model and sets its config filter. startScan builds scan filters
 * from the config's service UUIDs and registers a fresh BleScanCallbackImpl, which stopScan later
 * unregisters. Calling startScan again replaces a running scan.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid

import com.jalberel.bluetooth.session.vendor.acare.AcareDeviceFactory
import com.jalberel.bluetooth.session.vendor.acare.AcareFilter
import com.jalberel.bluetooth.session.vendor.berry.BerryDeviceFactory
import com.jalberel.bluetooth.session.vendor.berry.BerryFilter
import com.jalberel.bluetooth.session.vendor.seedmorn.SeedmornDeviceFactory
import com.jalberel.bluetooth.session.vendor.seedmorn.SeedmornFilter

/**
 * Allows to identify nearby Bluetooth devices
 */
class DeviceScanner private constructor(
    private val context: Context,
    private val deviceFactory: IDeviceFactory
) {
    companion object {

        /**
         * A null filter sets the vendor's default filter back. A non-null one replaces filter on the
         * factory's config, which BleScanCallbackImpl reads for every result.
         */
        fun create(context: Context, deviceModel: DeviceModel, filter: IDeviceFilter?): DeviceScanner {
            // With no else branch, any new DeviceModel value needs its own branch here.
            return when (deviceModel) {
                DeviceModel.AC01 -> {
                    val factory = AcareDeviceFactory()
                    val config = factory.getDeviceConfig()
                    config.filter = filter ?: AcareFilter()

                    DeviceScanner(context, factory)
                }
                DeviceModel.XMW23 -> {
                    val factory = SeedmornDeviceFactory()
                    val config = factory.getDeviceConfig()
                    config.filter = filter ?: SeedmornFilter()
                    DeviceScanner(context, factory)
                }
                DeviceModel.JM1300 -> {
                    val factory = BerryDeviceFactory()
                    val config = factory.getDeviceConfig()
                    config.filter = filter ?: BerryFilter()
                    DeviceScanner(context, factory)
                }
            }
        }
    }

    /**
     * This is null on hardware without Bluetooth, which makes isAvailable false and startScan do
     * nothing.
     */
    private var bleAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var currentBleScanCallback: BleScanCallbackImpl? = null

    fun isAvailable(): Boolean {
        // This is also false while classic discovery runs, so no scan is started then.
        return bleAdapter?.isEnabled == true && bleAdapter?.isDiscovering == false
    }

    fun startScan(deviceScanCallback: IDeviceScanCallback) {
        // When unavailable the call simply returns and no callback fires, so callers get no sign
        // that nothing started.
        if (!isAvailable()) {
            return
        }
        bleAdapter?.let {
            val filters = arrayListOf<ScanFilter>()
            // One filter is built per service UUID, so a device advertising any of them matches.
            // An empty UUID list gives no filters, which Android treats as reporting every device.
            deviceFactory.getDeviceConfig().serviceUUIDs.forEach { serviceUUID ->
                val scanFilter = ScanFilter.Builder().setServiceUuid(ParcelUuid(serviceUUID)).build()
                filters.add(scanFilter)
            }
            // A report delay of 0 delivers each result as it arrives instead of batching results.
            val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(0).build()
            // Kept so stopScan can pass this same instance. A scan still running is stopped first,
            // as only the latest callback is held.
            stopScan()
            currentBleScanCallback = BleScanCallbackImpl(deviceFactory, deviceScanCallback).also { callback ->
                bleAdapter!!.bluetoothLeScanner.startScan(filters, scanSettings, callback)
            }
        }
    }

    fun stopScan() {
        if (bleAdapter != null && currentBleScanCallback != null) {
            bleAdapter!!.bluetoothLeScanner.stopScan(currentBleScanCallback!!)
            // Clearing the reference makes a second stopScan do nothing.
            currentBleScanCallback = null
        }
    }
}
