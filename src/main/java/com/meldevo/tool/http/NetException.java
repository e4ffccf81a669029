/*
 * Signals a failed request, either wrapping its cause or carrying a user-facing message.
 */
package com.meldevo.tool.http;

/**
 * 网络请求失败：包装底层异常，或带一条给用户看的提示文字
 */
public class NetException extends Exception {

    public NetException(Throwable cause) {
        super(cause);
    }

    public NetException(String message) {
        super(message);
    }
}
