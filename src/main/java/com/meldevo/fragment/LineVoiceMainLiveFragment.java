/*
 * Shows the hall of live voice anchors: a paged, language-filtered vertical list, a horizontal row
 * of the user's collected anchors, and a bottom bar that either starts the create flow or returns
 * to the room the user is in. Startup runs initApiData, whose success loads the language list and
 * calls getData, whose success calls getCollectList, and that last reply is what closes the
 * loading dialog and ends the refresh state. The shared GCSDK.getInstance().mLineAnchorModel tells
 * whether the user is hosting their own room, watching someone else, or neither, and item clicks,
 * the create button and refreshBottomBtn all branch on it. Other screens are opened by adding or
 * showing a tagged fragment in the "fl_view" container, hiding MainFragment.instance and pushing
 * the transaction on the back stack, and those screens call back into the listener methods
 * implemented here.
 */
package com.meldevo.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GCSDK;
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.mamager.LYIMGroupManager;
import com.ilongyuan.mqttv3.msg.global.GroupType;
import com.meldevo.InitData;
import com.meldevo.activity.CreateLineVoiceFragment;
import com.meldevo.activity.MyLineVoiceFragment;
import com.meldevo.activity.WatchLineVoiceFragment;
import com.meldevo.adapter.AnchorListAdapter;
import com.meldevo.adapter.CollectAuchorAdapter;
import com.meldevo.inf.CustomClickListener;
import com.meldevo.inf.StartLiveCallBackListener;
import com.meldevo.model.AnchorModel;
import com.meldevo.model.LanguageModel;
import com.meldevo.model.LanguageType;
import com.meldevo.model.LineVoicePathModel;
import com.meldevo.service.LiveService;
import com.meldevo.tool.LoadDataScrollController;
import com.meldevo.tool.LoadingDialogHelper;
import com.meldevo.tool.Logd;
import com.meldevo.tool.ToastTool;
import com.meldevo.tool.http.JsonReqHandler;
import com.meldevo.tool.http.LineVoiceApi;
import com.meldevo.tool.http.NetException;
import com.meldevo.util.GlideUtils;
import com.meldevo.util.JsonUtil;
import com.meldevo.util.NetworkUtils;
import com.meldevo.util.ResUtil;
import com.meldevo.widget.BottomDialog;
import com.meldevo.widget.CannotLineVoiceDialog;
import com.meldevo.widget.CustomDialog;
import com.meldevo.widget.FullyLinearLayoutManager;
import com.meldevo.widget.HorizontalListView;
import com.meldevo.widget.ItemClickSupport;
import com.meldevo.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Description : LineVoiceMainLiveFragment 界面文件
 * 注意
 * 1.这个界面注意刷新的逻辑问题，各种状态想得越全面越好
 */
public class LineVoiceMainLiveFragment extends BaseLiveFragment implements LoadDataScrollController.OnRecycleRefreshListener, CustomClickListener, StartLiveCallBackListener {
    //收藏
    private List<AnchorModel> collectLists;
    /**
     * Wraps collectLists itself, so getCollectList, onAdd and onRemove change that same list in
     * place and then notify this adapter; assigning a new list to collectLists would leave the row
     * drawing the old one.
     */
    private CollectAuchorAdapter collectAdapter;
    //正在排队的主播
    private List<AnchorModel> mDatas;
    //语种选择item
    private List<LanguageModel> languageList;
    //顶部收藏部分,允许用户横向划动查看
    private HorizontalListView mListview;
    //底部创建语音直播的按钮
    private RelativeLayout rlCreateLineVoice;
    //我的收藏button
    private LinearLayout llMyCollection;
    //搜索按钮
    private LinearLayout llSearch;
    //没有主播的时候的提示
    private LinearLayout llNoAnchor;
    /**
     * Shown in place of the anchor list when the first page or initApiData fails with any error
     * code other than 1; llNoNet is the view used for code 1.
     */
    private LinearLayout llLoadError;
    //没有网络的提示
    private LinearLayout llNoNet;
    //展示主播列表
    private RecyclerView mRecyclerView;
    //展示用户收藏的主播
    private LinearLayout rlCollectLayout;
    //用户正在观看的主播
    private ImageView ivWatchingAnchorAvatar;
    //用户正在直播的主播
    private TextView tvWathcingAnchorInfo;
    //语种选择器
    private LinearLayout llSelectLanguage;
    /**
     * Shows languageStr, which has no value until the user picks an item from the bottom dialog;
     * initLanguage writes the all-languages label here after each successful init.
     */
    private TextView tvLanguage;
    //因为没有主播子界面上的再次请求主播列表的button
    private LinearLayout btnRefresh1;
    /**
     * Like btnRefresh1 and btnRefresh3, this only calls refreshAll, so all three retry the same
     * way whichever empty or error view holds them.
     */
    private LinearLayout btnRefresh2;
    private LinearLayout btnRefresh3;
    //底部悬浮球部分
    private FrameLayout flLivingImg;
    /**
     * Loaded by refreshBottomBtn with the avatar of the anchor in mLineAnchorModel, whether that
     * is the user's own room or a watched one.
     */
    private ImageView ivLivingImg;
    /**
     * Made visible only while mLineAnchorModel has type 1; with no active room refreshBottomBtn
     * leaves it as it was.
     */
    private ImageView ivVipLogo;
    //Adapter
    private AnchorListAdapter mAdapter;
    //刷新的加载更多的控制器
    private LoadDataScrollController mController;
    //主播列表的布局控制
    private LinearLayoutManager viewManager;
    //整体的下拉刷新的控制器
    private SwipeRefreshLayout swipeRefreshLayout;

    //当前选中的语种
    private String languageCode;
    private String languageStr;

    //listeningCreate控制条
    private CustomDialog createListeningTipDialog;
    //用于延迟执行刷新和加载更多
    private Handler handler = new Handler();
    //这个限制的是加载更多和刷新的东西
    boolean isLoading;
    /**
     * Page size sent with every list request; a reply shorter than this is taken as the last page,
     * which is the only case where the user's own room may be appended.
     */
    private int pageSize;
    /**
     * Zero-based page index. Page 0 replaces mDatas and higher pages append; loadMore raises it
     * and an empty, bodiless or failed later page lowers it again. Example: loadMore moves 2 to 3,
     * page 3 comes back empty, pageNum returns to 2, and the next loadMore asks for 3 again.
     */
    private int pageNum;
    /**
     * Set first in initView; every resource lookup, dialog and request in this class uses it.
     */
    private Context mContext;

