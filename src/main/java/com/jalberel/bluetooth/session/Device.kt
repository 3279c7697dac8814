/*
 * Holds a scanned device's platform handle, name, MAC and signal strength, and can be written to
 * and rebuilt from a Parcel.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable

/**
 * Describable of a bluetooth device
 */
class Device : Parcelable {

    /*
     * bluetooth device
     */
    internal var bleDevice: BluetoothDevice? = null

    var name: String? = null

    var mac: String? = null

    /**
     * Int.MAX_VALUE stands until a reading is assigned, and it survives the parcel round trip
     * unchanged.
     */
    var rssi = Int.MAX_VALUE

    constructor()

    /**
     * Fields are read in the same order writeToParcel writes them, so changing one order without
     * the other misreads every later field.
     */
    constructor(parcel: Parcel) : this() {
        bleDevice = parcel.readParcelable(BluetoothDevice::class.java.classLoader)
        name = parcel.readString()
        mac = parcel.readString()
        rssi = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bleDevice, flags)
        parcel.writeString(name)
        parcel.writeString(mac)
        parcel.writeInt(rssi)
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object CREATOR : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device {
            return Device(parcel)
        }

        override fun newArray(size: Int): Array<Device?> {
            return arrayOfNulls(size)
        }
    }
}
