package com.jalberel.bluetooth

fun Byte.toPositiveInt(): Int = toInt() and 0xFF
