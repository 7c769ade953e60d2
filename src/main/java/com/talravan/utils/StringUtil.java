package com.talravan.utils;

public class StringUtil {

    /** True for null or "" (callers trim before asking). */
    public static boolean isEmpty(String s) {
        // A string of only spaces is not empty here.
        return s == null || s.length() == 0;
    }
}
