/*
 * Receives BLE scan results, turns each into a Device through the factory and forwards only those
 * passing the config's filter to the scan callback. The filter is fetched again for every result,
 * so a filter later assigned on the config takes effect for the next result.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import com.jalberel.bluetooth.log.LoggerManager

internal class BleScanCallbackImpl(private val deviceFactory: IDeviceFactory, private val deviceScanCallback: IDeviceScanCallback?) :
    ScanCallback() {

    private val logger = LoggerManager.logger

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // With no callback, results are dropped without building a Device or logging.
        deviceScanCallback?.let {
            val filterImpl = deviceFactory.getDeviceConfig().filter
            val device = deviceFactory.createDevice(result)
            logger.info("DeviceName=${result.device.name} DeviceMac=${result.device.address}")
            if (filterImpl.match(device)) {
                dispatchDevice(device)
                logger.info("Match Device: DeviceName=${result.device.name} DeviceMac=${result.device.address}")
            }
        }
    }

    /**
     * The error code is only logged; the scan callback is not told that the scan failed.
     */
    override fun onScanFailed(errorCode: Int) {
        LoggerManager.logger.error("Scan Device Failed.")
    }

    private fun dispatchDevice(device: Device) {
        deviceScanCallback?.onDeviceDiscovered(device)
    }
}
