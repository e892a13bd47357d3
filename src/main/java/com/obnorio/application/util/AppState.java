/*
 * Keeps mutable state in public static fields that any class reads and writes for the life of the
 * process. Strings start empty, regionIndex starts at -1, and the rest start at zero or false.
 */
package com.obnorio.application.util;

public class AppState {
    public static String placeText = "";
    public static int regionIndex = -1;

    public static double latitude;
    public static double longitude;
    public static String serviceId = "";
    public static int specialitiesIndex;
    public static int servicesIndex;
    public static int openingHoursIndex;
    public static String specialityId = "";

    public static boolean searchActive;
    public static int languagesIndex;
    public static String openingHoursId = "";

    public static String languageId = "";
    public static String userName = "";
}
