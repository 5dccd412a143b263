/*
 * Both methods use one pattern for a signed decimal number: isNumber needs the whole text to match
 * it, while getWeight takes its first match anywhere.
 */
package com.syrinor.sph.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 称重数据解析工具
 */
public class ToolUtils {

    private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");

    /**
     * 是否为纯数字：可选正负号、整数部分、可选小数部分
     */
    public static boolean isNumber(String text) {
        return NUMBER.matcher(text).matches();
    }

    /**
     * 取W开头数据中的第一个数字，原样返回；没有则返回空串
     */
    public static String getWeight(String text) {
        Matcher matcher = NUMBER.matcher(text);
        // For W:-3.20kg this gives -3.20, with sign and trailing zeros kept.
        return matcher.find() ? matcher.group() : "";
    }
}
