/*
 * Reports a GameOrderInfoModel on success or an int code on failure.
 */
package com.meldevo.inf;

import com.meldevo.model.GameOrderInfoModel;

/**
 * 礼物消费回调
 */
public interface GameGiftCallBackListener {

	void onSuccess(GameOrderInfoModel gameOrderInfoModel);

	void onFail(int code);
}
