/*
 * Plain holder for a pulse test's heart-rate summary and raw bytes.
 */
package com.jalberel.bluetooth.session.pulsetest

class PulseTestResult {
    var maxHeartRate: Int = 0
    var minHeartRate: Int = 0
    var avgHeartRate: Int = 0
    var data: ByteArray = byteArrayOf()
}
