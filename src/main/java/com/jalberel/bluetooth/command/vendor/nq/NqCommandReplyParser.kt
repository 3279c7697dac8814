package com.jalberel.bluetooth.command.vendor.nq

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.ICommandReply
import com.jalberel.bluetooth.command.ICommandReplyParser
import com.jalberel.bluetooth.command.PulseTestData
import com.jalberel.bluetooth.command.PulseTestReportData
import com.jalberel.bluetooth.toPositiveInt
import java.nio.ByteBuffer

class NqCommandReply(
    override val commandName: String,
    private val data: ByteArray,
    private val packetId: Byte
) : ICommandReply {
    override val error: String? = null
    override fun getData() = data
    override fun getPacketId() = packetId
}

/**
 * Replies of the AC01 and JM1300 devices: 'N' 'Q', type, length, payload, 'Z'.
 * Pulse frames (type 0x03, 19 bytes): a two-byte packet id, then 4 points of 3 bytes.
 * Report frames (type 'G', 12 bytes): the heart rate, then 6 reserved bytes.
 * The managers hand over only whole frames of these two types.
 */
class NqCommandReplyParser : ICommandReplyParser {
    companion object {
        const val TYPE_PULSE_DATA = 0x03
        const val PULSE_FRAME_SIZE = 19
    }

    override fun parseReplyData(replyData: ByteArray): ICommandReply {
        val payload = replyData.copyOfRange(4, replyData.size - 1)
        return when (replyData[2].toPositiveInt()) {
            TYPE_PULSE_DATA -> NqCommandReply(CommandName.START_PULSE_TEST.name, payload.copyOfRange(2, payload.size), payload[1])
            'G'.code -> NqCommandReply(CommandName.PULSE_TEST_REPORT_DATA_REPLY.name, payload, 0)
            else -> NqCommandReply(CommandName.UNKNOWN_COMMAND.name, payload, 0)
        }
    }

    override fun parsePulseTestData(commandReply: ICommandReply) =
        PulseTestData(commandReply.getData(), commandReply.getPacketId())

    override fun parsePulseTestReportData(commandReply: ICommandReply) =
        PulseTestReportData(commandReply.getData()[0].toPositiveInt())
}

/** True when the pulse frames buffered so far carry packet ids that run on without a gap. */
open class NqPacketLossCheck {
    fun checkPacketLoss(buffer: ByteBuffer): Boolean {
        val end = buffer.position()
        var lastId = -1
        var i = 0
        while (i + NqCommandReplyParser.PULSE_FRAME_SIZE <= end) {
            if (buffer[i] == 'N'.code.toByte() && buffer[i + 1] == 'Q'.code.toByte() &&
                buffer[i + 2].toInt() == NqCommandReplyParser.TYPE_PULSE_DATA &&
                buffer[i + 3].toInt() == NqCommandReplyParser.PULSE_FRAME_SIZE &&
                buffer[i + NqCommandReplyParser.PULSE_FRAME_SIZE - 1] == 'Z'.code.toByte()
            ) {
                val id = buffer[i + 4].toPositiveInt() shl 8 or buffer[i + 5].toPositiveInt()
                if (lastId != -1 && id != (lastId + 1) and 0xFFFF) return false
                lastId = id
                i += NqCommandReplyParser.PULSE_FRAME_SIZE
            } else {
                i++
            }
        }
        return true
    }
}
