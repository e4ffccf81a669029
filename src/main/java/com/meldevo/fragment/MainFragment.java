/*
 * Hosts the voice chat screen. When its view is created, it wires a back button and adds a
 * LineVoiceMainLiveFragment to fl_main_content under the tag "1". If the FragmentManager already
 * holds a fragment under that tag, it shows that one instead. The enterType from its own arguments
 * is passed to that child. On each resume it focuses its root view so that releasing the back key
 * finishes the activity, and it forwards hidden-state changes to the child.
 */
package com.meldevo.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldevo.tool.Logd;
import com.meldevo.util.ResUtil;

/* Fragment来管理页面的切换 */
// 对fragmentManager 执行一次transaction事务，并监听返回键。
public class MainFragment extends Fragment{

    public static final String TAG = "MainFragment";

    private ImageView ivBack;

    // 记录当前fragment界面的type
    public int currentFragmentType = -1;

    private Context context;

    /**
     * Set by loadFragment; onHiddenChanged dereferences it, so loadFragment must have run first.
     */
    private Fragment VoiceFragment;

    // 语音聊天界面type
    public static final int VOICE_TYPE = 1;

    /**
     * Static reference to the last fragment that ran loadFragment; it is cleared when that fragment
     * is destroyed.
     */
    public static MainFragment instance;

    /*保存的Fragment，将会显示在activity再创建的时候。*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();
        View view = inflater.inflate(ResUtil.getLayoutId(context, "activity_main"), container, false);
        // initView ends in loadFragment, so the child is added or shown each time this view is
        // created.
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handleBackBtn();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /*初始化界面*/
    private void initView(View view) {
        ivBack = (ImageView) view.findViewById(ResUtil.getId(context, "btn_title_main_back"));
        dealTitle(view);
        loadFragment();
    }

    private void dealTitle(View v) {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * 加载fragment
     */
    public void loadFragment() {
        Bundle bundle = getArguments();
        int type;
        // Without arguments the child gets type 0; Bundle.getInt also yields 0 when the key is
        // absent.
        if(bundle == null){
	        type = 0;
        }else{
            type = bundle.getInt("enterType");
        }
        instance = this;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();


        // Looking up by tag reuses a child the FragmentManager already restored, so a second copy
        // is not added to the container.
        VoiceFragment = fragmentManager.findFragmentByTag(VOICE_TYPE + "");
        if (VoiceFragment == null) {
            // The tag is VOICE_TYPE as text, "1", which is what the lookup above searches for.
            transaction.add(ResUtil.getId(context, "fl_main_content"), VoiceFragment = new LineVoiceMainLiveFragment(), VOICE_TYPE + "");
            Bundle bundle1 = new Bundle();
            bundle1.putInt("enterType",type);
            VoiceFragment.setArguments(bundle1);
        } else {
            transaction.show(VoiceFragment);
        }
        currentFragmentType = VOICE_TYPE;
        // commitAllowingStateLoss lets the commit run even after state was saved, at the cost that
        // the change may be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves -1 if loadFragment never ran, and VOICE_TYPE otherwise.
        outState.putInt("currentFragmentType", currentFragmentType);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logd.i("hidden==" +hidden);
        VoiceFragment.onHiddenChanged(hidden);
    }

    private void handleBackBtn() {
	    // The key listener only receives events while the view has focus, so the view is made
	    // focusable in touch mode and focused first; onResume repeats this on every resume.
	    getView().setFocusableInTouchMode(true);
	    getView().requestFocus();
	    getView().setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View view, int keyCode, KeyEvent event) {
			    // Acting only on ACTION_UP means one back press finishes the activity once; the
			    // down event returns false and passes on.
			    if (event.getAction() == KeyEvent.ACTION_UP) {
				    if (keyCode == KeyEvent.KEYCODE_BACK) { //表示按返回键 时的操作
					    getActivity().finish();
					    return true;    //已处理
				    }
			    }
			    return false;
		    }
	    });
    }

}
