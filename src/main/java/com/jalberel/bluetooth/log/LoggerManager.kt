package com.jalberel.bluetooth.log

import android.util.Log

object LoggerManager {
    val logger = Logger("JalberelBluetooth")
}

class Logger(private val tag: String) {
    fun info(msg: String) {
        Log.i(tag, msg)
    }

    fun error(msg: String) {
        Log.e(tag, msg)
    }
}
