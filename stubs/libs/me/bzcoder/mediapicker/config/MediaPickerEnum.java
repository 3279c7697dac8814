// Stand-in for SmartMediaPicker's MediaPickerEnum.
package me.bzcoder.mediapicker.config;

public enum MediaPickerEnum {
    BOTH
}
