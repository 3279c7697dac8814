package com.jalberel.bluetooth.command

enum class CommandName {
    START_PULSE_TEST, PULSE_TEST_REPORT_DATA_REPLY, PULSE_TEST_ERROR_REPLY, UNKNOWN_COMMAND
}

interface ICommandReply {
    /** One of CommandName's names. */
    val commandName: String
    /** Why the reply could not be parsed; null for a good reply. */
    val error: String?
    fun getData(): ByteArray
    fun getPacketId(): Byte
}

interface ICommandReplyParser {
    fun parseReplyData(replyData: ByteArray): ICommandReply
    fun parsePulseTestData(commandReply: ICommandReply): PulseTestData
    fun parsePulseTestReportData(commandReply: ICommandReply): PulseTestReportData
}

interface ICommandBuilder {
    fun buildStartPulseTestCommand(count: Int): ByteArray
    fun buildStopPulseTestCommand(): ByteArray
    fun buildShowHeartRateCommand(heartRate: Int): ByteArray
}

class PulseTestData(val data: ByteArray, val packetId: Byte)

class PulseTestReportData(val heartRate: Int)
