/*
 * Abstract base for fragments that share a title bar. onCreateView inflates the layout a subclass
 * names and finds the title text, back and close views. It then hands the view to the subclass's
 * initView and makes the close view finish the host activity. mActivity is set in onAttach, which
 * runs before onCreateView, so the id lookups have a context.
 */
package com.meldevo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.util.ResUtil;

public abstract class BaseLiveFragment extends Fragment {

    protected Activity mActivity;
    protected ImageView ivBack, ivClose;

    protected TextView tvTitle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {
	    // attachToRoot is false because the framework adds the returned view to the container
	    // itself.
	    View view = inflater.inflate(getLayoutId(), container, false);
	    // The title views are looked up before initView so subclasses can already use tvTitle,
	    // ivBack and ivClose there.
	    initTitleView(view);
	    initView(view, savedInstanceState);
	    // Runs after the lookups, so the layout must contain the view named iv_title_close for
	    // ivClose to be set.
	    initBaseClick();
        return view;
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View v, Bundle savedInstanceState);

    private void initTitleView(View v) {
        // findViewById returns null when the inflated layout has no view with that id.
        tvTitle = (TextView) v.findViewById(ResUtil.getId(mActivity, "tab_view_title"));
        ivBack = (ImageView) v.findViewById(ResUtil.getId(mActivity, "iv_title_back"));
        ivClose = (ImageView) v.findViewById(ResUtil.getId(mActivity, "iv_title_close"));
    }

    public void initBaseClick() {
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }
}
