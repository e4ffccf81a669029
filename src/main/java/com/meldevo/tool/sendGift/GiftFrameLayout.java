/*
 * Shows one gift banner: it inflates a layout, flies the banner and gift icon in from the left,
 * then scales up the count. Sends that arrive while an animation runs are counted in repeatCount
 * and replayed one at a time through addNumAnimation, each adding one to sendModel's gift count.
 * When no repeats remain, runnable counts down handlerRepeat, and removeGiftAnimation fades the
 * view out and calls the Giftinterface passed to startAnimation. addNumAnimation reads sendModel,
 * so setSendModel must come first.
 */
package com.meldevo.tool.sendGift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldevo.tool.Logd;
import com.meldevo.util.ResUtil;

public class GiftFrameLayout extends FrameLayout {
	
	// region =================== variables

	private Context mContext;
	private LayoutInflater mInflater; // 布局装载器对象
	
	/**
	 * The banner block that flies in from the left.
	 */
	RelativeLayout anim_rl;
	// 礼物
	ImageView anim_gift;
	// 赠送人
	TextView anim_nickname;
	// 动画礼物数量
	TextView anim_num;
	// 动画累加数量
	LinearLayout anim_num_layout;
	// 用于计算动画展示的数量
	GiftSendModel sendModel;
	// 7.初始星星个数
	int starNum = 1;
	// 8.当前礼物叠加数
	int repeatCount = 0;
	
	/**
	 * True from the start of the fly-in until the fade-out ends.
	 */
	private boolean isShowing = false;
	
	/**
	 * True while the intro or a count animation runs; addNumAnimation then queues the call instead
	 * of starting another animation.
	 */
	private boolean isNumloading = false;
	
	private Giftinterface giftinterface;

	// endregion

