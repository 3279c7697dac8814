package com.jalberel.bluetooth.command.vendor.seedmorn

/**
 * A reading is 3 bytes: the heart rate in beats per minute (0 until the device has one), then
 * a 16-bit pulse wave sample.
 */
class SeedmornUtils private constructor() {
    companion object {
        val seedmornUtils = SeedmornUtils()
    }

    fun getHeartRate(reading: Int): Int = reading shr 16 and 0xFF
}
