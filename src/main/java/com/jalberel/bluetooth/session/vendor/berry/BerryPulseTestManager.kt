/*
 * Runs a pulse test over a device session. startPulseTest sizes two buffers from the expected
 * point count and sends the start command, and the shared reply callback then appends each raw
 * chunk to byteBuffer, scans it for framed packets and records where pulse-data and report-data
 * packets begin and end. Progress comes from the count of pulse-data packets; once it reaches 100
 * the callback stops the test, and dealWithCollectedData parses the recorded packets into point
 * bytes and heart rates for a PulseTestResult passed to onDone. A one-time packet-loss check and a
 * run of exception chunks can each abort the test, and resetPulseTest clears all of this state at
 * each start.
 */
package com.jalberel.bluetooth.session.vendor.berry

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

class BerryPulseTestManager(private val session: DeviceSession, private val commandBuilder: ICommandBuilder, private val commandReplyParser: ICommandReplyParser) :
    IPulseTestManager {

    /**
     * Holds only nonzero heart rates from report packets; they are summarised when the result is
     * built.
     */
    private var collectedHeartData: ArrayList<Int> = arrayListOf()

    /**
     * Raw stream for the whole test; the index lists hold offsets into its backing array, so its
     * contents must stay in place until dealWithCollectedData has read them.
     */
    private var byteBuffer: ByteBuffer? = null
    /**
     * Decoded point bytes, filled only after collection ends.
     */
    private var collectedData: ByteBuffer? = null

    private var isCollectingData = false
    private var currentPulseTestCallback: IPulseTestCallback? = null
    private var currentExpectedPointSize = 0
    private var isCheckingPacketLoss: Boolean = false
    /**
     * Divisor for progress; keeps 8000 until startPulseTest overwrites it.
     */
    private var expectedPointSize = 8000
    private var collectedExceptionPacketCount = 0
    private var isStoppingPulseTest = false
    /**
     * Offset just past the last recorded packet, where the next scan resumes.
     */
    private var lastScanIdx = 0
    private var collectedPacketCount = 0

    val pulseTestDataPacketSize = 19
    val pulseTestDataPacketEndIndex = pulseTestDataPacketSize - 1
    private val preCollectedDataNumber = 200

    /**
     * Sizing budgets 0.02 × 12 = 0.24 bytes of report data per pulse packet, so each pulse packet
     * counts as 19.24 bytes.
     */
    private val reportDataReplyScale = 0.02f
    private val reportDataPacketSize = 12
    private val reportDataPacketEndIndex = reportDataPacketSize - 1

    private val pointCountPerPulseTestDataPacket = 4

    /**
     * Compared against a whole incoming chunk; a partial match does not count.
     */
    private val exceptionDataReply = byteArrayOf(0x4e, 0x51, 0x43, 0x07, 0x80.toByte(), 0x35, 0x5a)
    private val maxContinuousExceptionPacketCount = 150

    private var progress = 0
    private var foundBegin = false
    private var lastBeginIndex = -1
    private var lastEndIndex = -1

    /**
     * Flat pairs: even positions hold a packet's first offset, odd positions its inclusive last
     * offset.
     */
    private val pulseTestIndexList: ArrayList<Int> = arrayListOf()
    private val reportDataIndexList: ArrayList<Int> = arrayListOf()

    private val commandReplyCallback = object : ICommandReplyCallback {
        override fun receiveRawData(rawData: ByteArray) {
            if (isStoppingPulseTest) {
                return
            }
            if (checkExceptionData(rawData)) return

            if (isCollectingData) {
                // A chunk that does not fit is dropped whole and nothing new is scanned.
                if (byteBuffer!!.remaining() < rawData.size) {
                    return
                }
                byteBuffer!!.put(rawData)

                // At most one framed packet is recorded per call, scanning from lastScanIdx up to
                // the write position.
                var i = lastScanIdx
                val end = byteBuffer!!.position()
                while (i <= end) {
                    // The length byte sits at offset 3; until it has arrived the length is 0 and
                    // the position is skipped.
                    val packetLength = if (i + 3 < end) byteBuffer!![i + 3].toInt() else 0
                    if (packetLength > 0 && i + packetLength - 1 < end && lastScanIdx + packetLength - 1 < byteBuffer!!.position()) {
                        //在缓存中找到一条平板反馈的命令回复
                        if (byteBuffer!![i] == 0x4E.toByte() && byteBuffer!![i + 1] == 0x51.toByte() && byteBuffer!![i + packetLength - 1] == 0x5A.toByte()) {
                            lastScanIdx = i + packetLength
                            lastBeginIndex = i
                            lastEndIndex = i + packetLength - 1
                            foundBegin = true
                            break
                        }
                    }
                    // Cleared at every non-matching position, so it is true after the loop only
                    // when the break above was taken.
                    foundBegin = false
                    if (i == end) break
                    i++
                }


                if (foundBegin) {
                    // Keeps indices lastBeginIndex through lastScanIdx - 1, which is exactly the
                    // recorded packet.
                    val packet = byteBuffer!!.array().filterIndexed { index, _ ->
                        lastBeginIndex <= index && lastScanIdx > index
                    }.toByteArray()

                    if (isPulseTestData(0, packet)) {
                        collectedPacketCount++
                        pulseTestIndexList.add(lastBeginIndex)
                        pulseTestIndexList.add(lastEndIndex)
                    } else if (isReportData(0, packet)) {
                        reportDataIndexList.add(lastBeginIndex)
                        reportDataIndexList.add(lastEndIndex)
                    }
                    // Integer arithmetic: with 8000 expected points, 1000 pulse packets give 1000
                    // × 4 × 100 / 8000 = 50, and 2000 packets reach 100.
                    progress =
                        collectedPacketCount * pointCountPerPulseTestDataPacket * 100 / expectedPointSize
                    currentPulseTestCallback?.onPulseProgressUpdate(progress)

                }

                // With 200 packets at 19.24 bytes each the mark is 3848 bytes.
                val bufferWaterMark =
                    preCollectedDataNumber * (pulseTestDataPacketSize + reportDataReplyScale * reportDataPacketSize)

                // The flag makes this check run once per test; a failed check stops the test and
                // reports lost packets.
                if (byteBuffer!!.position() >= bufferWaterMark && !isCheckingPacketLoss) {
                    isCheckingPacketLoss = true
                    val isCorrectData = BerryCheckPacketLoss.checkPacketLoss(byteBuffer!!)
                    if (!isCorrectData) {
                        stopPulseTest()
                        currentPulseTestCallback?.onError(ErrorType.LOSE_OF_PACKET)
                    }
                }
            }

            // isStoppingPulseTest is set even when the stop fails to send, so later chunks return
            // early and the result is built once.
            if (progress >= 100) {
                stopPulseTest()
                isStoppingPulseTest = true
                dealWithCollectedData()
            }
        }

        // The counter counts consecutive exception chunks, because any other chunk resets it to
        // zero.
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
            collectedExceptionPacketCount++
            if (collectedExceptionPacketCount == maxContinuousExceptionPacketCount) {
                stopPulseTest()
                currentPulseTestCallback?.onError(ErrorType.EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER)
            }
        }

        // Checks the fixed header bytes, type 0x03 and a length byte of 19.
        fun isPulseTestData(index: Int, data: ByteArray): Boolean {
            return pulseTestDataPacketEndIndex < data.size
                    && data[index] == 0x4E.toByte()
                    && data[index + 1] == 0x51.toByte()
                    && data[index + 2] == 0x03.toByte()
                    && data[index + 3] == pulseTestDataPacketSize.toByte()
        }

        // Same framing as pulse data but with type 0x47 and a length byte of 12.
        fun isReportData(index: Int, data: ByteArray): Boolean {
            return reportDataPacketEndIndex + index < data.size
                    && data[index] == 0x4E.toByte()
                    && data[index + 1] == 0x51.toByte()
                    && data[index + 2] == 0x47.toByte()
                    && data[index + 3] == reportDataPacketSize.toByte()
        }
    }

    override fun startPulseTest(expectedPointSize: Int, callback: IPulseTestCallback?) {
        // The error goes to the running test's callback, not the new one, and the running test is
        // left untouched.
        if (isCollectingData) {
            currentPulseTestCallback?.onError(ErrorType.UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA)
            return
        }
        resetPulseTest()
        this.expectedPointSize = expectedPointSize
        currentPulseTestCallback = callback
        // For 8000 points: 2000 packets × 19.24 bytes × 1.1 gives a raw buffer of 42328 bytes.
        byteBuffer = ByteBuffer.allocate(
            (expectedPointSize / pointCountPerPulseTestDataPacket * (pulseTestDataPacketSize + reportDataReplyScale * reportDataPacketSize) * 1.1).toInt()
        )
        // 10% headroom over the expected points, at the device's bytes per point.
        collectedData = ByteBuffer.allocate((expectedPointSize * 1.1 * session.deviceConfig.byteSizePerPoint).toInt())
        currentExpectedPointSize = expectedPointSize
        // Requests 10% more than expected, e.g. 8800 / 4 = 2200 for 8000 points.
        val pointsNumber = (expectedPointSize * 1.1).toInt() / pointCountPerPulseTestDataPacket
        val command = commandBuilder.buildStartPulseTestCommand(pointsNumber)
        // Collection only begins once the start command is sent; on failure the callback is kept
        // but no data is taken.
        if (session.sendCommand(command, commandReplyCallback)) {
            isCollectingData = true
        } else {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_START_PULSE_TEST_COMMAND)
        }
    }

    override fun stopPulseTest() {
        val command = commandBuilder.buildStopPulseTestCommand()
        // Only a successful send ends collection; otherwise incoming chunks are still collected.
        if (session.sendCommand(command, commandReplyCallback)) {
            isCollectingData = false
            isStoppingPulseTest = true
        } else {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_STOP_PULSE_TEST_COMMAND)
        }
    }


    private fun dealWithCollectedData() {
        // Pulse packets are decoded in arrival order, so collectedData keeps their sequence; a
        // packet that fails to parse is reported and skipped.
        for (i in 0 until pulseTestIndexList.size / 2) {
            val commandReply = commandReplyParser.parseReplyData(
                byteBuffer!!.array().slice(
                    pulseTestIndexList[i * 2]..pulseTestIndexList[i * 2 + 1]
                ).toByteArray()
            )

            if (commandReply.error != null) {
                currentPulseTestCallback?.onError(ErrorType.FAILED_TO_PARSE_COMMAND_REPLY)
                continue
            }
            // Compares against the enum constant's name because the parsed reply carries a string.
            if (commandReply.commandName == CommandName.START_PULSE_TEST.name) {
                collectPulseTestData(commandReply)
            }
        }
        for (i in 0 until reportDataIndexList.size / 2) {
            val commandReply = commandReplyParser.parseReplyData(
                byteBuffer!!.array().slice(
                    reportDataIndexList[i * 2]..reportDataIndexList[i * 2 + 1]
                ).toByteArray()
            )
            if (commandReply.error != null) {
                currentPulseTestCallback?.onError(ErrorType.FAILED_TO_PARSE_COMMAND_REPLY)
                continue
            }
            if (commandReply.commandName == CommandName.PULSE_TEST_REPORT_DATA_REPLY.name) {
                collectHeartData(commandReply)
            }
        }

        val result = PulseTestResult()
        // Copies only the bytes written, not the whole allocated buffer.
        result.data = collectedData!!.array().copyOfRange(0, collectedData!!.position())
        if (collectedHeartData.size != 0) {
            // Integer average, so rates 70, 71 and 73 give 214 / 3 = 71.
            result.avgHeartRate = collectedHeartData.sum() / collectedHeartData.size
            result.maxHeartRate = collectedHeartData.max()!!
            result.minHeartRate = collectedHeartData.min()!!
        } else {
            // The result is still delivered by onDone below, with heart rates left unset.
            currentPulseTestCallback?.onError(ErrorType.INVALID_PULSE_HEART_RATE)
        }

        currentPulseTestCallback?.onDone(result)
    }

    private fun collectPulseTestData(commandReply: ICommandReply) {
        val result = commandReplyParser.parsePulseTestData(commandReply)
        // A payload that does not fit is dropped whole rather than truncated.
        if (collectedData!!.remaining() < result.data.size) {
            return
        }
        collectedData!!.put(result.data)
    }

    private fun collectHeartData(commandReply: ICommandReply) {
        val result = commandReplyParser.parsePulseTestReportData(commandReply)
        collectHeartData(result.heartRate)
    }

    private fun resetPulseTest() {
        byteBuffer = null
        collectedData = null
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

    override fun showHeartRate(heartRate: Int) {
        val command = commandBuilder.buildShowHeartRateCommand(heartRate)
        // Uses the same reply callback, so any replies pass through the same collection path.
        if (!session.sendCommand(command, commandReplyCallback)) {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_HEART_RATE_COMMAND)
        }
    }

    private fun collectHeartData(data: Int) {
        // Zero readings are left out of the average, minimum and maximum.
        if (data != 0) {
            collectedHeartData.add(data)
        }
    }
}
