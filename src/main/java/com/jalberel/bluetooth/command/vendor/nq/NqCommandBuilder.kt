package com.jalberel.bluetooth.command.vendor.nq

import com.jalberel.bluetooth.command.ICommandBuilder

/**
 * Commands in the frame the AC01 and JM1300 devices read: 'N' 'Q', a type byte, the frame's
 * length, the payload, 'Z'.
 */
class NqCommandBuilder : ICommandBuilder {
    companion object {
        private const val TYPE_START = 'S'.code
        private const val TYPE_STOP = 'T'.code
        private const val TYPE_SHOW_HEART_RATE = 'H'.code

        private fun frame(type: Int, vararg payload: Int): ByteArray =
            (intArrayOf('N'.code, 'Q'.code, type, payload.size + 5) + payload + 'Z'.code).map { it.toByte() }.toByteArray()
    }

    /** count: the number of pulse frames asked for, two bytes big-endian. */
    override fun buildStartPulseTestCommand(count: Int) = frame(TYPE_START, count shr 8 and 0xFF, count and 0xFF)

    override fun buildStopPulseTestCommand() = frame(TYPE_STOP)

    override fun buildShowHeartRateCommand(heartRate: Int) = frame(TYPE_SHOW_HEART_RATE, heartRate and 0xFF)
}
