package com.jalberel.bluetooth.command.vendor.seedmorn

import com.jalberel.bluetooth.command.ICommandBuilder

/**
 * Host commands: 0x5A, the command, the payload's length, the payload, a checksum (the sum of
 * the bytes from the command on, low byte). Device replies begin with 0xA5 instead.
 */
class SeedmornCommandBuilder : ICommandBuilder {
    companion object {
        const val HOST_TO_DEVICE = 0x5A
        const val COMMAND_START = 0x10
        const val COMMAND_STOP = 0x11
        const val COMMAND_SHOW_HEART_RATE = 0x12

        fun frame(command: Int, vararg payload: Int): ByteArray {
            val body = intArrayOf(command, payload.size) + payload
            return (intArrayOf(HOST_TO_DEVICE) + body + (body.sum() and 0xFF)).map { it.toByte() }.toByteArray()
        }
    }

    /** count: the number of points asked for, two bytes big-endian. */
    override fun buildStartPulseTestCommand(count: Int) = frame(COMMAND_START, count shr 8 and 0xFF, count and 0xFF)

    override fun buildStopPulseTestCommand() = frame(COMMAND_STOP)

    override fun buildShowHeartRateCommand(heartRate: Int) = frame(COMMAND_SHOW_HEART_RATE, heartRate and 0xFF)
}
