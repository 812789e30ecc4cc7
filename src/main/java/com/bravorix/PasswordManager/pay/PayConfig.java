/*
 * Base URL of the sign service. It is read from the system property pm.signUrl, with a fixed
 * default.
 */
package com.bravorix.PasswordManager.pay;

public class PayConfig {
    public static final String SIGN_URL = System.getProperty("pm.signUrl", "http://203.0.113.10:82/SignService.ashx");
}
