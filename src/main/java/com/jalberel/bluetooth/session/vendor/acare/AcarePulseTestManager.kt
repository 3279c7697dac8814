/*
 * Runs one pulse test on a device: startPulseTest sizes the buffers and sends the start command,
 * and all replies then arrive as raw chunks in commandReplyCallback.receiveRawData. Each chunk is
 * appended to byteBuffer and scanned for one framed packet, whose begin and end indexes go into
 * the pulse-test or report-data index list. Progress counts only pulse-test packets; at 100 the
 * stop command is sent and dealWithCollectedData parses every recorded packet, filling
 * collectedData with samples and collectedHeartData with heart rates before onDone. Runs of
 * exception replies and a single packet-loss check can end the test early.
 */
package com.jalberel.bluetooth.session.vendor.acare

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
import java.nio.ByteBuffer

class AcarePulseTestManager(
    private val session: DeviceSession,
    private val commandBuilder: ICommandBuilder,
    private val commandReplyParser: ICommandReplyParser
) : IPulseTestManager {

    /**
     * collectedData receives decoded sample bytes, while byteBuffer keeps the raw stream; the
     * index lists point into byteBuffer's backing array, so it must not be compacted or replaced
     * during a test.
     */
    private var collectedData: ByteBuffer? = null
    private var byteBuffer: ByteBuffer? = null

    private val collectedHeartData = mutableListOf<Int>()
    /**
     * Must be positive, because the progress calculation divides by it.
     */
    private var expectedPointSize = 8000

    // Signifies that there is an ongoing pulse test (collecting data)
    private var isCollectingData: Boolean = false
    private var isStoppingPulseTest: Boolean = false
    private var currentExpectedPointSize: Int = 0

    private var currentPulseTestCallback: IPulseTestCallback? = null

    /**
     * One pulse-test packet is 19 bytes and carries pointCountPerPulseTestDataPacket (4) points.
     */
    val pulseTestDataPacketSize = 19
    val pulseTestDataPacketEndIndex = pulseTestDataPacketSize - 1

    // Number of packets to collect before checking for packet loss
    private val preCollectedDataNumber = 200
    /**
     * Buffer sizing budgets 0.02 report packets per pulse-test packet, which is 0.24 extra bytes
     * per pulse packet.
     */
    private val reportDataReplyScale = 0.02f
    private val reportDataPacketSize = 12
    private val reportDataPacketEndIndex = reportDataPacketSize - 1
    private var isCheckingPacketLoss = false
    private var collectedExceptionPacketCount = 0
    /**
     * Matched only when a whole raw chunk equals this sequence exactly; matching chunks are never
     * buffered.
     */
    private val exceptionDataReply = byteArrayOf(
        'N'.toByte(),
        'Q'.toByte(),
        'C'.toByte(),
        7,
        0x80.toByte(),
        0x35,
        'Z'.toByte()
    )
    private val maxContinuousExceptionPacketCount = 150

    /**
     * Offset in byteBuffer where the next scan starts; it moves past each packet found.
     */
    private var lastScanIdx = 0
    private var collectedPacketCount = 0
    // Beginning and end index that contain one pulse test packet
    private val pulseTestIndexList = mutableListOf<Int>()
    // Beginning and end index that contain one report data packet
    private val reportDataIndexList = mutableListOf<Int>()
    private var progress = 0
    private var foundBegin = false
    private var lastBeginIndex = -1
    private var lastEndIndex = -1
    private val pointCountPerPulseTestDataPacket = 4

    /**
     * Example with 8000 points: byteBuffer gets (8000/4) * 19.24 * 1.1 = 42328 bytes,
     * collectedData gets 8800 * byteSizePerPoint bytes, and the command asks for 8800/4 = 2200
     * packets, which leaves a 10% margin over the points needed.
     */
    override fun startPulseTest(expectedPointSize: Int, callback: IPulseTestCallback?) {
        // A second start is refused, and the error goes to the running test's callback, not the
        // new one.
        if (isCollectingData) {
            currentPulseTestCallback?.onError(ErrorType.UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA)
            return
        }

        this.expectedPointSize = expectedPointSize

        // The reset clears the callback, so the new one is stored only after it.
        resetPulseTest()

        this.currentPulseTestCallback = callback
        byteBuffer =
            ByteBuffer.allocate(((expectedPointSize / pointCountPerPulseTestDataPacket) * (pulseTestDataPacketSize + (reportDataReplyScale * reportDataPacketSize)) * 1.1).toInt())
        collectedData =
            ByteBuffer.allocate((expectedPointSize * 1.1 * session.deviceConfig.byteSizePerPoint).toInt())

        currentExpectedPointSize = expectedPointSize
        val command =
            commandBuilder.buildStartPulseTestCommand(((expectedPointSize * 1.1) / pointCountPerPulseTestDataPacket).toInt())
        // isCollectingData is set only if the send succeeded, so a failed start leaves the manager
        // idle.
        if (session.sendCommand(command, commandReplyCallback)) {
            isCollectingData = true
        } else {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_START_PULSE_TEST_COMMAND)
        }
    }

    /**
     * Setting isStoppingPulseTest makes receiveRawData drop every later chunk; if the send fails,
     * both flags stay as they were.
     */
    override fun stopPulseTest() {
        val command = commandBuilder.buildStopPulseTestCommand()
        if (session.sendCommand(command, commandReplyCallback)) {
            isCollectingData = false
            isStoppingPulseTest = true
        } else {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_STOP_PULSE_TEST_COMMAND)
        }
    }

    /**
     * Parses pulse-test packets first and report packets second, each in arrival order; each
     * packet is copied by filtering the whole backing array for its index range.
     */
    private fun dealWithCollectedData() {
        val pulseTestIndexCount = pulseTestIndexList.size / 2
        for (i in 0 until pulseTestIndexCount) {
            val beginIndex = pulseTestIndexList[2 * i]
            val endIndex = pulseTestIndexList[2 * i + 1]
            val packet = byteBuffer!!.array().filterIndexed { idx, _ ->
                idx in beginIndex..endIndex
            }
            val commandReply = commandReplyParser.parseReplyData(packet.toByteArray())
            if (commandReply.error != null) {
                currentPulseTestCallback?.onError(ErrorType.FAILED_TO_PARSE_COMMAND_REPLY)
            } else {
                // Only replies named START_PULSE_TEST add samples; other names are skipped
                // silently.
                if (commandReply.commandName == CommandName.START_PULSE_TEST.name) {
                    collectPulseTestData(commandReply)
                }
            }
        }
        val reportDataIndexCount = reportDataIndexList.size / 2
        for (i in 0 until reportDataIndexCount) {
            val beginIndex = reportDataIndexList[i * 2]
            val endIndex = reportDataIndexList[i * 2 + 1]
            val packet = byteBuffer!!.array().filterIndexed { idx, _ ->
                idx in beginIndex..endIndex
            }
            val commandReply = commandReplyParser.parseReplyData(packet.toByteArray())
            if (commandReply.error != null) {
                currentPulseTestCallback?.onError(ErrorType.FAILED_TO_PARSE_COMMAND_REPLY)
            } else {
                if (commandReply.commandName == CommandName.PULSE_TEST_REPORT_DATA_REPLY.name) {
                    collectHeartData(commandReply)
                }
            }
        }
        // data is only the filled part of collectedData, up to its position.
        val pulseTestResult = PulseTestResult()
        pulseTestResult.data = collectedData!!.array().copyOfRange(0, collectedData!!.position())
        if (collectedHeartData.size != 0) {
            // Integer average, so the fraction is dropped: rates 70, 71 and 73 give 71.
            pulseTestResult.avgHeartRate = collectedHeartData.sum() / collectedHeartData.size
            pulseTestResult.maxHeartRate = collectedHeartData.maxOrNull()!!
            pulseTestResult.minHeartRate = collectedHeartData.minOrNull()!!
        } else {
            // With no heart rate, onError is reported and onDone still follows, with the rate
            // fields left unset.
            currentPulseTestCallback?.onError(ErrorType.INVALID_PULSE_HEART_RATE)
        }
        currentPulseTestCallback?.onDone(pulseTestResult)
    }

    private fun collectPulseTestData(commandReply: ICommandReply) {
        val pulseTestData = commandReplyParser.parsePulseTestData(commandReply)
        // ByteBuffer.put throws if the decoded samples exceed collectedData's remaining capacity.
        collectedData!!.put(pulseTestData.data)
    }

    private fun collectHeartData(data: Int) {
        // A zero heart rate is not counted, so it does not lower the average or the minimum.
        if (data != 0) {
            collectedHeartData.add(data)
        }
    }

    private fun collectHeartData(commandReply: ICommandReply) {
        val pulseTestReportData = commandReplyParser.parsePulseTestReportData(commandReply)
        collectHeartData(pulseTestReportData.heartRate)
    }

    /**
     * Leaves expectedPointSize unchanged; startPulseTest sets it before calling this.
     */
    private fun resetPulseTest() {
        collectedData = null
        byteBuffer = null
        collectedHeartData.clear()
        isCollectingData = false
        isStoppingPulseTest = false
        currentExpectedPointSize = 0
        currentPulseTestCallback = null
        isCheckingPacketLoss = false
        collectedExceptionPacketCount = 0
        lastScanIdx = 0
        collectedPacketCount = 0
        pulseTestIndexList.clear()
        reportDataIndexList.clear()
        progress = 0
        foundBegin = false
        lastBeginIndex = -1
        lastEndIndex = -1
    }

    /**
     * Uses the same reply callback as the test, so replies to this command go through the same
     * raw-data scan.
     */
    override fun showHeartRate(heartRate: Int) {
        val command = commandBuilder.buildShowHeartRateCommand(heartRate)
        if (!session.sendCommand(command, commandReplyCallback)) {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_HEART_RATE_COMMAND)
        }
    }

    /**
     * Every command sent by this manager shares this callback.
     */
    private val commandReplyCallback = object : ICommandReplyCallback {

        override fun receiveRawData(rawData: ByteArray) {
            // After a stop, every chunk is ignored, including exception replies.
            if (isStoppingPulseTest) {
                return
            }

            // Stops the pulse test once too many exception packets arrive in a row
            if (checkExceptionData(rawData)) {
                return
            }

            if (isCollectingData) {
                // Checking the remaining space first avoids a BufferOverflowException from the put
                // below.
                if (rawData.size > byteBuffer!!.remaining()) {
                    stopPulseTest()
                    currentPulseTestCallback?.onError(ErrorType.EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER)
                    return
                }
                byteBuffer!!.put(rawData)

                // A packet begins with 0x4E 0x51, holds its length at offset 3 and ends with 0x5A
                val position = byteBuffer!!.position()
                // Finds at most one packet per chunk. Example: a 19-byte packet at 0..18 with
                // position 19 gives length 19, byte 18 is 0x5A, so lastScanIdx becomes 19. A
                // length byte above 127 reads negative and is never matched.
                for (i in lastScanIdx..position) {
                    val length = if (i + 3 < position) byteBuffer!![i + 3].toInt() else 0
                    if (length > 0 && i + length - 1 < position && lastScanIdx + length - 1 < position && byteBuffer!![i] == 0x4E.toByte() && byteBuffer!![i + 1] == 0x51.toByte() && byteBuffer!![i + length - 1] == 0x5A.toByte()) {
                        lastScanIdx = i + length
                        lastBeginIndex = i
                        lastEndIndex = i + length - 1
                        foundBegin = true
                        break
                    } else {
                        // Reset on every miss, so after the loop it is true only when the break
                        // was taken.
                        foundBegin = false
                    }
                }

                if (foundBegin) {
                    // Indexes lastBeginIndex up to lastScanIdx exclusive, the same range as
                    // lastBeginIndex..lastEndIndex.
                    val packet = byteBuffer!!.array().filterIndexed { idx, _ ->
                        lastBeginIndex <= idx && lastScanIdx > idx
                    }
                    // The type is taken from header bytes 2 and 3: 0x03 with length 19 for pulse
                    // data, 'G' with length 12 for report data; a framed packet that matches
                    // neither is not recorded.
                    if (isPulseTestData(0, packet.toByteArray())) {
                        collectedPacketCount++
                        pulseTestIndexList.add(lastBeginIndex)
                        pulseTestIndexList.add(lastEndIndex)
                    } else if (isReportData(0, packet.toByteArray())) {
                        reportDataIndexList.add(lastBeginIndex)
                        reportDataIndexList.add(lastEndIndex)
                    }
                    // Integer percentage of pulse packets only: with 8000 points, 2000 packets
                    // give 2000*4*100/8000 = 100.
                    progress =
                        collectedPacketCount * pointCountPerPulseTestDataPacket * 100 / expectedPointSize
                    currentPulseTestCallback?.onPulseProgressUpdate(progress)
                }

                // Check packet loss once, after enough data has been pre-collected
                if (byteBuffer!!.position() >= preCollectedDataNumber * (pulseTestDataPacketSize + (reportDataReplyScale * reportDataPacketSize)) && !isCheckingPacketLoss) {
                    isCheckingPacketLoss = true
                    if (!AcareCheckPacketLoss.checkPacketLoss(byteBuffer!!)) {
                        stopPulseTest()
                        currentPulseTestCallback?.onError(ErrorType.LOSE_OF_PACKET)
                    }
                }
            }

            // Outside the collecting branch, but the isStoppingPulseTest check at the top stops
            // this from running twice.
            if (progress >= 100) {
                stopPulseTest()
                // Set even when the stop fails to send, so the result is built once.
                isStoppingPulseTest = true
                dealWithCollectedData()
            }
        }

        // Any chunk that does not match resets the count, so only consecutive exception replies
        // are counted.
        fun checkExceptionData(data: ByteArray): Boolean {
            return if (data.contentEquals(exceptionDataReply)) {
                countExceptionPacket()
                true
            } else {
                collectedExceptionPacketCount = 0
                false
            }
        }

        fun countExceptionPacket() {
            // The equality test fires once, on the 150th consecutive reply; a successful stop then
            // blocks all later chunks.
            collectedExceptionPacketCount++
            if (collectedExceptionPacketCount == maxContinuousExceptionPacketCount) {
                stopPulseTest()
                currentPulseTestCallback?.onError(ErrorType.EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER)
            }
        }

        // Needs at least pulseTestDataPacketSize bytes; the size check does not add index.
        fun isPulseTestData(index: Int, data: ByteArray): Boolean {
            if (pulseTestDataPacketEndIndex < data.size) {
                if (data[index] == 'N'.toByte() && data[index + 1] == 'Q'.toByte() && data[index + 2] == 0x03.toByte() && data[index + 3] == pulseTestDataPacketSize.toByte()) {
                    return true
                }
            }
            return false
        }

        fun isReportData(index: Int, data: ByteArray): Boolean {
            // Needs at least index + 12 bytes so all of a report packet's header bytes can be
            // read.
            if (index + reportDataPacketEndIndex < data.size) {
                if (data[index] == 'N'.toByte() && data[index + 1] == 'Q'.toByte() && data[index + 2] == 'G'.toByte() && data[index + 3] == reportDataPacketSize.toByte()) {
                    return true
                }
            }
            return false
        }
    }
}
