/*
 * Single no-argument signal; the implementer fetches whatever it refreshes itself.
 */
package com.meldevo.inf;

/**
 * 游戏中刷新主播房间点赞，礼物数据
 */
public interface GameRefreshRoomDataListener {
    void onRefresh();
}
