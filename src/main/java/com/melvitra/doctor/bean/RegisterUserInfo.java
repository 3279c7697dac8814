/*
 * Mutable holder for the fields of a registration request: login username and password, display
 * name, birthday as text, gender as an int code, phone and an openId. Each accessor reads or
 * writes its field directly with no validation, so null strings and a gender of 0 are kept exactly
 * as given.
 */
package com.melvitra.doctor.bean;

public class RegisterUserInfo {
    private String username;
    private String password;
    private String name;
    /**
     * Kept as plain text; no date format is checked or parsed here.
     */
    private String birthday;
    private int gender;
    private String phone;
    private String openId;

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

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
