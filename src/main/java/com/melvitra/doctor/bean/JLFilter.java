package com.melvitra.doctor.bean;

import com.jalberel.bluetooth.session.Device;
import com.jalberel.bluetooth.session.IDeviceFilter;

/**
 * 蓝牙设备过滤类
 */
public class JLFilter implements IDeviceFilter {

    private String namePrefix = "MelviTra";

    @Override
    public boolean match(Device device) {

        // Filter-out any devices that don't have a name yet
        if (device.getName() == null) {
            return false;
        }

        // Return true if this device's name starts with the prefix
        return device.getName().startsWith(namePrefix);
    }
}
