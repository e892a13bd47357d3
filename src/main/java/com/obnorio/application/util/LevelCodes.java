package com.obnorio.application.util;

/**
 * The quick filters of the pharmacy list and map, each 1 while it is on and 0 while it is off,
 * named as the request parameter that it adds; nothing uses level3. They are static, so they
 * outlast the screens.
 */
public class LevelCodes {
    public static int filterFavorite;
    public static int filterOpen;
    public static int level3;
    public static int filterPrescription;
}
