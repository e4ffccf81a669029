/*
 * String language-code constants for English and Chinese; nothing here needs an instance.
 */
package com.meldevo.model;

/**
 * 语言类别
 */
public class LanguageType {
    public static final String English = "en";//英语
    public static final String China = "zh-CN";//中文
}