    /**
     * Order matters: mContext must be set before any lookup, init must find the views before
     * initData attaches adapters to them, and initListener must come after initData because it
     * registers mController, which initData creates. handlerEnterType can run before the views
     * exist because clickBackLive only reads GCSDK state and uses the fragment manager.
     */
    @Override
    protected void initView(View view, Bundle savedInstanceState) {

        //获取context的代码统一在这个地方
        mContext = mActivity;
        handlerEnterType();
        init(view);
        initData(view);
        initClick(view);
        initListener(view);
    }

    @Override
    protected int getLayoutId() {
        // The layout is found by its resource name at run time through ResUtil rather than by a
        // generated id.
        return ResUtil.getLayoutId(mActivity,"frag_linevoice");
    }

    /**
     * 根据进入方式处理，enterType为1时直接回到正在进行的直播间
     */
    private void handlerEnterType(){
        // A missing bundle or an enterType other than 1 (the default is 0) just builds the hall;
        // with 1, clickBackLive opens the current room, and it does nothing when no room is
        // active.
        Bundle bundle = getArguments();
        if(bundle != null){
            int enterType = bundle.getInt("enterType",0);
            if(enterType == 1){
                clickBackLive();
            }
        }
    }

    /**
     * 所有的findview放在一起
     * @param view
     */
    private void init (View view){
        // Every view is looked up by resource name through ResUtil with mContext, which is why
        // mContext has to be set before this method runs.
        mListview = (HorizontalListView) view.findViewById(ResUtil.getId(mContext,"lv_linevoice_collect_anchor"));
        mRecyclerView =(RecyclerView) view.findViewById(ResUtil.getId(mContext,"lv_linevoice_anchor"));
        rlCreateLineVoice = (RelativeLayout) view.findViewById(ResUtil.getId(mContext,"rl_linevoice_footer_startLinevoice"));
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(ResUtil.getId(mContext,"srl_linevoice_anchor"));
        llMyCollection = (LinearLayout)view.findViewById(ResUtil.getId(mContext,"ll_main_collect_btn"));
        llNoAnchor =(LinearLayout) view.findViewById(ResUtil.getId(mContext,"ll_linevoice_noanchor"));
        llLoadError = (LinearLayout)view.findViewById(ResUtil.getId(mContext,"ll_linevoice_loaderror"));
        llNoNet =(LinearLayout) view.findViewById(ResUtil.getId(mContext,"ll_linevoice_nonet"));
        rlCollectLayout = (LinearLayout)view.findViewById(ResUtil.getId(mContext,"rl_linevoice_head"));
        ivWatchingAnchorAvatar = (ImageView)view.findViewById(ResUtil.getId(mContext,"iv_linevoice_footer_avatar"));
        tvWathcingAnchorInfo = (TextView)view.findViewById(ResUtil.getId(mContext,"tv_linevoice_footer_info"));
        llSelectLanguage =(LinearLayout) view.findViewById(ResUtil.getId(mContext,"ll_linevoice_select_language"));
        tvLanguage = (TextView)view.findViewById(ResUtil.getId(mContext,"tv_linevoice_language"));
        btnRefresh1 =(LinearLayout) view.findViewById(ResUtil.getId(mContext,"view_no_anchor_btn1"));
        btnRefresh2 =(LinearLayout) view.findViewById(ResUtil.getId(mContext,"view_no_anchor_btn2"));
        btnRefresh3 =(LinearLayout) view.findViewById(ResUtil.getId(mContext,"view_no_anchor_btn3"));
        llSearch = (LinearLayout)view.findViewById(ResUtil.getId(mContext,"ll_search_btn"));
        flLivingImg = (FrameLayout)view.findViewById(ResUtil.getId(mContext,"fl_living"));
        ivLivingImg =(ImageView) view.findViewById(ResUtil.getId(mContext,"iv_living_status"));
        ivVipLogo = (ImageView)view.findViewById(ResUtil.getId(mContext,"iv_living_vip"));

    }

    /**
     * 在这个地方把固有数据全部初始化完成
     * @param view
     */
    private void initData(View view){
        //Loading控制框
        LoadingDialogHelper.startProgressDialog(mContext);
        //初始化收藏部分
        collectLists = new ArrayList<>();
        // The loading dialog opened just above stays up until getCollectList answers or
        // initApiData fails or returns no data, since getData's success path does not close it
        // itself.
        collectAdapter = new CollectAuchorAdapter(mContext,collectLists);
        mListview.setAdapter(collectAdapter);

        // Stays empty until initLanguage fills it; refreshAll checks its size to decide whether
        // the init data must be fetched again.
        languageList = new ArrayList<>();
        mDatas = new ArrayList<>();
        // The adapter holds mDatas itself, so getData changes that list in place and then calls
        // notifyDataSetChanged.
        mAdapter = new AnchorListAdapter(mContext,mDatas);
        viewManager = new FullyLinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(viewManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(16));
        // The controller gets this fragment as its listener and is attached in initListener both
        // as the swipe listener and as the RecyclerView scroll listener; it calls back into
        // refresh and loadMore.
        mController = new LoadDataScrollController(this);

        //初始化几个控件
        llNoAnchor.setVisibility(View.GONE);
        // languageStr has no value yet at this point; initLanguage replaces this text once the
        // language data arrives.
        tvLanguage.setText(languageStr);
        //初步数据给定
        pageSize = 15;
        // The first request asks for page 0, so getData fills the list rather than appending to
        // it.
        pageNum = 0;
        Logd.i("getData1");
        // The anchor list is only requested from inside initApiData's success, so nothing is
        // listed until the init data has been fetched.
        initApiData();
    }