	int handlerRepeat = 3;
	/**
	 * new Handler() binds to the Looper of the thread that builds this view, so runnable runs on
	 * that thread.
	 */
	Handler handler = new Handler();
	// 倒计时结束后移除礼物动画
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// Trace: handlerRepeat 3 goes to 2, then 1, then 0 on ticks 500 ms apart. The third
			// tick cancels the repost it just made and starts the fade, about 1.5 s after the
			// first post.
			handlerRepeat--;
			handler.postDelayed(this, 500);
			if(handlerRepeat <= 0){
				handler.removeCallbacks(this);
				removeGiftAnimation();
			}
		}
	};
	
	public GiftFrameLayout(Context context) {
		this(context, null);
	}

	public GiftFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		initView();
	}

	private void initView() {
		
		// Inflated without attaching, then added once at addView below, so it is the only child.
		View view = mInflater.inflate(ResUtil.getLayoutId(mContext, "ilong_chat_view_gift"), this , false);
		anim_rl = (RelativeLayout) view.findViewById(ResUtil.getId(mContext, "animation_person_rl"));
		anim_gift = (ImageView) view.findViewById(ResUtil.getId(mContext, "animation_gift"));
		anim_num = (TextView) view.findViewById(ResUtil.getId(mContext, "animation_num"));
		anim_nickname = (TextView) view.findViewById(ResUtil.getId(mContext, "gift_usernickname_tv"));
		anim_num_layout = (LinearLayout) view.findViewById(ResUtil.getId(mContext, "animation_num_layout"));
		
		addView(view);
		
	}
	
	
	/** 用户点击确定发送的礼物之后隐藏掉不要显示的view */
	public void hideView() {
		// Kept hidden so they appear only when their animators start or end.
		anim_gift.setVisibility(View.INVISIBLE);// 礼物先隐藏起来，然会慢慢显示
		anim_num_layout.setVisibility(View.INVISIBLE);// 隐藏连击动画数字
	}
	
	public GiftSendModel getSendModel() {
		return sendModel;
	}

	/**
	 * An empty nickname leaves the previous text on screen.
	 */
	public void setSendModel(GiftSendModel sendModel) {
		this.sendModel = sendModel;
		if(!TextUtils.isEmpty(sendModel.getNickname())){
			anim_nickname.setText(sendModel.getNickname());
		}
	}

	public boolean isShowing() {
		return isShowing;
	}

	/**
	 * The returned set is already started. The count resets to "1" when the fly-in starts.
	 */
	public AnimatorSet startAnimation(GiftSendModel model , Giftinterface giftinterface) {
		
		// Kept for removeGiftAnimation, which calls finishAllAnimation after the fade.
		this.giftinterface = giftinterface;
		this.hideView();
		
		// 第一波：从startValueX=-getWidth()飞到endValueX=0
		ObjectAnimator flyFromLtoR = GiftAnimationUtil.createFlyFromLtoR(
				anim_rl, -getWidth(), 0, 400,
				new OvershootInterpolator());
		// Both fly-ins start getWidth() pixels left of their place, so a view not yet laid out
		// (width 0) does not move. Once the fly-in starts, calls to addNumAnimation are queued.
		flyFromLtoR.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				setVisibility(View.VISIBLE);
				setAlpha(1.0f);
				isShowing = true;
				isNumloading = true;

				// 开场动画赠送的礼物个数
				anim_num.setText("1");
				Log.i("TAG", "flyFromLtoR A start");
			}
		});

		// 发送礼物的image
		ObjectAnimator flyFromLtoR2 = GiftAnimationUtil.createFlyFromLtoR(
				anim_gift, -getWidth(), 0,
				400, new DecelerateInterpolator());
		flyFromLtoR2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				anim_gift.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The count appears only after the gift icon has landed.
				anim_num_layout.setVisibility(View.VISIBLE);
			}
		});

		// 赠送礼物数量动画
		ObjectAnimator scaleGiftNum = GiftAnimationUtil.scaleGiftNum(
				anim_num_layout, 0);
		scaleGiftNum.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}
		});

		AnimatorSet animatorSet = GiftAnimationUtil.startAnimation(
				flyFromLtoR, flyFromLtoR2, scaleGiftNum);
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// 判断是否有叠加数
				isNumloading = false;
				// Each repeat queued during the intro is used up one at a time: repeatCount 2
				// plays one count animation here, and that one's end plays the last.
				if (repeatCount > 0) {
					Logd.i("66");
					// 有叠加数，直接给个一
					repeatCount--;
					addNumAnimation();
				} else {
					Logd.i("77");
					// 没有叠加数 自动移除
					handlerRepeat = 3;
					// Resetting handlerRepeat restarts the countdown at three ticks.
					handler.postDelayed(runnable, 500);
				}
			}
		});
		
		return animatorSet;
	}

	/**
	 * 移除礼物动画
	 */
	private void removeGiftAnimation() {
		
		ObjectAnimator fadeAnimator = GiftAnimationUtil.createFadeAnimator(this, 0.0f, -100.0f, 300, 500);
		fadeAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Once the fade ends, isShowing turns false, so callers can tell the view is free.
				setVisibility(View.INVISIBLE);
				isShowing = false;
				
			}
		});
		ObjectAnimator fadeAnimator2 = GiftAnimationUtil.createFadeAnimator(this, 100.0f, 0.0f, 20, 0);
		
		AnimatorSet animatorSet2 =  GiftAnimationUtil.startAnimation(fadeAnimator, fadeAnimator2);
		animatorSet2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				giftinterface.finishAllAnimation();
				// The star count resets only after the whole fade set ends.
				starNum = 1;
			}
		});
	}

	/** 增加连击数动画 **/
	public void addNumAnimation() {

		/**
		 * 如果在连击第一轮动画没有结束时候，再去连击的话，我们就记录起来，
		 * 一轮动画结束之后再去连击动画
		 */
		if (isNumloading) {
			Logd.i("11");
			// Remembered, then replayed by whichever end listener runs next.
			repeatCount++;
			return;
		}

		// Cancels a pending removal so the banner stays during the count; the end listener posts a
		// new countdown.
		handler.removeCallbacks(runnable);// 移除自动删除礼物的操作

		ObjectAnimator scaleGiftNum = GiftAnimationUtil.scaleGiftNum(anim_num_layout, 0);
		scaleGiftNum.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				// Set at start so repeat calls during the scale are queued.
				isNumloading = true;
				// 5.4连击数量++
				sendModel.setGiftCount(sendModel.getGiftCount() + 1);
				anim_num.setText(sendModel.getGiftCount() + "");
				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				isNumloading = false;
				// 判断一下，其动画执行过程中，是否有数据过来
				if (repeatCount > 0) {
					Logd.i("33");
					// 有叠加数，直接给个一
					repeatCount--;
					addNumAnimation();
				} else {
					Logd.i("44");
					// 没有叠加数 自动移除
					// 如果一段时间之后还是没有数据过来，那么此view就会从屏幕上消失
					handlerRepeat = 3;
					handler.postDelayed(runnable, 500);
				}
			}
		});
		
		scaleGiftNum.start();
	}
	
	/**
	 * Told when the fade-out set has finished.
	 */
	public interface Giftinterface{
		public void finishAllAnimation();
	}
}
