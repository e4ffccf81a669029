/*
 * Pairs a language code with its display name, for example "en" with "English", and toString joins
 * them as "en=English".
 */
package com.meldevo.model;

/**
 * 语言列表的一项：key 为语言代码（如 "en"、"zh-CN"），value 为显示名称
 */
public class LanguageModel {
    private String key;
    private String value;

    /**
     * Leaves both fields null, so toString then gives "null=null".
     */
    public LanguageModel() {
    }

    public LanguageModel(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
