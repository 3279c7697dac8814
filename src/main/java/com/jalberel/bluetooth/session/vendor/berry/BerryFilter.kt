package com.jalberel.bluetooth.session.vendor.berry

import com.jalberel.bluetooth.command.vendor.nq.NqPacketLossCheck
import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.IDeviceFilter

/** Keeps devices whose advertised name starts with the model name. */
class BerryFilter : IDeviceFilter {
    override fun match(device: Device) = device.name?.startsWith("JM1300") == true
}

object BerryCheckPacketLoss : NqPacketLossCheck()