    private void initLanguage(){
        // The list is built again from scratch, so a second successful init call adds no copies.
        languageList.clear();
        // Copies the list just built in InitData by initApiData.
        languageList.addAll(InitData.getInstance().getLanguageLists());
        // A leading item with an empty key stands for all languages; choosing it sends an empty
        // languageCode, which getData treats like null when deciding whether to add the user's own
        // room.
        languageList.add(0,new LanguageModel("",getResources().getString(ResUtil.getStringId(mContext,"all_language"))));
        tvLanguage.setText(ResUtil.getStringId(mContext,"all_language"));
    }

    /**
     * init(view)进行所有的点击绑定的初始化工作
     */
    private void initClick(View view){
        //主播点击item
        ItemClickSupport clickSupport = ItemClickSupport.addTo(mRecyclerView);
        //单击要切换主播
        clickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, View itemView, int position) {
                // The position indexes mDatas directly, the same list the adapter draws, so the
                // tapped row and the model match.
                final AnchorModel model = mDatas.get(position);
                clickAnchorItem(model);
                reStartTimeTask();
                // Reports the tap to GCSDK under this event name; each button in this method does
                // the same with its own name.
                GCSDK.clickButtonData("clickHallAnchorItem");
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Indexes collectLists, the list behind the horizontal row, and then takes the
                // same route as a tap on the main list.
                final AnchorModel model = collectLists.get(position);
                clickAnchorItem(model);
                reStartTimeTask();
                GCSDK.clickButtonData("clickCollectAnchorItem");
            }
        });
        //语种筛选item
        llSelectLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reStartTimeTask();
                BottomDialog.Builder dialog = new BottomDialog.Builder(mContext);
                dialog.isHasCancelBtn(true);
                dialog.setTitle(ResUtil.getStringId(mContext,"tip_dialog_title"));
                dialog.setLanguageItemLists(languageList);
                dialog.setListener(new BottomDialog.OnBottomDialogItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The chosen item's key becomes the filter sent with the next list
                        // request; position 0 is the all-languages item from initLanguage, whose
                        // key is empty.
                        languageCode = languageList.get(position).getKey();
                        languageStr = languageList.get(position).getValue();
                        //就显示选中的语种
                        tvLanguage.setText(languageStr);
                        LoadingDialogHelper.startProgressDialog(mContext);
                        // Resetting to page 0 makes getData replace the list instead of appending
                        // the filtered results to the old ones.
                        pageNum = 0;
                        //强制重新获取数据
                        getData();
                    }
                });
                dialog.create().show();
                GCSDK.clickButtonData("clickSelectLanguage");
            }
        });

        //底部语音直播按钮点击监听
        rlCreateLineVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reStartTimeTask();
                // CheckLimitCondition shows its own dialog when it fails, so returning here needs
                // no further message.
                if(!CheckLimitCondition()){
                    return;
                }
                // Without a language list in InitData the create flow does not start, and no
                // message is shown.
                if( InitData.getInstance().getLanguageLists() == null){
                    return;
                }
                //先验证是否允许直播，通过后再进入创建流程
                LoadingDialogHelper.startProgressDialog(mContext);
                // checkIsReject closes this dialog in both of its callbacks; on a reply with data
                // it passes the returned model on to clickCreateLineVoice.
                checkIsReject();
                GCSDK.clickButtonData("clickCreateRoom");
            }
        });

        //左下方的直播图标点击监听
        flLivingImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reStartTimeTask();
                clickBackLive();
                GCSDK.clickButtonData("clickHallFloatView");
            }
        });

        //收藏按钮点击监听
        llMyCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reStartTimeTask();
                FragmentManager fm = mActivity.getFragmentManager();
                FragmentTransaction ts = fm.beginTransaction();
                // An existing collection screen found by its tag is reused; only a first visit
                // adds a new one to "fl_view".
                Fragment fragment = fm.findFragmentByTag(MyCollectionLiveFragment.class.getName());
                if(fragment == null){
                    fragment = new MyCollectionLiveFragment();
                    ts.add(ResUtil.getId(mContext,"fl_view"), fragment, MyCollectionLiveFragment.class.getName());
                }
                // The listeners are static setters, set again on each visit so the collection
                // screen calls back into this fragment instance.
                MyCollectionLiveFragment.setCollectClickListener(LineVoiceMainLiveFragment.this);
                MyCollectionLiveFragment.setStartLiveCallBackListener(LineVoiceMainLiveFragment.this);
                // Because the transaction is on the back stack, pressing back reverses it, hiding
                // the collection screen and showing MainFragment.instance again.
                ts.show(fragment).hide(MainFragment.instance).addToBackStack(MyCollectionLiveFragment.class.getName());
                ts.commit();
                GCSDK.clickButtonData("clickEnterCollectPage");
            }
        });

        //搜索按钮点击监听
        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                reStartTimeTask();
                FragmentManager fm = getActivity().getFragmentManager();
                FragmentTransaction ts = fm.beginTransaction();
                // Same pattern as the collection button: reuse by tag, register this fragment as
                // the static listener, hide the main fragment and push on the back stack.
                Fragment fragment = fm.findFragmentByTag(SearchAnchorLiveFragment.class.getName());
                if(fragment == null){
                    fragment = new SearchAnchorLiveFragment();
                    ts.add(ResUtil.getId(mContext,"fl_view"), fragment, SearchAnchorLiveFragment.class.getName());
                }
                SearchAnchorLiveFragment.setCollectClickListener(LineVoiceMainLiveFragment.this);
                ts.show(fragment).hide(MainFragment.instance).addToBackStack(SearchAnchorLiveFragment.class.getName());
                ts.commit();
                GCSDK.clickButtonData("clickEnterSearchPage");
            }
        });

        //主播获取错误的时候，刷新按钮
        btnRefresh1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // refreshAll chooses between reloading the list and fetching the init data again,
                // depending on whether languages were loaded.
                refreshAll();
            }
        });

        //主播获取错误的时候，刷新按钮
        btnRefresh2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshAll();
            }
        });

        //主播获取错误的时候，刷新按钮
        btnRefresh3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshAll();
            }
        });
    }

    /**
     * 列表的监听事件，包括下拉刷新和上拉加载。
     */
    private void initListener(View view){

        //下拉刷新控件
        swipeRefreshLayout.setColorSchemeResources(ResUtil.getColorId(mContext,"item_anchor_info"));
        //添加下拉刷新监听
        swipeRefreshLayout.setOnRefreshListener(mController);
        //介入加载更多和上拉刷新的部分
        mRecyclerView.addOnScrollListener(mController);
    }

    /**
     * 创建直播前检查当前状态：没有在直播或监听时直接创建，监听其他主播时先提示
     */
    private void clickCreateLineVoice(AnchorModel model){

        // Three cases. With no active room it goes straight to the create screen. When the active
        // room is the user's own, it returns without doing anything. When the user is watching
        // another anchor, it shows one cached tip dialog, whose confirm button leaves that room
        // and runs the create checks again.
        if (GCSDK.getInstance().mLineAnchorModel != null){
            //监听中，但是用户就是主播
            if(GCSDK.getInstance().mLineAnchorModel.getAnchorId().
                    equalsIgnoreCase(GCSDK.getInstance().anchorId)){

            }else {
                //其他界面同时监听
                if(createListeningTipDialog != null){
                    // The cached dialog is only shown when it is not already on screen, so
                    // repeated taps do not stack it.
                    if (!createListeningTipDialog.isShowing()){
                        createListeningTipDialog.show();
                    }
                }else {
                    createListeningCreateTip();
                    createListeningTipDialog.show();
                }
            }
            return;
        }
        JumpCreateLineVoice(model);
    }

    private void clickBackLive(){
        // Returns the user to the active room: their own room when its anchor id matches GCSDK's
        // anchorId, otherwise the watched room; with no active room the tap does nothing.
        if (GCSDK.getInstance().mLineAnchorModel != null) {
            if(GCSDK.getInstance().mLineAnchorModel.getAnchorId().equalsIgnoreCase(GCSDK.getInstance().anchorId)){
                backMyLive(1);
            }else {
                jumpWatchLineVoice(GCSDK.getInstance().mLineAnchorModel,1);
            }
        }
    }

    private void clickAnchorItem(AnchorModel model){
        //当点击主播条目的时候
        //三层判断
        if (GCSDK.getInstance().mLineAnchorModel != null){
            if(GCSDK.getInstance().mLineAnchorModel.getAnchorId().
                    equalsIgnoreCase(GCSDK.getInstance().mUser.getAnchorId())){
                if(GCSDK.getInstance().mUser.getAnchorId().
                        equalsIgnoreCase(model.getAnchorId())){
                    backMyLive(0);
                }else {
                    clickItemlivingTip(model);
                }
            }else {
                if(GCSDK.getInstance().mLineAnchorModel.getAnchorId().equalsIgnoreCase(model.getAnchorId())){
                    jumpWatchLineVoice(GCSDK.getInstance().mLineAnchorModel,0);
                }else {
                    clickItemListeningTip(model);
                }
            }
        }else {
            GCSDK.getInstance().mLineAnchorModel = null;
            getAudioPath(model,0);
        }
    }

    private void jumpWatchLineVoice(AnchorModel model,int type){

        GCSDK.getInstance().mFragment = MainFragment.instance;
        FragmentTransaction ts = mActivity.getFragmentManager().beginTransaction();
        Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(WatchLineVoiceFragment.class.getName());
        Logd.i("fragment == null??" + (fragment == null)+"_"+mActivity);
        // A new watch screen is created when none has the tag or no room is active; otherwise the
        // tagged screen is only shown again, so type and model reach a screen only when it is
        // first created.
        if(fragment == null || GCSDK.getInstance().mLineAnchorModel == null){
            fragment = new WatchLineVoiceFragment();
            //监听，isexchange 为false
            ts.add(ResUtil.getId(mActivity,"fl_view"), fragment, WatchLineVoiceFragment.class.getName());
            Bundle bundle = new Bundle();
            bundle.putInt("type",type);//0表示这个人没有在监听，1表示这个监听过
            bundle.putSerializable("model",model);
            fragment.setArguments(bundle);
        }
        ts.hide(MainFragment.instance);
        ts.show(fragment).addToBackStack(WatchLineVoiceFragment.class.getName());
        ts.commit();
        WatchLineVoiceFragment.setCollectClickListener(this);
    }

    private void jumpWatchNewLineVoice(AnchorModel model){
        GCSDK.getInstance().mFragment = MainFragment.instance;
        FragmentTransaction ts = mActivity.getFragmentManager().beginTransaction();
        Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(WatchLineVoiceFragment.class.getName());
        Logd.i("fragment == null??" + (fragment == null)+"_"+mActivity);
        // An existing watch screen learns of the new anchor through the static isExchangeData flag
        // and the shared mLineAnchorModel, and its onResume is called directly so it reads them; a
        // new screen gets the anchor through its arguments instead.
        if(fragment != null){
            WatchLineVoiceFragment.isExchangeData = true;
            GCSDK.getInstance().mLineAnchorModel = model;
            //改变直播间的model，这个地方在watch中做处理
            fragment.onResume();
        }else {
            // On this path mLineAnchorModel is not set and no type argument is passed, unlike in
            // jumpWatchLineVoice.
            fragment = new WatchLineVoiceFragment();
            ts.add(ResUtil.getId(mActivity,"fl_view"), fragment, WatchLineVoiceFragment.class.getName());
            Bundle bundle = new Bundle();
            bundle.putSerializable("model",model);
            fragment.setArguments(bundle);
        }
        ts.hide(MainFragment.instance);
        ts.show(fragment).addToBackStack(WatchLineVoiceFragment.class.getName());
        ts.commit();
        WatchLineVoiceFragment.setCollectClickListener(this);
    }

    //进入我的主播界面
    private void backMyLive(int type){
        GCSDK.getInstance().mFragment = MainFragment.instance;
        FragmentTransaction ts = getFragmentManager().beginTransaction();
        // The own-room screen is reused when its tag exists; arguments are only built for a new
        // one.
        Fragment fragment = getFragmentManager().findFragmentByTag(MyLineVoiceFragment.class.getName());
        if(fragment == null){
            fragment = new MyLineVoiceFragment();
            ts.add(ResUtil.getId(mActivity,"fl_view"), fragment, MyLineVoiceFragment.class.getName());
            Bundle bundle = new Bundle();
            bundle.putInt("type",type);//0表示这个人没有在监听，1表示这个监听过
            // Built from the shared GCSDK state; mLineAnchorModel must be non-null here because
            // its stream URL is read, which holds for both callers since each checks it first.
            bundle.putSerializable("anchor",GCSDK.getInstance().mLineAnchorModel);
            bundle.putSerializable("room",GCSDK.getInstance().mLineRoomModel);
            bundle.putString("streamUrl",GCSDK.getInstance().mLineAnchorModel.getStreamUrl());
            fragment.setArguments(bundle);

        }
        ts.hide(MainFragment.instance);
        ts.show(fragment).addToBackStack(MyLineVoiceFragment.class.getName());
        ts.commit();
        MyLineVoiceFragment.setCollectClickListener(this);
    }

    /**
     * 获得数据，控制
     * 这里控制获得的数据的展示以及语言数量
     */
    private void getData(){

        // Cleared again in both callbacks below.
        isLoading = true;
        // Sends the current languageCode, page and page size; a null or empty languageCode is
        // passed on as it is.
        LineVoiceApi.getLineVoiceLists(mContext, GCSDK.getInstance().gameKey, languageCode, pageNum, pageSize, LYIMConstant.server,
                new JsonReqHandler(mContext) {
                    @Override
                    public void ReqYes(String content) {
                        // Requested on every successful list reply, and its callbacks are what
                        // stop the loading dialog, the swipe spinner and the load-more state on
                        // this path.
                        getCollectList();
                        // getReturnData pulls the data part out of the reply; null or empty means
                        // there is nothing to list.
                        String jsonStr = NetworkUtils.getReturnData(mContext,content);
                        isLoading = false;
                        Logd.i("jsonStr="+jsonStr);
                        if (jsonStr != null && !jsonStr.isEmpty()) {
                            List<AnchorModel> anchorlists = JsonUtil.StringToList(jsonStr, AnchorModel.class);
                            //先清空
                            if(pageNum == 0){
                                mDatas.clear();
                            }
                            //补全他是主播
                            if(anchorlists.size()<pageSize){
                                //如果用户自己正在直播，那么即使数量不足也把自己的直播间加进去
                                if(GCSDK.getInstance().mLineAnchorModel != null && GCSDK.getInstance().mLineAnchorModel.getAnchorId().
                                        equalsIgnoreCase(GCSDK.getInstance().mUser.getAnchorId())
                                        && !anchorlists.contains(GCSDK.getInstance ().mLineAnchorModel)
                                        && !mDatas.contains(GCSDK.getInstance ().mLineAnchorModel)){
                                    //语言筛选为全部，或者和本人直播语言一致时才加入
                                    if(languageCode == null || GCSDK.getInstance().mLineAnchorModel.getLiveLanguage().equalsIgnoreCase(languageCode) || languageCode.isEmpty()){
                                        // Reached only when the page came back shorter than
                                        // pageSize, the user is hosting their own room, that room
                                        // is in neither the reply nor mDatas, and the filter is
                                        // null, empty or the room's language. Example: pageSize 15
                                        // and 9 anchors returned with no filter, so the own room
                                        // is added as the tenth item, at the end.
                                        anchorlists.add(GCSDK.getInstance ().mLineAnchorModel);
                                    }
                                }
                            }
                            // When the list holds the current user (by the models' own equality)
                            // and the user is not hosting, the user's entry is dropped. The loop
                            // keeps the last index whose anchor id matches, so only one entry
                            // goes: with matches at 2 and 7, only 7 is removed.
                            if(anchorlists.contains(GCSDK.getInstance().mUser)
                                    &&(GCSDK.getInstance().mLineAnchorModel == null
                                    || !GCSDK.getInstance().mLineAnchorModel.getAnchorId().equalsIgnoreCase(GCSDK.getInstance().mUser.getAnchorId()))){
                                int removePosition=-1;
                                for (int i=0;i<anchorlists.size();i++){
                                    if (anchorlists.get(i).getAnchorId().
                                            equalsIgnoreCase(GCSDK.getInstance().mUser.getAnchorId())){
                                        removePosition = i;
                                    }
                                }
                                Logd.i("removePosition="+removePosition);
                                if(removePosition != -1){
                                    anchorlists.remove(removePosition);
                                }
                            }
                            //返回的数据为空
                            if(anchorlists.size() == 0){
                                //此时有可能是第一次请求，有可能是加载更多请求的回调
                                if(pageNum == 0){
                                    // An empty first page still notifies the adapter so the
                                    // cleared list is redrawn, then swaps the list for the
                                    // no-anchor view.
                                    mAdapter.notifyDataSetChanged();
                                    llNoAnchor.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                    llLoadError.setVisibility(View.GONE);
                                    llNoNet.setVisibility(View.GONE);
                                }else {
                                    // An empty later page keeps what is on screen, shows a
                                    // no-more-data toast and steps pageNum back so the same page
                                    // is asked for next time.
                                    ToastTool.showShortToast(mContext,ResUtil.getStringId(mContext,"tip_nomore_data"));
                                    pageNum -- ;
                                }
                                // Returning here skips the visibility changes and addAll below;
                                // the collection row was already requested above.
                                return;
                            }
                            llNoAnchor.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            llLoadError.setVisibility(View.GONE);
                            llNoNet.setVisibility(View.GONE);
                            // Appends to whatever is left after the page-0 clear, so each later
                            // page grows the list.
                            mDatas.addAll(anchorlists);
                            mAdapter.notifyDataSetChanged();
                        } else if(pageNum > 0){
                            // A load-more with no data body asks for the same page next time.
                            pageNum --;
                        }
                    }

                    @Override
                    public void ReqNo(NetException slException, int errorCode) {
                        LoadingDialogHelper.stopProgressDialog();
                        mController.setLoadDataStatus(false);
                        isLoading = false;
                        // A failed load-more steps the page back and keeps the list on screen.
                        if(pageNum > 0){
                            pageNum --;
                            return;
                        }
                        // A failed first page hides the list; errorCode 1 shows the no-network
                        // view and any other code the load-error view.
                        mRecyclerView.setVisibility(View.GONE);
                        llNoAnchor.setVisibility(View.GONE);
                        if(errorCode == 1){
                            llLoadError.setVisibility(View.GONE);
                            llNoNet.setVisibility(View.VISIBLE);
                        }else {
                          llLoadError.setVisibility(View.VISIBLE);
                          llNoNet.setVisibility(View.GONE);
                        }
                    }
                });
        // Runs right after the request is sent, not when it answers; getCollectList turns the
        // spinner off again when its reply arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

    private void JumpWatchLineVoice(AnchorModel model){
        jumpWatchLineVoice(model,0);
    }

    private void JumpCreateLineVoice(AnchorModel model){
        // A new create screen is added every time, without a lookup by tag, carrying the model
        // returned by checkIsReject.
        FragmentTransaction ts = getFragmentManager().beginTransaction();
        Fragment fragment = new CreateLineVoiceFragment();
        ts.add(ResUtil.getId(mActivity,"fl_view"), fragment, CreateLineVoiceFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("model",model);
        fragment.setArguments(bundle);
        ts.hide(MainFragment.instance);
        ts.show(fragment).addToBackStack(CreateLineVoiceFragment.class.getName());
        ts.commit();
        // Registering as the start-live listener means onSuccess reloads the whole list 500 ms
        // after the create screen reports success.
        CreateLineVoiceFragment.setStartLiveCallBackListener(this);
        CreateLineVoiceFragment.setCollectClickListener(this);
    }

    private void getCollectList(){
        // Asks for page 0 with up to 10 collected anchors of GCSDK's anchorId.
        LineVoiceApi.getCollectList(mContext,GCSDK.getInstance().gameKey, GCSDK.getInstance().anchorId, 0, 10,new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                // This is where the chain started by each getData call ends its loading state on
                // success.
                swipeRefreshLayout.setRefreshing(false);
                mController.setLoadDataStatus(false);
                LoadingDialogHelper.stopProgressDialog();
                String jsonStr = NetworkUtils.getReturnData(mContext,content);
                Logd.i("getCollectListjsonStr="+jsonStr);
                // A non-null reply replaces the row's items; an empty list or a null reply hides
                // the row, and a null reply leaves the old items in collectLists.
                if (jsonStr != null) {
                    collectLists.clear();
                    List<AnchorModel> collectlists = JsonUtil.StringToList(jsonStr, AnchorModel.class);
                    if (collectlists.size() > 0) {
                        rlCollectLayout.setVisibility(View.VISIBLE);
                        collectLists.addAll(collectlists);
                        collectAdapter.notifyDataSetChanged();
                    }else {
                        rlCollectLayout.setVisibility(View.GONE);
                    }
                }else{
                    rlCollectLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                slException.printStackTrace();
                // Failure also hides the row; the loading dialog is closed here too so it does not
                // stay up after a good list reply.
                mController.setLoadDataStatus(false);
                rlCollectLayout.setVisibility(View.GONE);
                LoadingDialogHelper.stopProgressDialog();
            }
        });
    }

    /**
     * The type sets what happens before the jump. 0 opens the anchor directly. 1 first leaves the
     * current voice group and stops watching. 2 closes the own room, stops streaming once the
     * server confirms, and then opens the new anchor. Nothing changes unless the path request
     * returns data.
     */
    private void getAudioPath(final AnchorModel model,final int type){
        // Closed again in both callbacks, so a failed request leaves the current room untouched.
        LoadingDialogHelper.startProgressDialog(mContext);
        LineVoiceApi.getWatchLineVoicePath(mContext, model.getAnchorId(), GCSDK.getInstance().gameKey, LYIMConstant.server, model.getId(), new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                LoadingDialogHelper.stopProgressDialog();
                String jsonStr = NetworkUtils.getReturnData(mContext,content);
                if (jsonStr != null && !jsonStr.isEmpty()) {
                    // Type 1 leaves the watched room before opening the new one: the group id is
                    // read from mLineAnchorModel before it is cleared, and control then falls
                    // through to the jump below.
                    if(type == 1){
                        //退出监听
                        ExitGroup(GCSDK.getInstance().mLineAnchorModel.getImGroupId());
                        GCSDK.getInstance().mLineAnchorModel =null;
                        LiveService.actionStopWatching(mActivity);
                    }
                    // Type 2 hands the jump to FinishLineVoice, which opens the new anchor only
                    // after the server confirms the own room is closed.
                    if(type == 2){
                        LineVoicePathModel voicePathModel = JsonUtil.StringToObj(jsonStr, LineVoicePathModel.class);
                        model.setStreamUrl(voicePathModel.getRtmpPlayURL());
                        FinishLineVoice(model);
                        return;
                    }
                    // Reached by types 0 and 1; the play URL from the reply is stored on the model
                    // that the watch screen receives.
                    LineVoicePathModel voicePathModel = JsonUtil.StringToObj(jsonStr, LineVoicePathModel.class);
                    model.setStreamUrl(voicePathModel.getRtmpPlayURL());
                    jumpWatchNewLineVoice(model);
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
     * 验证是否符合条件
     */
    private boolean CheckLimitCondition(){
        // Both checks must pass. Example: anchor level 3 against a limit of 5 with enough
        // registered days fails, and the dialog is given (false, true) so it can name the level as
        // the reason.
        boolean isReachLevel = GCSDK.getInstance().mUser.getAnchorLevel() >= GCSDK.getInstance().mGameDataModel.getLimitLevel();
        boolean isReachDays = GCSDK.getInstance().mUser.getRegisterDays() >= GCSDK.getInstance().mGameDataModel.getLimitRegisterDays();
        if(isReachLevel && isReachDays){

        }else {
            CannotLineVoiceDialog.Builder cannotLineVoiceDialog = new CannotLineVoiceDialog.Builder(mContext);
            cannotLineVoiceDialog.setReason(isReachLevel,isReachDays);
            cannotLineVoiceDialog.create().show();
            return false;
        }
        return true;
    }

    /**
     * 验证是否允许直播，这是直播的第一步，成功后再进入创建流程
     */
    private void checkIsReject(){
        // The reply is read as an AnchorModel and handed to clickCreateLineVoice; a null data part
        // closes the dialog and does nothing else.
        LineVoiceApi.verifyLiveCondition(mContext, GCSDK.getInstance().mUser.getAnchorId(), GCSDK.getInstance().gameKey, LYIMConstant.server, new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                LoadingDialogHelper.stopProgressDialog();
                String jsonStr = NetworkUtils.getReturnData(mContext,content);
                Logd.i("verifyLiveConditionjsonStr="+jsonStr);
                if (jsonStr != null) {
                    AnchorModel model = JsonUtil.StringToObj(jsonStr, AnchorModel.class);
                    Logd.i("model=="+model+"model=null?"+(model==null));
                    clickCreateLineVoice(model);
                }
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                slException.printStackTrace();
                LoadingDialogHelper.stopProgressDialog();
            }
        });
    }

    private void initApiData(){
        LineVoiceApi.initApiData(mContext,new JsonReqHandler(mContext){

            @Override
            public void ReqYes(String content) {
                String jsonStr = NetworkUtils.getKeepOrderReturnData(mContext,content);
                Log.i("lztest","initApiDatajsonStr2="+jsonStr);
                if (jsonStr != null && !jsonStr.isEmpty()) {
                    // getData is started before the language data is parsed, so the list is
                    // requested even if parsing throws; any exception there is dropped, leaving
                    // languageList as it was.
                    getData();
                    try{
                        JSONObject object = new JSONObject(jsonStr);
                        // English is the default: GCSDK.selectLanguage equal to LanguageType.China
                        // picks "zh", and any other value or null keeps "en".
                        JSONObject languageobject = object.getJSONObject("languageData").getJSONObject("languageNew").getJSONObject("en");
                        if(GCSDK.selectLanguage != null){
                            switch (GCSDK.selectLanguage) {
                                case LanguageType.China:
                                    languageobject = object.getJSONObject("languageData").getJSONObject("languageNew").getJSONObject("zh");
                                    break;
                                case LanguageType.English:
                                    languageobject = object.getJSONObject("languageData").getJSONObject("languageNew").getJSONObject("en");
                                    break;
                                default:
                                    languageobject = object.getJSONObject("languageData").getJSONObject("languageNew").getJSONObject("en");
                                    break;
                            }
                        }
                        // InitData must be filled before initLanguage, which copies its list from
                        // it.
                        InitData.getInstance().initLanguageList(languageobject);
                        initLanguage();
                    }catch (Exception e){
                    }
                } else {
                    // No anchor list is asked for, so nothing else closes the loading dialog.
                    LoadingDialogHelper.stopProgressDialog();
                }
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                slException.printStackTrace();
                LoadingDialogHelper.stopProgressDialog();
                // Init failure uses the same error views as a failed first page but does not touch
                // the list's visibility, and no list request is made.
                llNoAnchor.setVisibility(View.GONE);
                if(errorCode ==1){
                    llLoadError.setVisibility(View.GONE);
                    llNoNet.setVisibility(View.VISIBLE);
                }else{
                    llLoadError.setVisibility(View.VISIBLE);
                    llNoNet.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 退出群组
     * @param id
     */
    private void ExitGroup(int id) {
        // The group id is sent as a string; the result is only logged, and callers clear
        // mLineAnchorModel right away without waiting for it.
        Logd.i("准备退出讨论组"+id);
        LYIMGroupManager.getInstance().quitGroup(id+"", GroupType.VOICE, new LYIMCallback() {

            @Override
            public void onSuccess(Object msg) {
                Logd.i("退出讨论组成功");
                Logd.i("GCSDK.getInstance().mLineAnchorModel6"+(GCSDK.getInstance().mLineAnchorModel == null));
            }

            @Override
            public void onFail(Object msg) {
                Logd.i("退出讨论组失败"+msg.toString());
            }
        });
    }

    private void createListeningCreateTip(){
        // Built once and kept in createListeningTipDialog, so clickCreateLineVoice reuses the same
        // dialog.
        if (createListeningTipDialog != null){
            return;
        }
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext,"dialog_create_whenlisten_layout"), null));
        dialog.setCancel(false);
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //退出监听
                ExitGroup(GCSDK.getInstance().mLineAnchorModel.getImGroupId());
                GCSDK.getInstance().mLineAnchorModel =null;
                LiveService.actionStopWatching(mActivity);

                //再走创建直播的流程
                if(!CheckLimitCondition()){
                    return;
                }
                LoadingDialogHelper.startProgressDialog(mContext);
                checkIsReject();
            }
        });
        createListeningTipDialog = dialog.create();
    }

    private void clickItemListeningTip(final AnchorModel model){
        // A new dialog is built on each tap; confirming leaves the watched room and opens the
        // tapped anchor through getAudioPath with type 1.
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext,"dialog_oneline_layout"), null));
        dialog.setCancel(false);
        dialog.setTitle(ResUtil.getStringId(mContext,"dialog_click_item_when_listen_title"));
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //退出监听路径
                getAudioPath(model,1);
            }
        });
        dialog.create().show();
    }

    private void clickItemlivingTip(final AnchorModel model){
        // Confirming closes the user's own room and then opens the tapped anchor through
        // getAudioPath with type 2; cancelling changes nothing.
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext,"dialog_exchange_whenlive_layout"), null));
        dialog.setCancel(false);
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //停止直播路径
                getAudioPath(model,2);
            }
        });
        dialog.create().show();
    }

    private void refreshAll(){
        // Example: after a failed init languageList is empty, so a retry tap runs initApiData,
        // whose success then calls getData for page 0.
        pageNum = 0;
        LoadingDialogHelper.startProgressDialog(mContext);
        if(InitData.getInstance().getLanguageLists() != null && languageList.size()>0){
            getData();
        }else {
            initApiData();
        }
    }

    /**
     * 直接在这个地方判断并刷新改变底部的状态
     */
    private void refreshBottomBtn(){
        // No room: the floating icon is hidden and the create button shown. Own room: the icon
        // shows that room's avatar and the create button is made INVISIBLE, keeping its space in
        // the layout. Watching another: both are shown, the icon with that anchor's avatar.
        if(GCSDK.getInstance().mLineAnchorModel !=null){
            Logd.i("refreshBottom1");
            if(GCSDK.getInstance().mLineAnchorModel.getType() == 1){
                ivVipLogo.setVisibility(View.VISIBLE);
            }else {
                ivVipLogo.setVisibility(View.GONE);
            }
            //正在直播
            if(GCSDK.getInstance().mLineAnchorModel.getAnchorId().equalsIgnoreCase(GCSDK.getInstance().anchorId)){
                flLivingImg.setVisibility(View.VISIBLE);
                rlCreateLineVoice.setVisibility(View.INVISIBLE);
                GlideUtils.LoadDefaultOpinionCircleImage(mContext.getApplicationContext(),GCSDK.getInstance().mLineAnchorModel.getAvatarAdd(),ivLivingImg);
            }else {
                Logd.i("refreshBottom2");
                flLivingImg.setVisibility(View.VISIBLE);
                rlCreateLineVoice.setVisibility(View.VISIBLE);
                GlideUtils.LoadDefaultOpinionCircleImage(mContext.getApplicationContext(),GCSDK.getInstance().mLineAnchorModel.getAvatarAdd(),ivLivingImg);
            }
        }else{
            // Only the no-room branch checks isAdded before touching views.
            if(isAdded()){
                Logd.i("refreshBottom3");
                flLivingImg.setVisibility(View.INVISIBLE);
                rlCreateLineVoice.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screens here are switched with show and hide, which calls onHiddenChanged rather than
        // onResume, so the bottom bar is refreshed from both places.
        refreshBottomBtn();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A refresh or load-more still waiting for its delay is not run for a closed screen.
        handler.removeCallbacksAndMessages(null);
    }

    //先结束正在直播的，再进入新主播的直播间
    private void FinishLineVoice(final AnchorModel model){
        LineVoiceApi.closeLineVoice(mContext, GCSDK.getInstance().anchorId, GCSDK.getInstance().gameKey, new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                // Streaming stops and the current room and anchor are cleared only on a successful
                // close reply. On failure the user stays live in their own room and no jump happens.
                if(NetworkUtils.isReturnSuc(mContext,content)){
                    LiveService.actionStopStreaming(mActivity);
                    GCSDK.getInstance().mLineAnchorModel = null;
                    GCSDK.getInstance().mLineRoomModel = null;
                    jumpWatchNewLineVoice(model);
                }
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                // A failed close only logs; the user stays in their own room, and the loading
                // dialog was already closed by getAudioPath.
                slException.printStackTrace();
            }
        });
    }

    @Override
    public void refresh() {
        //提示可以刷新
        swipeRefreshLayout.setRefreshing(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshBottomBtn();
                refreshAll();
            }
        }, 1000);
    }

    @Override
    public void loadMore() {
        // Load more waits 1000 ms, then opens the dialog and asks for the next page; an empty,
        // bodiless or failed reply moves pageNum back.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logd.i("getData2");
                LoadingDialogHelper.startProgressDialog(mContext);
                //查询加载更多
                pageNum ++;
                getData();
                isLoading = false;
            }
        }, 1000);
    }

    //收藏接口调用
    @Override
    public void onAdd(Object object) {
        Logd.i("收到收藏的回调了！！！！！");
        // object must be an AnchorModel, as the cast requires.
        AnchorModel addObject = (AnchorModel)object;
        boolean isHasObject = false;
        // Duplicates are detected by anchor id ignoring case; a new anchor is appended at the end
        // and the row is shown even if it was hidden.
        for(int i = 0 ;i <collectLists.size(); i ++){
            if (collectLists.get(i).getAnchorId().equalsIgnoreCase(addObject.getAnchorId())){
                isHasObject = true;
            }
        }
        if(!isHasObject){
            collectLists.add(addObject);
            collectAdapter.notifyDataSetChanged();
            rlCollectLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshBottomBtn();
        }
    }

    @Override
    public void onRemove(Object object) {
        Logd.i("收到取消收藏的回调了！！！！！");
        AnchorModel removeObject = (AnchorModel)object;
        int removePosition=-1;
        // The last entry with a matching id is removed; the row is hidden whenever the list ends
        // up empty, whether or not anything was removed.
        for (int i=0;i<collectLists.size();i++){
            if (collectLists.get(i).getAnchorId().
                    equalsIgnoreCase(removeObject.getAnchorId())){
                removePosition = i;
            }
        }
        Logd.i("removePosition="+removePosition);
        if(removePosition != -1){
            collectLists.remove(removePosition);
            collectAdapter.notifyDataSetChanged();
        }
        if(collectLists.size()== 0){
            rlCollectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新回调，传入1时刷新全部数据
     */
    @Override
    public void onRefresh(Object object) {
        refreshBottomBtn();
        // object must be null or an Integer, since the cast unboxes it; the bottom bar is
        // refreshed on every call, and the value 1 also reloads everything from page 0.
        if(object!= null && (int)object== 1){
            refreshAll();
        }
    }

    /**
     * 开始直播后的回调
     * @param data
     */
    @Override
    public void onSuccess(Object data) {
        // Waits 500 ms, then reloads from page 0 so the newly started room can appear in the list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        }, 500);
    }

    //定时刷新目前没有启用，这里保持空实现
    private void reStartTimeTask() {
    }

    /**
     * Any message it receives runs refreshAll on the looper of the thread that created this
     * fragment.
     */
    private Handler timehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logd.i("定时刷新列表！！！");
            //进行所有数据的刷新
            refreshAll();
        }
    };
    /**
     * Built as a daemon timer thread.
     */
    private Timer timer = new Timer(true);
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Posts message 0 to timehandler so the refresh runs on the handler's thread instead
            // of the timer thread.
            timehandler.sendEmptyMessage(0);
        }
    };
}
