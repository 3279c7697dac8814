/*
 * Plain holder for one measurement record, with a getter and setter for each field. It holds a
 * guest id, data0 and data1 strings, mac and mobileType strings, three app heart-rate ints, and
 * finger and posture ints. Nothing is validated or derived: unset ints read as 0 and unset strings
 * as null.
 */
package com.melvitra.doctor.bean;

public class DetectMeasureDataBean {
    private String guestId;
    private String data0;
    private String data1;
    private String mac;
    private String mobileType;
    /**
     * The three heart-rate values are set independently, and nothing keeps lowest at or below
     * appHeartRate at or below highest.
     */
    private int appHeartRate;
    private int appHighestHeartRate;
    private int appLowestHeartRate;
    /**
     * finger and posture are stored as raw ints with no range check.
     */
    private int finger;
    private int posture;

    public String getGuestId() {
        return guestId;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }

    public String getData0() {
        return data0;
    }

    public void setData0(String data0) {
        this.data0 = data0;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMobileType() {
        return mobileType;
    }

    public void setMobileType(String mobileType) {
        this.mobileType = mobileType;
    }

    public int getAppHeartRate() {
        return appHeartRate;
    }

    public void setAppHeartRate(int appHeartRate) {
        this.appHeartRate = appHeartRate;
    }

    public int getAppHighestHeartRate() {
        return appHighestHeartRate;
    }

    public void setAppHighestHeartRate(int appHighestHeartRate) {
        this.appHighestHeartRate = appHighestHeartRate;
    }

    public int getAppLowestHeartRate() {
        return appLowestHeartRate;
    }

    public void setAppLowestHeartRate(int appLowestHeartRate) {
        this.appLowestHeartRate = appLowestHeartRate;
    }

    public int getFinger() {
        return finger;
    }

    public void setFinger(int finger) {
        this.finger = finger;
    }

    public int getPosture() {
        return posture;
    }

    public void setPosture(int posture) {
        this.posture = posture;
    }
}
