package com.jalberel.bluetooth.session.vendor.seedmorn

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.ICommandBuilder
import com.jalberel.bluetooth.command.ICommandReply
import com.jalberel.bluetooth.command.ICommandReplyParser
import com.jalberel.bluetooth.session.DeviceSession
import com.jalberel.bluetooth.session.ErrorType
import com.jalberel.bluetooth.session.ICommandReplyCallback
import com.jalberel.bluetooth.session.pulsetest.IPulseTestCallback
import com.jalberel.bluetooth.session.pulsetest.IPulseTestManager
import com.jalberel.bluetooth.session.pulsetest.PulseTestResult
import java.io.ByteArrayOutputStream

/**
 * XMW23: the start command asks for the expected points; each 0x60/0x68 reply carries readings
 * of 3 bytes, kept as pulse data, and a heart rate; a 0x70 reply is an error. At 100% the test
 * stops and reports the data with the average, highest and lowest non-zero heart rate.
 */
class SeedmornPulseTestManager(
    private val session: DeviceSession,
    private val commandBuilder: ICommandBuilder,
    private val commandReplyParser: ICommandReplyParser
) : IPulseTestManager {

    private var currentPulseTestCallback: IPulseTestCallback? = null
    private var isCollectingData = false
    private var expectedPointSize = 0
    private var progress = 0
    private val collectedData = ByteArrayOutputStream()
    private val collectedHeartData = mutableListOf<Int>()
    private val bytesPerPoint = session.deviceConfig.byteSizePerPoint

    override fun startPulseTest(expectedPointSize: Int, callback: IPulseTestCallback?) {
        if (isCollectingData) {
            currentPulseTestCallback?.onError(ErrorType.UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA)
            return
        }
        this.expectedPointSize = expectedPointSize
        currentPulseTestCallback = callback
        progress = 0
        collectedData.reset()
        collectedHeartData.clear()
        // Set before sending: the device may answer before sendCommand returns.
        isCollectingData = true
        if (!session.sendCommand(commandBuilder.buildStartPulseTestCommand(expectedPointSize), commandReplyCallback)) {
            isCollectingData = false
            callback?.onError(ErrorType.FAILED_TO_SEND_START_PULSE_TEST_COMMAND)
        }
    }

    override fun stopPulseTest() {
        val wasCollecting = isCollectingData
        isCollectingData = false
        if (!session.sendCommand(commandBuilder.buildStopPulseTestCommand(), commandReplyCallback) && wasCollecting) {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_STOP_PULSE_TEST_COMMAND)
        }
    }

    override fun showHeartRate(heartRate: Int) {
        if (!session.sendCommand(commandBuilder.buildShowHeartRateCommand(heartRate), commandReplyCallback)) {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_HEART_RATE_COMMAND)
        }
    }

    private val commandReplyCallback = object : ICommandReplyCallback {
        override fun receiveRawData(rawData: ByteArray) {
            if (!isCollectingData) return
            val reply = commandReplyParser.parseReplyData(rawData)
            when (reply.commandName) {
                CommandName.PULSE_TEST_ERROR_REPLY.name -> {
                    stopPulseTest()
                    currentPulseTestCallback?.onError(ErrorType.EXCEPTION_ON_MEASUREMENT)
                }
                CommandName.START_PULSE_TEST.name -> collect(reply)
            }
        }
    }

    private fun collect(reply: ICommandReply) {
        val data = commandReplyParser.parsePulseTestData(reply).data
        // Whole readings only (a 0x68 payload ends with its packet id), no more than expected.
        val points = minOf(data.size / bytesPerPoint, expectedPointSize - collectedData.size() / bytesPerPoint)
        collectedData.write(data, 0, points * bytesPerPoint)
        val heartRate = commandReplyParser.parsePulseTestReportData(reply).heartRate
        if (heartRate != 0) collectedHeartData.add(heartRate)
        val newProgress = collectedData.size() / bytesPerPoint * 100 / expectedPointSize
        if (newProgress != progress) {
            progress = newProgress
            currentPulseTestCallback?.onPulseProgressUpdate(progress)
        }
        if (progress >= 100) {
            stopPulseTest()
            val result = PulseTestResult()
            result.data = collectedData.toByteArray()
            if (collectedHeartData.isEmpty()) {
                currentPulseTestCallback?.onError(ErrorType.INVALID_PULSE_HEART_RATE)
            } else {
                result.avgHeartRate = collectedHeartData.sum() / collectedHeartData.size
                result.maxHeartRate = collectedHeartData.max()
                result.minHeartRate = collectedHeartData.min()
            }
            currentPulseTestCallback?.onDone(result)
        }
    }
}
