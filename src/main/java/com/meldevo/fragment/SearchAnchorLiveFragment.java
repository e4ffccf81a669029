/*
 * Search screen. The entered name is sent to the server and the returned anchors are shown;
 * clicking one opens its room in WatchLineVoiceFragment. A click checks the shared room state
 * first. If the user is live or listening to another room, a confirmation dialog appears, then the
 * stream path is fetched. A type tells which room to end before the jump. This fragment becomes
 * the watch screen's listener and passes favourite and refresh events on to collectClickListener.
 */
package com.meldevo.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GCSDK;
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.mamager.LYIMGroupManager;
import com.ilongyuan.mqttv3.msg.global.GroupType;
import com.meldevo.activity.WatchLineVoiceFragment;
import com.meldevo.adapter.AnchorListAdapter;
import com.meldevo.inf.CustomClickListener;
import com.meldevo.model.AnchorModel;
import com.meldevo.model.LineVoicePathModel;
import com.meldevo.service.LiveService;
import com.meldevo.tool.LoadingDialogHelper;
import com.meldevo.tool.Logd;
import com.meldevo.tool.ToastTool;
import com.meldevo.tool.http.JsonReqHandler;
import com.meldevo.tool.http.LineVoiceApi;
import com.meldevo.tool.http.NetException;
import com.meldevo.util.JsonUtil;
import com.meldevo.util.NetworkUtils;
import com.meldevo.util.ResUtil;
import com.meldevo.util.Utils;
import com.meldevo.widget.CustomDialog;
import com.meldevo.widget.FullyLinearLayoutManager;
import com.meldevo.widget.ItemClickSupport;
import com.meldevo.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索主播界面：按主播名搜索直播间，点击条目进入直播间（流程与 MyCollectionLiveFragment 相同）。
 * Opened by the hall's search button and put on the back stack under this class name.
 */
public class SearchAnchorLiveFragment extends BaseLiveFragment implements CustomClickListener {
    private Context mContext;
    private EditText etName;
    private TextView tvSearch;
    private RecyclerView mRecyclerView;
    private LinearLayout llEmpty;

    /**
     * The adapter holds this same list, so results are cleared and refilled in place rather than
     * replaced.
     */
    private List<AnchorModel> mDatas;
    private AnchorListAdapter mAdapter;

    /**
     * Static so the hall can set it before this screen exists; favourite changes and refreshes
     * from the watch screen opened here are passed on to it (nothing is passed while it is null).
     */
    public static CustomClickListener collectClickListener;

    public static void setCollectClickListener(CustomClickListener clickListener) {
        collectClickListener = clickListener;
    }

    @Override
    protected int getLayoutId() {
        return ResUtil.getLayoutId(mActivity, "frag_search_anchor");
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // The host Activity serves as the context for every lookup and request on this screen.
        mContext = mActivity;
        init(view);
        initData();
        initClick();
    }

    private void init(View view) {
        etName = (EditText) view.findViewById(ResUtil.getId(mContext, "et_search_anchor_name"));
        tvSearch = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_search_anchor_btn"));
        mRecyclerView = (RecyclerView) view.findViewById(ResUtil.getId(mContext, "rv_search_anchor"));
        llEmpty = (LinearLayout) view.findViewById(ResUtil.getId(mContext, "ll_search_anchor_empty"));
    }

    private void initData() {
        // tvTitle and ivBack come from the base fragment's layout.
        tvTitle.setText(ResUtil.getStringId(mContext, "search_anchor_title"));
        mDatas = new ArrayList<AnchorModel>();
        mAdapter = new AnchorListAdapter(mContext, mDatas);
        mRecyclerView.setLayoutManager(new FullyLinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(16));
        // The empty view stays hidden until a search returns no anchors.
        llEmpty.setVisibility(View.GONE);
    }

