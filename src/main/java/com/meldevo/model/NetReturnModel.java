/*
 * Wraps one server reply as code, message and raw data text; callers parse data themselves
 * whatever its shape.
 */
package com.meldevo.model;

/**
 * 服务器统一返回：code 200 为成功，data 为 JSON 文本（对象、列表或普通字符串）
 */
public class NetReturnModel {
    private int code;
    private String msg;
    private String data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
