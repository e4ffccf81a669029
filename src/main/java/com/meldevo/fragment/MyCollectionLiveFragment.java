/*
 * Shows a paged list of the user's collected anchors fetched from the server, with pull-to-refresh
 * and scroll-driven load-more. LoadDataScrollController calls refresh() and loadMore(), and each
 * posts a delayed getData() on the shared handler. The shared pageNum decides whether a response
 * replaces mDatas (page 0) or is appended to it, and it is stepped back when a later page comes
 * back empty or fails. A tap on an anchor reads the global GCSDK line-anchor state to pick one of
 * three paths: a confirmation dialog, reopening the current watch screen, or fetching a play URL
 * at once. getAudioPath then stops the current listening or the user's own live as its type
 * requires, and JumpWatchNewLineVoice shows WatchLineVoiceFragment. This fragment registers itself
 * as that screen's collect listener, so uncollect events remove the anchor here and are passed on
 * to the static collectClickListener.
 */
package com.meldevo.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.GCSDK;
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.mamager.LYIMGroupManager;
import com.ilongyuan.mqttv3.msg.global.GroupType;
import com.meldevo.activity.WatchLineVoiceFragment;
import com.meldevo.adapter.AnchorListAdapter;
import com.meldevo.inf.CustomClickListener;
import com.meldevo.inf.StartLiveCallBackListener;
import com.meldevo.model.AnchorModel;
import com.meldevo.model.LineVoicePathModel;
import com.meldevo.service.LiveService;
import com.meldevo.tool.LoadDataScrollController;
import com.meldevo.tool.LoadingDialogHelper;
import com.meldevo.tool.Logd;
import com.meldevo.tool.ToastTool;
import com.meldevo.tool.http.JsonReqHandler;
import com.meldevo.tool.http.LineVoiceApi;
import com.meldevo.tool.http.NetException;
import com.meldevo.util.JsonUtil;
import com.meldevo.util.NetworkUtils;
import com.meldevo.util.ResUtil;
import com.meldevo.widget.CustomDialog;
import com.meldevo.widget.FullyLinearLayoutManager;
import com.meldevo.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionLiveFragment extends BaseLiveFragment implements
        LoadDataScrollController.OnRecycleRefreshListener, CustomClickListener {
    /**
     * Set to mActivity in initView and used for every resource lookup, dialog and request in this
     * class.
     */
    private Context mContext;
    private RecyclerView mRecyclerView;

    /**
     * Shared by reference with mAdapter, which is built on it in initData. It is changed in place
     * (clear, addAll, remove) and each change is followed by notifyDataSetChanged, so replacing
     * the list object would disconnect the adapter.
     */
    private List<AnchorModel> mDatas;
    private AnchorListAdapter mAdapter;

    /**
     * The no-anchor, no-network and load-error panels are switched together with mRecyclerView, so
     * each response ends with at most one of them visible.
     */
    private LinearLayout llNoAnchor;
    private LinearLayout llNoNet;
    private LinearLayout llLoadError;

    /**
     * Receives both the swipe-refresh and the scroll events and calls back refresh() or
     * loadMore(). Both request callbacks clear its load-data status so it can fire again.
     */
    private LoadDataScrollController mController;
    private LinearLayoutManager viewManager;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the delayed refresh and load-more runnables. onDestroy clears its queue.
     */
    private Handler handler = new Handler();
    boolean isLoading;
    private int pageSize;
    /**
     * Zero-based page index sent with pageSize 15. For example, after two load-mores it is 2; if
     * page 2 comes back empty it drops to 1, so the next load-more asks for page 2 again.
     */
    private int pageNum;

    @Override
    protected int getLayoutId() {
        // The layout, like every view id below, is resolved by name at runtime through ResUtil.
        return ResUtil.getLayoutId(mActivity, "frag_mycollection");
    }

    /**
     * Static, so the last listener set is shared by every instance of this fragment. onRemove
     * forwards each uncollect event to it.
     */
    public static CustomClickListener collectClickListener;

    public static void setCollectClickListener(CustomClickListener clickListener) {
        collectClickListener = clickListener;
    }

    /**
     * Static. The back button calls it without a null check, so the setter must run before that
     * button can be tapped.
     */
    public static StartLiveCallBackListener startLiveCallBackListener;

    public static void setStartLiveCallBackListener(StartLiveCallBackListener startLiveCallBackListener) {
        MyCollectionLiveFragment.startLiveCallBackListener = startLiveCallBackListener;
    }

    /**
     * Order matters: init must find the views before initData uses them, and initData must create
     * mController before initListener attaches it. initData also sends the first request.
     */
    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        mContext = mActivity;
        init(view);
        initData(view);

        initClick(view);

        initListener(view);
    }

    /**
     * 初始化View
     *
     * @param view
     */
    private void init(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(ResUtil.getId(
                mContext, "lv_linevoice_anchor"));
        swipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(ResUtil.getId(mContext, "srl_linevoice_anchor"));
        llNoAnchor = (LinearLayout) view.findViewById(ResUtil.getId(mContext,
                "ll_linevoice_noanchor"));
        llLoadError = (LinearLayout) view.findViewById(ResUtil.getId(mContext,
                "ll_linevoice_loaderror"));
        llNoNet = (LinearLayout) view.findViewById(ResUtil.getId(mContext,
                "ll_linevoice_nonet"));
    }

    /**
     * 初始化数据
     */
    private void initData(View view) {
        // This progress dialog is closed by either callback of the first getData request.
        LoadingDialogHelper.startProgressDialog(mContext);
        tvTitle.setText(ResUtil.getStringId(mContext, "mycollection_title"));
        mDatas = new ArrayList<AnchorModel>();
        mAdapter = new AnchorListAdapter(mContext, mDatas);
        viewManager = new FullyLinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(viewManager);
        mRecyclerView.setAdapter(mAdapter);
        mController = new LoadDataScrollController(this);
        llNoAnchor.setVisibility(View.GONE);

        // Page size and first page are fixed here. refresh() later resets pageNum to 0, and
        // loadMore() raises it.
        pageSize = 15;
        pageNum = 0;
        getData();//获取数据
    }

    /**
     * 初始化点击事件
     *
     * @param view
     */
    private void initClick(View view) {
        // Back tells startLiveCallBackListener with a null result, then pops the back stack up to
        // and including the entry named after this class.
        ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLiveCallBackListener.onSuccess(null);
                getFragmentManager().popBackStackImmediate(MyCollectionLiveFragment.class.getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                GCSDK.clickButtonData("clickCollectPageCancel");
            }
        });

        // The tapped row indexes mDatas directly, which matches the adapter because the adapter
        // renders the same list.
        ItemClickSupport clickSupport = ItemClickSupport.addTo(mRecyclerView);
        clickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView,
                                      View itemView, int position) {
                AnchorModel model = mDatas.get(position);
                // A non-null mLineAnchorModel means a line session is active. If its anchor is the
                // user's own, the user is live and must confirm stopping first (type 2). If it is
                // the tapped anchor, the running watch screen is reopened. Any other anchor asks
                // to switch listening (type 1). With no session, the play URL is fetched directly
                // (type 0).
                if (GCSDK.getInstance().mLineAnchorModel != null) {
                    if (GCSDK.getInstance().mLineAnchorModel.getAnchorId()
                            .equalsIgnoreCase(
                                    GCSDK.getInstance().mUser.getAnchorId())) {
                        clickItemlivingTip(model);//告诉用户先去关麦，然后在切换
                        return;
                    }
                    if (GCSDK.getInstance().mLineAnchorModel.getAnchorId()
                            .equalsIgnoreCase(model.getAnchorId())){//如果自己点的自己 跳转到听直播界面而不是不动

                        jumpWatchLineVoice(GCSDK.getInstance().mLineAnchorModel);
                        return;
                    }else {
                        clickItemListeningTip(model);//听连麦
                    }

                } else {
                    GCSDK.getInstance().mLineAnchorModel = null;
                    getAudioPath(model, 0);


                }
                // Only the switch-listening and direct-watch paths reach this tracking call; the
                // two earlier branches return first.
                GCSDK.clickButtonData("clickCollectPageAnchorItem");
            }
        });
    }

    /**
     * The dialog cannot be dismissed by outside touch. Cancel does nothing, and confirm fetches
     * the URL with type 2, so the user's own live is closed before the jump.
     */
    private void clickItemlivingTip(AnchorModel model) {
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext,
                "dialog_exchange_whenlive_layout"), null));//dialog 视频连麦当前为直播状态，是否退出
        dialog.setCancel(false);
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {//点击进入
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getAudioPath(model, 2);
            }
        });
        dialog.create().show();
    }

    /**
     * 用户正在听连麦等待弹窗
     */
    private void clickItemListeningTip(AnchorModel model) {
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext,
                "dialog_oneline_layout"), null));//这个是弹框点击正在连麦的弹框
        dialog.setCancel(false);
        dialog.setTitle(ResUtil.getStringId(mContext,
                "dialog_click_item_when_listen_title"));
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {//点击取消
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {//点击确定
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Type 1 leaves the current voice group and stops watching before opening the new
                // anchor.
                getAudioPath(model, 1);
            }
        });
        dialog.create().show();
    }

    /**
     * 跳转到观看连麦主播的界面
     *
     * @param model
     */
    private void jumpWatchLineVoice(AnchorModel model) {//跳转到观看连麦
        // An existing WatchLineVoiceFragment found by tag is reused unless none exists or no line
        // anchor is set. A new one gets the model under the "model" argument. This fragment is
        // hidden and the watch screen is added to the back stack, so going back shows this list
        // again.
        GCSDK.getInstance().mFragment = this;
        FragmentTransaction ts = mActivity.getFragmentManager().beginTransaction();
        Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(
                WatchLineVoiceFragment.class.getName());
        Logd.i("fragment == null??" + (fragment == null) + "_" + mActivity);
        if (fragment == null || GCSDK.getInstance().mLineAnchorModel == null) {
            fragment = new WatchLineVoiceFragment();
            ts.add(ResUtil.getId(mActivity, "fl_view"), fragment,
                    WatchLineVoiceFragment.class.getName());
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", model);
            fragment.setArguments(bundle);
        }
        ts.hide(this);
        ts.show(fragment).addToBackStack(
                WatchLineVoiceFragment.class.getName());
        ts.commit();

        // Registered so that uncollecting on the watch screen reaches onRemove here.
        WatchLineVoiceFragment.setCollectClickListener(this);//设置收藏点击监听
    }


    /**
     * mController serves as both the swipe-refresh listener and the RecyclerView scroll listener.
     */
    private void initListener(View view) {
        swipeRefreshLayout.setColorSchemeResources(
                ResUtil.getColorId(mContext, "item_anchor_info"));
        swipeRefreshLayout.setOnRefreshListener(mController);
        mRecyclerView.addOnScrollListener(mController);
    }


    /**
     * Requests page pageNum of size pageSize. Page 0 results replace the list, later pages are
     * appended, and an empty later page shows a toast and steps pageNum back.
     */
    private void getData() {
        LineVoiceApi.getCollectList(mContext, GCSDK.getInstance().gameKey,
                GCSDK.getInstance().anchorId, pageNum, pageSize,
                new JsonReqHandler(mContext) {
                    @Override
                    public void ReqYes(String content) {
                        swipeRefreshLayout.setRefreshing(false);
                        mController.setLoadDataStatus(false);
                        llNoAnchor.setVisibility(View.GONE);
                        llLoadError.setVisibility(View.GONE);
                        llNoNet.setVisibility(View.GONE);
                        LoadingDialogHelper.stopProgressDialog();
                        String jsonStr = NetworkUtils.getReturnData(mContext, content);
                        isLoading = false;
                        if (jsonStr != null && !jsonStr.isEmpty()) {
                            List<AnchorModel> anchorlists = JsonUtil.StringToList(jsonStr, AnchorModel.class);
                            // For example, with pageNum 0 and an empty list, the no-anchor panel
                            // is shown and the list hidden. With pageNum 3 and an empty list, a
                            // toast is shown and pageNum becomes 2.
                            if (anchorlists.size() == 0){//如果没数据
                                if (pageNum == 0) {//第一页没数据
                                    mAdapter.notifyDataSetChanged();
                                    llNoAnchor.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                    llLoadError.setVisibility(View.GONE);
                                    llNoNet.setVisibility(View.GONE);
                                }else {
                                    ToastTool.showShortToast(mContext,
                                            ResUtil.getStringId(mContext, "tip_nomore_data"));
                                    pageNum--;
                                }
                            }else {//如果有数据
                                // Clearing only on page 0 lets a refresh replace stale rows while
                                // a load-more keeps them.
                                if (pageNum == 0) {
                                    mDatas.clear();
                                }
                                llNoAnchor.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                llLoadError.setVisibility(View.GONE);
                                llNoNet.setVisibility(View.GONE);

                                mDatas.addAll(anchorlists);
                                mAdapter.notifyDataSetChanged();
                            }
                        } else if (pageNum > 0) {
                            // A load-more with no data body asks for the same page next time.
                            pageNum--;
                        }
                    }

                    @Override
                    public void ReqNo(NetException slException, int errorCode) {
                        slException.printStackTrace();
                        LoadingDialogHelper.stopProgressDialog();
                        mController.setLoadDataStatus(false);
                        isLoading = false;
                        // A failed load-more steps the page back and keeps the list on screen.
                        if (pageNum > 0) {
                            pageNum--;
                            return;
                        }
                        // A failed first page hides the list. Error code 1 shows the no-network
                        // panel, and any other code shows the load-error panel.
                        mRecyclerView.setVisibility(View.GONE);
                        llNoAnchor.setVisibility(View.GONE);
                        if (errorCode == 1) {
                            llLoadError.setVisibility(View.GONE);
                            llNoNet.setVisibility(View.VISIBLE);
                        } else {
                            llLoadError.setVisibility(View.VISIBLE);
                            llNoNet.setVisibility(View.GONE);
                        }
                    }
                });
        // Runs right after getCollectList returns, separately from the callbacks, which also clear
        // the spinner.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Leaves the voice group whose numeric id is sent as a string. Success and failure are only
     * logged.
     */
    private void ExitGroup(int id) {
        Logd.i("准备退出讨论组" + id);

        LYIMGroupManager.getInstance().quitGroup(id + "", GroupType.VOICE,

                new LYIMCallback() {

                    @Override
                    public void onSuccess(Object msg) {
                        Logd.i("退出讨论组成功");
                    }

                    @Override
                    public void onFail(Object msg) {
                        Logd.i("退出讨论组失败" + msg.toString());
                    }
                });
    }

    /**
     * 获取播放地址
     * type: 0 直接观看，1 先退出当前收听，2 先关闭当前直播
     */
    private void getAudioPath(AnchorModel model, int type) {
        // The progress dialog is closed in both callbacks. Nothing else happens unless the
        // returned data is non-empty.
        LoadingDialogHelper.startProgressDialog(mContext);
        LineVoiceApi.getWatchLineVoicePath(mContext, model.getAnchorId(),
                GCSDK.getInstance().gameKey,
                LYIMConstant.server,
                model.getId(), new JsonReqHandler(mContext) {
                    @Override
                    public void ReqYes(String content) {
                        LoadingDialogHelper.stopProgressDialog();
                        String jsonStr = NetworkUtils.getReturnData(mContext, content);

                        if (jsonStr != null && !jsonStr.isEmpty()) {

                            // Type 1 reads mLineAnchorModel, so it must still be set when this
                            // response arrives. After clearing it and stopping the watch service,
                            // the flow goes on like type 0.
                            if (type == 1) {
                                ExitGroup(GCSDK.getInstance().mLineAnchorModel.getImGroupId());
                                GCSDK.getInstance().mLineAnchorModel = null;
                                LiveService.actionStopWatching(mActivity);
                            }

                            // Type 2 hands off to FinishLineVoice, which jumps only after the
                            // server confirms closing the live, so this path returns here.
                            if (type == 2) {
                                LineVoicePathModel voicePathModel = JsonUtil.StringToObj(jsonStr, LineVoicePathModel.class);
                                model.setStreamUrl(voicePathModel.getRtmpPlayURL());
                                FinishLineVoice(model);

                                return;
                            }

                            // Types 0 and 1 copy the RTMP play URL into the model before the jump.
                            LineVoicePathModel voicePathModel = JsonUtil.StringToObj(jsonStr, LineVoicePathModel.class);
                            model.setStreamUrl(voicePathModel.getRtmpPlayURL());

                            JumpWatchNewLineVoice(model);
                        }

                    }

                    @Override
                    public void ReqNo(NetException slException, int errorCode) {
                        slException.printStackTrace();
                        LoadingDialogHelper.stopProgressDialog();
                    }
                });
    }

    /**
     * 结束当前连麦
     */
    private void FinishLineVoice(AnchorModel model) {
        // On confirmed success, the live stream is stopped and both global line models are cleared
        // before the new anchor's screen opens. A failed request is only logged.
        LineVoiceApi.closeLineVoice(mContext, GCSDK.getInstance().anchorId,
                GCSDK.getInstance().gameKey,
                new JsonReqHandler(mContext) {
                    @Override
                    public void ReqYes(String content) {
                        // If the server does not report success, the own live goes on, nothing is
                        // cleared and no jump happens.
                        if (!NetworkUtils.isReturnSuc(mContext, content)) {
                            return;
                        }
                        //关闭直播
                        LiveService.actionStopStreaming(mActivity);
                        GCSDK.getInstance().mLineAnchorModel = null;
                        GCSDK.getInstance().mLineRoomModel = null;
                        JumpWatchNewLineVoice(model);
                    }

                    @Override
                    public void ReqNo(NetException slException, int errorCode) {
                        slException.printStackTrace();
                    }
                });
    }

    /**
     * 跳转到观看连麦主播的界面
     *
     * @param model
     */
    private void JumpWatchNewLineVoice(AnchorModel model) {
        // Unlike jumpWatchLineVoice, this method always reuses an existing watch fragment. It sets
        // isExchangeData and the global line anchor to the new model, then calls its onResume
        // directly. A new fragment instead receives the model through its arguments.
        GCSDK.getInstance().mFragment = this;
        FragmentTransaction ts = mActivity.getFragmentManager().beginTransaction();
        Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(
                WatchLineVoiceFragment.class.getName());
        Logd.i("fragment == null??" + (fragment == null) + "_" + mActivity);
        if (fragment != null) {
            WatchLineVoiceFragment.isExchangeData=true;
            GCSDK.getInstance().mLineAnchorModel = model;
            fragment.onResume();
            }else {
            fragment = new WatchLineVoiceFragment();
            ts.add(ResUtil.getId(mActivity, "fl_view"), fragment,
                    WatchLineVoiceFragment.class.getName());
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", model);
            fragment.setArguments(bundle);
        }
        // Hiding this fragment and adding the watch screen to the back stack under its class name
        // lets back navigation return to this list.
        ts.hide(this);
        ts.show(fragment).addToBackStack(
                WatchLineVoiceFragment.class.getName());
        ts.commit();

        WatchLineVoiceFragment.setCollectClickListener(this);//设置收藏点击监听
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A refresh or load-more still waiting for its delay is not run for a closed screen.
        handler.removeCallbacksAndMessages(null);
    }

    /***********************刷新加载************************/
    @Override
    public void refresh() {
        // Shows the spinner at once, then after a 1000 ms delay resets pageNum to 0, so the
        // response replaces the whole list.
        swipeRefreshLayout.setRefreshing(true);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                pageNum = 0;
                LoadingDialogHelper.startProgressDialog(mContext);
                Logd.i("getData3");
                getData();


            }
        }, 1000);
    }

    @Override
    public void loadMore() {
        // pageNum is raised inside the delayed runnable, so it changes only when the request is
        // sent. For example, from 0 it becomes 1 and asks for the second page.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logd.i("getData2");
                LoadingDialogHelper.startProgressDialog(mContext);
                pageNum++;
                getData();
                isLoading = false;

            }
        }, 1000);
    }

    /**
     * 收藏回调
     *
     * @param object
     */
    @Override
    public void onAdd(Object object) {
    }

    /**
     * 取消收藏回调
     *
     * @param object
     */
    @Override
    public void onRemove(Object object) {
        // The whole list is scanned by case-insensitive anchor id, and the last match wins. For
        // ids [a, b, c] with b removed, removePosition is 1. At most one row is removed.
        Logd.i("收到取消收藏的回调了！！！！！");
        AnchorModel removeObject = (AnchorModel) object;
        int removePosition = -1;
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i).getAnchorId().equalsIgnoreCase(removeObject.getAnchorId())) {
                removePosition = i;
            }
        }
        Logd.i("removePosition=" + removePosition);
        if (removePosition != -1) {
            mDatas.remove(removePosition);
            mAdapter.notifyDataSetChanged();
        }
        // Forwarded even when no row matched, so the outer listener still hears about every
        // uncollect.
        collectClickListener.onRemove(removeObject);

    }

    @Override
    public void onRefresh(Object object) {
    }


    @Override
    public void onResume() {
        super.onResume();
    }


}
