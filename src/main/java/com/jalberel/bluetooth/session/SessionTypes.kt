package com.jalberel.bluetooth.session

import android.bluetooth.le.ScanResult

enum class DeviceModel {
    AC01, XMW23, JM1300
}

interface IDeviceFilter {
    fun match(device: Device): Boolean
}

interface IDeviceFactory {
    fun createDevice(scannedDevice: ScanResult): Device
    fun getDeviceConfig(): DeviceConfig
}

interface IDeviceScanCallback {
    fun onDeviceDiscovered(device: Device)
}

/**
 * States: 0 disconnected, 1 connecting, 2 connected, 3 services discovered, 4 ready for commands.
 */
interface IConnectDeviceCallback {
    fun onConnectionStateChange(state: Int)
    fun disRssi(rssi: Int?)
    fun disFirmwareRev(bleFirmwareRev: String?)
}

interface ICommandReplyCallback {
    fun receiveRawData(rawData: ByteArray)
}

enum class ErrorType(val errorMsg: String) {
    UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA("a pulse test is already collecting data"),
    FAILED_TO_SEND_START_PULSE_TEST_COMMAND("failed to send the start command"),
    FAILED_TO_SEND_STOP_PULSE_TEST_COMMAND("failed to send the stop command"),
    FAILED_TO_SEND_HEART_RATE_COMMAND("failed to send the heart rate command"),
    FAILED_TO_PARSE_COMMAND_REPLY("failed to parse a reply of the device"),
    INVALID_PULSE_HEART_RATE("no valid heart rate was measured"),
    EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER("pulse data is out of the expected number"),
    LOSE_OF_PACKET("pulse data packets were lost"),
    EXCEPTION_ON_MEASUREMENT("the device reported an exception while measuring")
}
