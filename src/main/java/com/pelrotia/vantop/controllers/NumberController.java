package com.pelrotia.vantop.controllers;

/**
 * Numbers written out.
 */
public class NumberController {
    private static final String DIGITS = "零一二三四五六七八九";

    /**
     * The Chinese numeral of n (0 to 99), e.g. 1 gives 一, 12 gives 十二, 20 gives 二十.
     */
    public static String arabToIndex(int n) {
        if (n < 10) {
            return String.valueOf(DIGITS.charAt(n));
        }
        return (n / 10 > 1 ? String.valueOf(DIGITS.charAt(n / 10)) : "") + "十"
                + (n % 10 > 0 ? String.valueOf(DIGITS.charAt(n % 10)) : "");
    }
}
