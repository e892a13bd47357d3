package com.obnorio.application.util;

/**
 * Global mutable level values, all zero until assigned.
 */
public class LevelCodes {
    public static int level1;
    public static int level2;
    public static int level3;
    public static int level4;
}
