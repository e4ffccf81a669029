package com.meldevo.tool.sendGift;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.View;

/**
 * Animators of the gift banner. startAnimation plays the given animators one after another and
 * starts the set itself.
 */
public class GiftAnimationUtil {

    /**
     * Moves target horizontally from start to end (translationX).
     */
    public static ObjectAnimator createFlyFromLtoR(final View target, float start, float end, int duration,
                                                   TimeInterpolator interpolator) {
        // translationX is relative to the view's laid-out position, so start and end are pixel
        // offsets, not screen coordinates.
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationX", start, end);
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * One pulse of the combo number (grows, then settles back to normal size); num is how many
     * extra times the pulse repeats, 0 plays it once.
     */
    public static ObjectAnimator scaleGiftNum(final View target, int num) {
        // Keyframes: 1.7x at the start, down to 0.8x, ending at 1.0x, all within 400 ms.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.7f, 0.8f, 1.0f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.7f, 0.8f, 1.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, scaleX, scaleY);
        animator.setDuration(400);
        // A repeat count, not a total: num 2 plays the pulse 3 times, 1200 ms in all.
        animator.setRepeatCount(num);
        return animator;
    }

    /**
     * Moves target vertically from start to end (translationY) while it fades out, after
     * startDelay ms.
     */
    public static ObjectAnimator createFadeAnimator(final View target, float start, float end, int duration,
                                                    int startDelay) {
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("translationY", start, end);
        // Alpha always ends at 0, so a reused view needs its alpha set back to 1.
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, translationY, alpha);
        // Inside a sequential set the delay adds to the gap after the previous animator.
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Plays the animators in the given order and starts the set; the returned set is already
     * running (listeners added to it still get its end).
     */
    public static AnimatorSet startAnimation(ObjectAnimator... animators) {
        AnimatorSet animSet = new AnimatorSet();
        // Each animator starts when the previous one ends; the total length is the sum of
        // durations and start delays.
        animSet.playSequentially(animators);
        animSet.start();
        return animSet;
    }
}
