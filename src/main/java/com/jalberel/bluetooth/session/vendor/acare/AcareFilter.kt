package com.jalberel.bluetooth.session.vendor.acare

import com.jalberel.bluetooth.command.vendor.nq.NqPacketLossCheck
import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.IDeviceFilter

/** Keeps devices whose advertised name starts with the model name. */
class AcareFilter : IDeviceFilter {
    override fun match(device: Device) = device.name?.startsWith("AC01") == true
}

object AcareCheckPacketLoss : NqPacketLossCheck()
