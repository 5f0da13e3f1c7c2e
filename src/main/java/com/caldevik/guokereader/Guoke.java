/*
 * Holds the preference key "select_pos" as CONFIG_SELECT_POS.
 */
package com.caldevik.guokereader;

/**
 * 配置信息
 */
public final class Guoke {
    public static final String CONFIG_SELECT_POS = "select_pos";
}
