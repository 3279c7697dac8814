package com.jalberel.bluetooth.session.pulsetest

import com.jalberel.bluetooth.session.ErrorType

interface IPulseTestCallback {
    fun onPulseProgressUpdate(progress: Int)
    fun onDone(pulseTestResult: PulseTestResult)
    fun onError(errorType: ErrorType)
}

interface IPulseTestManager {
    fun startPulseTest(expectedPointSize: Int, callback: IPulseTestCallback?)
    fun stopPulseTest()
    fun showHeartRate(heartRate: Int)
}
