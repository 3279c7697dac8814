/*
 * Global server addresses held in mutable static fields; until something assigns them, both read
 * as empty strings.
 */
package com.melvitra.doctor.constant;

/**
 * 服务地址，由 SplashActivity 按远程配置设置
 */
public class AppConstant {
    public static String host = "";
    public static String baseUrl = "";
}
