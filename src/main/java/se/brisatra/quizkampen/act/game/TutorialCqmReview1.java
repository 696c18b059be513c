/*
 * Runs a one-bubble review tutorial that ends by activating and animating a target instead of
 * waiting for a button. As in the other tutorials, step() posts the Runnable for mStep after 500
 * ms and parks mStep at -1. Each Runnable sets the next index and calls step() again, giving the
 * order bubble, text animation, target.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

public class TutorialCqmReview1 extends TutorialBubbleView {

    private final Handler mHandler = new Handler();
    private int mStep = 0;

    public TutorialCqmReview1(@NonNull Context context) {
        super(context, TUTORIAL_ID_CQM_REVIEW_1, Integer.MAX_VALUE, true, null);
        addSpeechBubble(new TutorialSpeechBubble(context.getString(R.string.workshop_tut_review_3), TutorialSpeechBubble.Alignment.BOTTOM, 0));
    }

    public void step() {
        switch (mStep) {
            case 0:
                mHandler.postDelayed(mTutorialStep1, 500);
                break;
            case 1:
                mHandler.postDelayed(mTutorialStep2, 500);
                break;
            case 2:
                mHandler.postDelayed(mTutorialStep3, 500);
                break;
        }
        // -1 matches no case, so repeat calls while a post is pending queue nothing.
        mStep = -1;
    }

    private final Runnable mTutorialStep1 = new Runnable() {
        @Override
        public void run() {
            showBubble(0);
            mStep = 1;
            step();
        }
    };
    private final Runnable mTutorialStep2 = new Runnable() {
        @Override
        public void run() {
            beginTextAnimation();
            mStep = 2;
            step();
        }
    };
    private final Runnable mTutorialStep3 = new Runnable() {
        @Override
        public void run() {
            // Final step: target 0 is made active and animated, and setCloseOnClickTarget(true) is
            // set with it. mStep 3 matches no case, so the following step() only parks the machine
            // at -1.
            setTargetActive(0, true);
            beginTryAnimation(0);
            setCloseOnClickTarget(true);
            mStep = 3;
            step();
        }
    };
}
