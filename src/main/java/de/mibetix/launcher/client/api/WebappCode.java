/*
 * Wraps one integer result code; the static fields give names to the values -1, 0, 1 and 2.
 */
package de.mibetix.launcher.client.api;

public class WebappCode {
    public static int SERVER_ERROR   = -1;

    public static int SUCCESS_ERROR  = 0;

    public static int SUCCESS_SEND   = 1;

    public static int SUCCESS_RESEND = 2;

    private int code;

    public int getCode() {
        return this.code;
    }

    public WebappCode(int aCode) {
        this.code = aCode;
    }

}
