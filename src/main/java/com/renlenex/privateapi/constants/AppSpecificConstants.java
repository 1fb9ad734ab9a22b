/*
 * Timing values in milliseconds: one minute between settings updates, and a ten second delay
 * before the first.
 */
package com.renlenex.privateapi.constants;

public class AppSpecificConstants {
    public static long SETTINGS_UPDATE_MILIS = 60*1000;
    public static long SETTINGS_UPDATE_START_DELAY_MILIS = 10000;
}
