package com.jalberel.bluetooth.session

import java.util.ArrayList
import java.util.UUID

/**
 * filter is var so DeviceScanner.create can replace it with a caller's filter, or set the default back.
 */
class DeviceConfig(
    val model: DeviceModel,
    val serviceUUIDs: ArrayList<UUID>,
    val majorServiceUUID: ArrayList<UUID>,
    val readCharacteristicUUID: ArrayList<UUID>,
    val writeCharacteristicUUID: UUID,
    val notificationDescriptorUUIDs: ArrayList<UUID>,
    var filter: IDeviceFilter,
    var byteSizePerPoint: Int
)
