package com.jalberel.bluetooth.command.vendor.seedmorn

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.ICommandReply

class SeedmornCommandReply : ICommandReply {
    var seedmornCommandName: String = CommandName.UNKNOWN_COMMAND.name
    var seedmornData: ByteArray = ByteArray(0)
    var seedmornPacketId: Byte = 0

    override val commandName: String
        get() = seedmornCommandName
    override val error: String? = null

    override fun getData() = seedmornData
    override fun getPacketId() = seedmornPacketId
}
