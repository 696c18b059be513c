/*
 * Walks a review tutorial through timed steps: show a speech bubble, animate its text, then wait
 * for a button tap, optionally repeating that for a second bubble before hiding. step() posts the
 * Runnable matching mStep to mHandler with a 500 ms delay and then sets mStep to -1. Each Runnable
 * stores the next index before calling step() again, so the chain advances one post at a time. The
 * caller only has to call step() once to start it; calls made while a step is pending find -1 and
 * do nothing.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

@SuppressLint("ViewConstructor")
public class TutorialCqmReview0 extends TutorialBubbleView {

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the view, and every step runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Read only when the first button is tapped, to choose between moving on to bubble 1 and
     * hiding.
     */
    private final boolean mShowBothSteps;
    private int mStep = 0;

    public TutorialCqmReview0(@NonNull Context context, @Nullable AnimationFactory.VisibilityListener listener, boolean showBoth) {
        super(context, TUTORIAL_ID_CQM_REVIEW_0, Integer.MAX_VALUE, true, listener);
        mShowBothSteps = showBoth;
        // Order matters: with showBoth the review_1 text is bubble 0 and review_2 is bubble 1;
        // without it review_2 becomes bubble 0, so showBubble(0) shows it first.
        if (showBoth) {
            addSpeechBubble(new TutorialSpeechBubble(context.getString(R.string.workshop_tut_review_1), TutorialSpeechBubble.Alignment.BOTTOM, 0));
        }
        addSpeechBubble(new TutorialSpeechBubble(context.getString(R.string.workshop_tut_review_2), TutorialSpeechBubble.Alignment.BOTTOM, 0));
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
            case 3:
                mHandler.postDelayed(mTutorialStep4, 500);
                break;
            case 4:
                mHandler.postDelayed(mTutorialStep5, 500);
                break;
        }
        // Parking at -1 after posting means a second step() before the Runnable runs matches no
        // case, so a step is never queued twice; states past the last case also end up here.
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
            beginButtonAnimation(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With both steps, bubble 1 is shown at once, and step() with 3 queues its
                    // text animation 500 ms later, after which step 5 waits for the second tap.
                    mStep = 3;
                    if (mShowBothSteps) {
                        showBubble(1);
                        step();
                    } else {
                        hide();
                    }
                }
            });
        }
    };
    private final Runnable mTutorialStep4 = new Runnable() {
        @Override
        public void run() {
            beginTextAnimation();
            mStep = 4;
            step();
        }
    };
    private final Runnable mTutorialStep5 = new Runnable() {
        @Override
        public void run() {
            beginButtonAnimation(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStep = 5;
                    hide();
                }
            });
        }
    };
}
