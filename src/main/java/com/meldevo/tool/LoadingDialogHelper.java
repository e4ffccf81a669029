package com.meldevo.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import com.meldevo.util.ResUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps a single shared loading dialog in static fields, so only one spinner is tracked at a time
 * across the app.
 */
public class LoadingDialogHelper extends Dialog {
	private static LoadingDialogHelper dialog = null;
	private static Context context;

	public LoadingDialogHelper(Context context) {
		super(context, ResUtil.getStyleId(context, "dialog_loading"));
	}

	public LoadingDialogHelper(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 创建dialog
	 */
	public static LoadingDialogHelper createDialog(Context context) {
		// Uses the "loading" style even though the one-argument constructor defaults to
		// "dialog_loading".
		dialog = new LoadingDialogHelper(context, ResUtil.getStyleId(context, "loading"));
		dialog.setContentView(ResUtil.getLayoutId(context, "chat_dialog_loading"));
		// Changing the window attributes in place centres the dialog before it is first shown.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 用动画（帧动画）切实实现进度加载效果
	 * 
	 * @param hasFocus
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		// The frame animations can only start once the window has focus, so they are started here
		// and not in createDialog.
		if (dialog == null) {
			return;
		}
		// The static context is the one stored by the last startProgressDialog call, so it must be
		// set before the dialog gains focus.
		ImageView iv1 = (ImageView) dialog.findViewById(ResUtil.getId(context, "iv_dialog_1")); // 获取资源
		AnimationDrawable animationDrawable1 = (AnimationDrawable) iv1.getDrawable(); // 利用drawable运作
		animationDrawable1.start(); // 开始动画
		ImageView iv2 = (ImageView) dialog.findViewById(ResUtil.getId(context, "iv_dialog_2")); // 获取资源
		AnimationDrawable animationDrawable2 = (AnimationDrawable) iv2.getDrawable(); // 利用drawable运作
		animationDrawable2.start(); // 开始动画
		ImageView iv3 = (ImageView) dialog.findViewById(ResUtil.getId(context, "iv_dialog_3")); // 获取资源
		AnimationDrawable animationDrawable3 = (AnimationDrawable) iv3.getDrawable(); // 利用drawable运作
		animationDrawable3.start(); // 开始动画
	}

	/**
	 * 打开加载框
	 * 
	 * @param mContext
	 */
	public static void startProgressDialog(Context mContext) {
		// Holding the caller's context statically keeps it alive until a later call replaces it.
		context = mContext;
		try {
			if (dialog == null) {
				dialog = createDialog(context);
			}
			// Every call schedules another six-second timer (6 * 1000 ms), and earlier timers are
			// never cancelled.
			dialog.setCloseTime(6 * 1000);
			dialog.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭加载框
	 */
	public static void stopProgressDialog() {
		// Clearing the static field lets the next start build a fresh dialog for the new context.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * 加载超时 自动关闭对话框，适合特殊情况下，自动隐藏
	 * 
	 * @param time
	 */
	public void setCloseTime(int time) {
		// Each call creates its own Timer thread, and that thread ends when the task cancels it
		// after one run.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {

				// This runs on the timer thread rather than the UI thread. It closes only the dialog
				// that scheduled it, and clears it so the next start builds a fresh dialog for its
				// own context.
				if (dialog == LoadingDialogHelper.this && isShowing()) {
					dismiss();
					dialog = null;
				}
				t.cancel();
			}
		}, time);
	}
}
