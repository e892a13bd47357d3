package com.obnorio.application.util;

/**
 * Global mutable UI state shared across screens; strings start empty rather than null.
 */
public class AppState {
    public static String lastMessage = "";
    /**
     * -1 means no selection.
     */
    public static int selectedIndex = -1;

    public static double latitude;
    public static double longitude;
    public static String searchText = "";
    public static int pageIndex;
    public static int pharmacyCount;
    public static int radius;
    public static String lastUpdate = "";

    public static boolean isConnected;
    public static int unreadCount;
    public static String city = "";

    public static String errorMessage = "";
    public static String userName = "";
}