    private void initClick() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed before leaving, so it does not stay open over the hall.
                hideInput();
                // 返回大厅时刷新大厅底部状态
                if (collectClickListener != null) {
                    collectClickListener.onRefresh(null);
                }
                // Pops back to and including this screen's entry, returning to the screen it was
                // opened from.
                getFragmentManager().popBackStackImmediate(SearchAnchorLiveFragment.class.getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                GCSDK.clickButtonData("clickSearchPageCancel");
            }
        });

        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // 键盘上的搜索键
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event can be null for keyboard actions, so it is checked before reading the
                // key. An Enter key counts only on ACTION_DOWN, so its key-up does not search a
                // second time.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search();
                    // Returning true consumes the action, so the keyboard's default handling does
                    // not run as well.
                    return true;
                }
                return false;
            }
        });

        ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, View itemView, int position) {
                // Same four cases as the favourites list: live myself -> confirm stopping (type 2);
                // the room already on the line -> reopen it; another room while listening ->
                // confirm leaving (type 1); nothing on the line -> open directly (type 0).
                AnchorModel model = mDatas.get(position);
                AnchorModel lineModel = GCSDK.getInstance().mLineAnchorModel;
                if (lineModel != null) {
                    // Ids are compared ignoring case. A room on the line with the user's own id
                    // means the user is live.
                    if (lineModel.getAnchorId().equalsIgnoreCase(GCSDK.getInstance().mUser.getAnchorId())) {
                        showSwitchTip(model, "dialog_exchange_whenlive_layout", 0, 2);
                    } else if (lineModel.getAnchorId().equalsIgnoreCase(model.getAnchorId())) {
                        jumpWatchLineVoice(lineModel, false);
                    } else {
                        showSwitchTip(model, "dialog_oneline_layout",
                                ResUtil.getStringId(mContext, "dialog_click_item_when_listen_title"), 1);
                    }
                } else {
                    // Nothing is on the line, so the stream is fetched and opened at once (type
                    // 0).
                    getAudioPath(model, 0);
                }
                GCSDK.clickButtonData("clickSearchPageAnchorItem");
            }
        });
    }

    /**
     * 按输入的主播名搜索；空名字只提示
     */
    private void search() {
        hideInput();
        String anchorName = etName.getText().toString().trim();
        // The text is trimmed first, so a name of only spaces is treated as empty.
        if (anchorName.isEmpty()) {
            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "search_anchor_empty_name"));
            return;
        }
        // Without a network the request is not sent.
        if (!Utils.isNetWorkToast(mContext)) {
            return;
        }
        GCSDK.clickButtonData("clickSearchBtn");
        // The progress dialog is stopped in both the success and the failure handler.
        LoadingDialogHelper.startProgressDialog(mContext);
        LineVoiceApi.searchLiveRoom(mContext, GCSDK.getInstance().gameKey, anchorName, new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                LoadingDialogHelper.stopProgressDialog();
                String jsonStr = NetworkUtils.getReturnData(mContext, content);
                Logd.i("searchLiveRoom jsonStr=" + jsonStr);
                // A reply with an error code keeps the previous result (the error is toasted)
                if (jsonStr == null) {
                    return;
                }
                // An empty data string means no matches, so the list is cleared and the empty view
                // shown.
                List<AnchorModel> anchorlists = jsonStr.isEmpty() ? null : JsonUtil.StringToList(jsonStr, AnchorModel.class);
                mDatas.clear();
                if (anchorlists != null) {
                    mDatas.addAll(anchorlists);
                }
                mAdapter.notifyDataSetChanged();
                // Either the list or the empty view is shown, never both.
                boolean isEmpty = mDatas.isEmpty();
                llEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                mRecyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                slException.printStackTrace();
                LoadingDialogHelper.stopProgressDialog();
            }
        });
    }

    /**
     * Confirmation before switching rooms; the positive button fetches the stream with the given
     * type (1 leave the room being listened to, 2 stop my own live first).
     */
    private void showSwitchTip(final AnchorModel model, String layoutName, int titleId, final int type) {
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext, layoutName), null));
        dialog.setCancel(false);
        // Type 2 passes 0 as its title, so its dialog keeps the layout's own text.
        if (titleId != 0) {
            dialog.setTitle(titleId);
        }
        // The negative button takes no action here.
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getAudioPath(model, type);
            }
        });
        dialog.create().show();
    }

    /**
     * 获取播放地址
     * type: 0 直接观看，1 先退出当前收听，2 先关闭当前直播
     */
    private void getAudioPath(final AnchorModel model, final int type) {
        LoadingDialogHelper.startProgressDialog(mContext);
        LineVoiceApi.getWatchLineVoicePath(mContext, model.getAnchorId(), GCSDK.getInstance().gameKey,
                LYIMConstant.server, model.getId(), new JsonReqHandler(mContext) {
                    @Override
                    public void ReqYes(String content) {
                        LoadingDialogHelper.stopProgressDialog();
                        String jsonStr = NetworkUtils.getReturnData(mContext, content);
                        // A null or empty reply stops here; the progress dialog has already been
                        // closed.
                        if (jsonStr == null || jsonStr.isEmpty()) {
                            return;
                        }
                        LineVoicePathModel voicePathModel = JsonUtil.StringToObj(jsonStr, LineVoicePathModel.class);
                        // The play URL is stored on the clicked model, which is then passed to the
                        // watch screen.
                        model.setStreamUrl(voicePathModel.getRtmpPlayURL());
                        if (type == 1) {
                            // 退出当前收听
                            ExitGroup(GCSDK.getInstance().mLineAnchorModel.getImGroupId());
                            GCSDK.getInstance().mLineAnchorModel = null;
                            LiveService.actionStopWatching(mActivity);
                        } else if (type == 2) {
                            // 关闭直播，服务器确认后再进入新房间
                            FinishLineVoice(model);
                            // For type 2 the jump waits until the server confirms the live has
                            // ended.
                            return;
                        }
                        jumpWatchLineVoice(model, true);
                    }

                    @Override
                    public void ReqNo(NetException slException, int errorCode) {
                        slException.printStackTrace();
                        LoadingDialogHelper.stopProgressDialog();
                    }
                });
    }

    /**
     * 结束当前连麦，成功后进入新主播的房间
     */
    private void FinishLineVoice(final AnchorModel model) {
        // The close request uses the user's own anchorId. A reply that is not a success leaves the
        // live running and opens nothing.
        LineVoiceApi.closeLineVoice(mContext, GCSDK.getInstance().anchorId, GCSDK.getInstance().gameKey,
                new JsonReqHandler(mContext) {
                    @Override
                    public void ReqYes(String content) {
                        if (!NetworkUtils.isReturnSuc(mContext, content)) {
                            return;
                        }
                        // Streaming is stopped and both room fields are cleared before the new
                        // room opens, so the watch screen starts from no room on the line.
                        LiveService.actionStopStreaming(mActivity);
                        GCSDK.getInstance().mLineAnchorModel = null;
                        GCSDK.getInstance().mLineRoomModel = null;
                        jumpWatchLineVoice(model, true);
                    }

                    @Override
                    public void ReqNo(NetException slException, int errorCode) {
                        slException.printStackTrace();
                    }
                });
    }

    /**
     * 跳转到观看界面。isNew: a new room (an existing watch fragment is switched to it, as in
     * MyCollectionLiveFragment.JumpWatchNewLineVoice); otherwise the room already on the line is
     * shown again.
     */
    private void jumpWatchLineVoice(AnchorModel model, boolean isNew) {
        // The watch screen goes back to this fragment when it returns.
        GCSDK.getInstance().mFragment = this;
        FragmentTransaction ts = mActivity.getFragmentManager().beginTransaction();
        Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(WatchLineVoiceFragment.class.getName());
        Logd.i("fragment == null??" + (fragment == null) + "_" + mActivity);
        // A watch fragment that already exists is switched to the new room. isExchangeData is set,
        // the model is replaced and onResume is called by hand to reload it.
        if (isNew && fragment != null) {
            WatchLineVoiceFragment.isExchangeData = true;
            GCSDK.getInstance().mLineAnchorModel = model;
            fragment.onResume();
        } else if (fragment == null || GCSDK.getInstance().mLineAnchorModel == null) {
            fragment = new WatchLineVoiceFragment();
            ts.add(ResUtil.getId(mActivity, "fl_view"), fragment, WatchLineVoiceFragment.class.getName());
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", model);
            fragment.setArguments(bundle);
        }
        // This screen is hidden, not removed, so the back stack entry named after the watch
        // fragment returns to it.
        ts.hide(this);
        ts.show(fragment).addToBackStack(WatchLineVoiceFragment.class.getName());
        ts.commit();
        // Makes this fragment the watch screen's listener, so its favourite and refresh events
        // come here to be passed on.
        WatchLineVoiceFragment.setCollectClickListener(this);
    }

    private void ExitGroup(int id) {
        Logd.i("准备退出讨论组" + id);
        // The numeric group id is sent as its decimal text; the result is only logged.
        LYIMGroupManager.getInstance().quitGroup(id + "", GroupType.VOICE, new LYIMCallback() {
            @Override
            public void onSuccess(Object msg) {
                Logd.i("退出讨论组成功");
            }

            @Override
            public void onFail(Object msg) {
                Logd.i("退出讨论组失败" + msg);
            }
        });
    }

    private void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when an input method is available and active.
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(etName.getApplicationWindowToken(), 0);
        }
    }

    /**
     * 收藏变化来自观看界面，转给大厅
     */
    @Override
    public void onAdd(Object object) {
        if (collectClickListener != null) {
            collectClickListener.onAdd(object);
        }
    }

    @Override
    public void onRemove(Object object) {
        if (collectClickListener != null) {
            collectClickListener.onRemove(object);
        }
    }

    @Override
    public void onRefresh(Object object) {
        if (collectClickListener != null) {
            collectClickListener.onRefresh(object);
        }
    }
}
