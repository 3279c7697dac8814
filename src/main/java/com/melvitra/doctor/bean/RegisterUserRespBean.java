/*
 * Response model for registration, holding the account id, an authorization string with an expiry
 * value, profile fields, role and authority arrays, guest counts and limits, membership, doctor
 * and signing details, a version string and a creation time. It carries fastjson annotations on
 * two fields so their JSON keys stay fixed whatever names the accessors would imply. It implements
 * Serializable so instances can go through Java serialization. Every getter and setter is a direct
 * field read or write with no checks or derived values.
 */
package com.melvitra.doctor.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class RegisterUserRespBean implements Serializable {
    private String id;
    private String authorization;
    /**
     * Stored as given; nothing in this class converts it or relates it to createTime.
     */
    private long expiredIn;
    private String username;
    private String password;
    private String name;
    private String phone;
    private String birthday;
    /**
     * Kept separately from birthday; no age is computed from the birthday here.
     */
    private int age;
    private int gender;
    /**
     * Starts as an empty array, so getRoles returns a non-null array until setRoles is called with
     * null.
     */
    private int[] roles = new int[0];
    /**
     * Unlike roles there is no default, so getAuthorities returns null until something sets it.
     */
    private String[] authorities;
    private int guests;
    private int maxGuests;
    private boolean maxGuestsModified;
    private boolean doctor;
    private boolean membership;
    private String membershipExpiredAt;
    private boolean disabled;
    private int accessLevel;
    private String openId;
    private String weChatNickname;
    /**
     * Bean naming would turn the isConcat/setConcat pair into a property called concat; the
     * annotation keeps the JSON key as isConcat.
     */
    @JSONField(name = "isConcat")
    private boolean isConcat;
    private String signedBy;
    private String signedByName;
    private String doctorAvatar;
    private String doctorDescription;
    private String brandDescription;
    private String serviceContent;
    /**
     * The annotation fixes the JSON key as the upper-case VERSION instead of leaving it to the
     * name derived from getVERSION/setVERSION.
     */
    @JSONField(name = "VERSION")
    private String VERSION;
    private long createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public long getExpiredIn() {
        return expiredIn;
    }

    public void setExpiredIn(long expiredIn) {
        this.expiredIn = expiredIn;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements are seen by the
     * bean.
     */
    public int[] getRoles() {
        return roles;
    }

    /**
     * Stores the reference as passed; passing null replaces the empty default.
     */
    public void setRoles(int[] roles) {
        this.roles = roles;
    }

    public String[] getAuthorities() {
        return authorities;
    }

    public void setAuthorities(String[] authorities) {
        this.authorities = authorities;
    }

    public int getGuests() {
        return guests;
    }

    public void setGuests(int guests) {
        this.guests = guests;
    }

    public int getMaxGuests() {
        return maxGuests;
    }

    public void setMaxGuests(int maxGuests) {
        this.maxGuests = maxGuests;
    }

    public boolean isMaxGuestsModified() {
        return maxGuestsModified;
    }

    public void setMaxGuestsModified(boolean maxGuestsModified) {
        this.maxGuestsModified = maxGuestsModified;
    }

    public boolean isDoctor() {
        return doctor;
    }

    public void setDoctor(boolean doctor) {
        this.doctor = doctor;
    }

    public boolean isMembership() {
        return membership;
    }

    public void setMembership(boolean membership) {
        this.membership = membership;
    }

    public String getMembershipExpiredAt() {
        return membershipExpiredAt;
    }

    public void setMembershipExpiredAt(String membershipExpiredAt) {
        this.membershipExpiredAt = membershipExpiredAt;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getWeChatNickname() {
        return weChatNickname;
    }

    public void setWeChatNickname(String weChatNickname) {
        this.weChatNickname = weChatNickname;
    }

    /**
     * Named without a get prefix and with the field's own spelling; the field annotation, not this
     * name, decides the JSON key.
     */
    public boolean isConcat() {
        return isConcat;
    }

    public void setConcat(boolean concat) {
        this.isConcat = concat;
    }

    public String getSignedBy() {
        return signedBy;
    }

    public void setSignedBy(String signedBy) {
        this.signedBy = signedBy;
    }

    public String getSignedByName() {
        return signedByName;
    }

    public void setSignedByName(String signedByName) {
        this.signedByName = signedByName;
    }

    public String getDoctorAvatar() {
        return doctorAvatar;
    }

    public void setDoctorAvatar(String doctorAvatar) {
        this.doctorAvatar = doctorAvatar;
    }

    public String getDoctorDescription() {
        return doctorDescription;
    }

    public void setDoctorDescription(String doctorDescription) {
        this.doctorDescription = doctorDescription;
    }

    public String getBrandDescription() {
        return brandDescription;
    }

    public void setBrandDescription(String brandDescription) {
        this.brandDescription = brandDescription;
    }

    public String getServiceContent() {
        return serviceContent;
    }

    public void setServiceContent(String serviceContent) {
        this.serviceContent = serviceContent;
    }

    public String getVERSION() {
        return VERSION;
    }

    public void setVERSION(String VERSION) {
        this.VERSION = VERSION;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
