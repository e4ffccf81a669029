/*
 * Reports either a list of AnchorModel results or an int failure code.
 */
package com.meldevo.inf;

import com.meldevo.model.AnchorModel;

import java.util.List;

/**
 * 主播信息回调
 */
public interface GameCollectCallBackListener {

	void onSuccess(List<AnchorModel> anchors);

	void onFail(int code);
}
