/*
 * Turns raw Seedmorn reply frames into ICommandReply objects, then into pulse test data.
 * parseReplyData reads the command byte at index 1 to pick a command name. It strips a header and
 * trailer to get the payload and, for 0x68 frames, takes a packet id. parsePulseTestData and
 * parsePulseTestReportData later read that stored payload, and the report path averages five
 * 3-byte values into a heart rate.
 */
package com.jalberel.bluetooth.command.vendor.seedmorn

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.ICommandReply
import com.jalberel.bluetooth.command.ICommandReplyParser
import com.jalberel.bluetooth.command.PulseTestData
import com.jalberel.bluetooth.command.PulseTestReportData
import com.jalberel.bluetooth.toPositiveInt

class SeedmornCommandReplyParser : ICommandReplyParser {
    companion object {
        const val COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA = 0x60
        const val COMMAND_IDENTITY_IR5168_MEASUREMENT_DATA = 0x68
        const val COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT = 0x70
    }

    override fun parseReplyData(replyData: ByteArray): ICommandReply {
        val data = SeedmornCommandReply()
        // Fewer than 2 bytes means there is no command byte at index 1, so a blank UNKNOWN_COMMAND
        // reply with an empty payload and packet id 0 is returned.
        if (replyData.size < 2) {
            data.seedmornCommandName = CommandName.UNKNOWN_COMMAND.name
            data.seedmornData = ByteArray(0)
            data.seedmornPacketId = 0.toByte()
            return data
        }
        data.seedmornCommandName = parseCommandName(replyData[1]).name
        data.seedmornData = getCommandResultPayloadFromRawData(replyData)
        // For 0x68 frames the byte at size - 3 is also the last payload byte, because copyPayload
        // with offset 3 and trailer 2 keeps indices 3 to size - 3; a 20-byte frame gives index 17.
        // Every other command gets packet id 0.
        if (replyData[1].toPositiveInt() == COMMAND_IDENTITY_IR5168_MEASUREMENT_DATA && replyData.size >= 3) {
            data.seedmornPacketId = replyData[replyData.size - 3]
        } else {
            data.seedmornPacketId = 0.toByte()
        }
        return data
    }

    override fun parsePulseTestData(commandReply: ICommandReply): PulseTestData {
        val data = commandReply.getData()
        val packetId = commandReply.getPacketId()
        return PulseTestData(data, packetId)
    }

    override fun parsePulseTestReportData(commandReply: ICommandReply): PulseTestReportData {
        val data = commandReply.getData()
        // The five 3-byte groups read in getAvgHeartRate need 15 bytes, so shorter payloads report
        // 0 instead of failing on substring.
        return if (data.size >= 15) {
            PulseTestReportData(getAvgHeartRate(data))
        } else {
            PulseTestReportData(0)
        }
    }

    /**
     * Each 3-byte group becomes 6 hex characters, which are parsed base 16 and passed to
     * getHeartRate. The sum is divided by 5 with integer division, so a total of 362 gives 72.
     * Bytes past the first 15 are ignored.
     */
    private fun getAvgHeartRate(data: ByteArray): Int {
        val testResultHexStr = byteArrayToHex(data)
        val seedmornUtils = SeedmornUtils.seedmornUtils
        val heartRate1 = seedmornUtils.getHeartRate(testResultHexStr.substring(0, 6).toInt(16))
        val heartRate2 = seedmornUtils.getHeartRate(testResultHexStr.substring(6, 12).toInt(16))
        val heartRate3 = seedmornUtils.getHeartRate(testResultHexStr.substring(12, 18).toInt(16))
        val heartRate4 = seedmornUtils.getHeartRate(testResultHexStr.substring(18, 24).toInt(16))
        val heartRate5 = seedmornUtils.getHeartRate(testResultHexStr.substring(24, 30).toInt(16))
        val heartRates = intArrayOf(heartRate1, heartRate2, heartRate3, heartRate4, heartRate5)
        return heartRates.sum() / 5
    }

    private fun byteArrayToHex(data: ByteArray): String {
        val hex = StringBuilder(data.size * 2)
        for (byte in data) {
            // Two hex digits per byte keep every group at a fixed 6 characters, so the substring
            // offsets line up with byte boundaries.
            hex.append(String.format("%02x", byte.toPositiveInt()))
        }
        return hex.toString()
    }

    private fun parseCommandName(comm: Byte): CommandName {
        // 0x60 and 0x68 both map to START_PULSE_TEST, so the resulting name does not tell the two
        // frame types apart.
        return when (comm.toPositiveInt()) {
            COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA -> CommandName.START_PULSE_TEST
            COMMAND_IDENTITY_IR5168_MEASUREMENT_DATA -> CommandName.START_PULSE_TEST
            COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT -> CommandName.PULSE_TEST_ERROR_REPLY
            else -> CommandName.UNKNOWN_COMMAND
        }
    }

    private fun getCommandResultPayloadFromRawData(rawData: ByteArray): ByteArray {
        // A payload is cut only if some byte equals 0xa5, searched from the end; otherwise the
        // reply carries an empty payload.
        return if (rawData.size >= 2 && getCommunicationDirectionIdentityByteIndex(rawData) != -1) {
            if (rawData[1].toPositiveInt() == COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA) {
                // An 18-byte 0x60 frame loses 2 leading bytes and 1 trailing byte, which leaves
                // exactly the 15 bytes the report parser needs.
                if (rawData.size == 18) {
                    copyPayload(rawData, 2, 1)
                } else {
                    copyPayload(rawData, 2, 2)
                }
            } else {
                copyPayload(rawData, 3, 2)
            }
        } else {
            ByteArray(0)
        }
    }

    private fun copyPayload(rawData: ByteArray, offset: Int, trailer: Int): ByteArray {
        // Frames shorter than header plus trailer yield an empty array rather than a negative
        // array size.
        if (rawData.size < offset + trailer) return ByteArray(0)
        val result = ByteArray(rawData.size - offset - trailer)
        System.arraycopy(rawData, offset, result, 0, result.size)
        return result
    }

    private fun getCommunicationDirectionIdentityByteIndex(rawData: ByteArray): Int {
        for (i in rawData.indices.reversed()) {
            if (rawData[i].toPositiveInt() == 0xa5) return i
        }
        return -1
    }
}
