/*
 * Single no-argument callback; any outcome data must be fetched by the implementer elsewhere.
 */
package com.meldevo.inf;

/**
 * MyAction - 监听mqtt之found事件
 *
 */
public interface MyAction {
void onResult();
}
