/*
 * Wraps a shrinkable button with half-second bounce-in and bounce-out effects over scale and
 * alpha. animateIn and animateOut each start one animator set while cancelling the other, and the
 * listeners pass visibility and clickability between the two states. When the out animation ends
 * or is cancelled, reset returns the button to hidden, zero scale and transparent, so the next
 * animateIn starts from nothing.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import se.brisatra.quizkampen.views.ShrinkButton;

public class LifelineAnswerButton extends ShrinkButton {

    private AnimatorSet inAnimation;
    private AnimatorSet outAnimation;

    private boolean isAnimatedOut;

    public LifelineAnswerButton(Context context) {
        super(context);

        // Starts hidden and collapsed, so the in animation's 0-to-1 values begin from where the
        // view already is.
        reset();

        inAnimation = new AnimatorSet();
        inAnimation.playTogether(ObjectAnimator.ofFloat(this, "scaleX", 0, 1), ObjectAnimator.ofFloat(this, "scaleY", 0, 1), ObjectAnimator.ofFloat(this, "alpha", 0, 1));

        inAnimation.addListener(inAnimatorListener);
        inAnimation.setInterpolator(new BounceInterpolator());
        inAnimation.setDuration(500);

        outAnimation = new AnimatorSet();
        outAnimation.playTogether(ObjectAnimator.ofFloat(this, "scaleX", 1, 0), ObjectAnimator.ofFloat(this, "scaleY", 1, 0), ObjectAnimator.ofFloat(this, "alpha", 1, 0));

        outAnimation.addListener(outAnimatorListener);
        outAnimation.setInterpolator(new BounceInterpolator());
        outAnimation.setDuration(500);

    }

    public void reset() {
        setVisibility(View.GONE);
        ViewHelper.setScaleX(this, 0f);
        ViewHelper.setScaleY(this, 0f);
        ViewHelper.setAlpha(this, 0f);
    }

    public void animateIn() {
        // Clearing the flag lets a later animateOut run again. Cancelling the out set makes its
        // listener call reset, which sets GONE, so VISIBLE has to be set after the cancel.
        isAnimatedOut = false;
        outAnimation.cancel();
        setVisibility(View.VISIBLE);
        inAnimation.start();
    }

    public void animateOut() {
        // Repeat calls while the button is already out or leaving are ignored and do not restart
        // the shrink.
        if (!isAnimatedOut) {
            isAnimatedOut = true;
            inAnimation.cancel();
            outAnimation.start();
            // Clicks are turned off right after the cancel, so the button cannot be pressed while
            // it fades.
            setClickable(false);
        }
    }


    final Animator.AnimatorListener inAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            setVisibility(View.VISIBLE);
            requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The button becomes clickable only once the bounce has finished.
            setClickable(true);
            requestLayout();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    final Animator.AnimatorListener outAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            reset();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            reset();
        }
    };


}
