package com.jalberel.bluetooth.session.pulsetest

import com.jalberel.bluetooth.command.vendor.nq.NqCommandBuilder
import com.jalberel.bluetooth.command.vendor.nq.NqCommandReplyParser
import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornCommandBuilder
import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornCommandReplyParser
import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.DeviceSession
import com.jalberel.bluetooth.session.vendor.acare.AcarePulseTestManager
import com.jalberel.bluetooth.session.vendor.berry.BerryPulseTestManager
import com.jalberel.bluetooth.session.vendor.seedmorn.SeedmornPulseTestManager

class PulseTestManagerFactory {
    companion object {
        fun create(session: DeviceSession): IPulseTestManager = when (session.deviceConfig.model) {
            DeviceModel.AC01 -> AcarePulseTestManager(session, NqCommandBuilder(), NqCommandReplyParser())
            DeviceModel.JM1300 -> BerryPulseTestManager(session, NqCommandBuilder(), NqCommandReplyParser())
            DeviceModel.XMW23 -> SeedmornPulseTestManager(session, SeedmornCommandBuilder(), SeedmornCommandReplyParser())
        }
    }
}
