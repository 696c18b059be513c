/*
 * Shows two review bubbles in turn, each with its text animated and a button the user taps to
 * continue, then hides. step() queues the Runnable chosen by mStep on mHandler after 500 ms and
 * sets mStep to -1. The Runnables advance mStep and call step() straight away, while the two
 * button listeners do so only on tap. The sequence is bubble 0, text, wait for tap, bubble 1,
 * text, wait for tap, hide.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

public class TutorialCqmReview2 extends TutorialBubbleView {

    private final Handler mHandler = new Handler();
    private int mStep = 0;

    public TutorialCqmReview2(@NonNull Context context) {
        super(context, TUTORIAL_ID_CQM_REVIEW_2, Integer.MAX_VALUE, true, null);
        addSpeechBubble(new TutorialSpeechBubble(context.getString(R.string.workshop_tut_review_4), TutorialSpeechBubble.Alignment.BOTTOM, 0));
        addSpeechBubble(new TutorialSpeechBubble(context.getString(R.string.workshop_tut_review_5), TutorialSpeechBubble.Alignment.BOTTOM, 0));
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
            case 5:
                mHandler.postDelayed(mTutorialStep6, 500);
                break;
        }
        // Parking at -1 blocks a duplicate post if step() is called again while a Runnable is
        // pending, and makes calls after the last step no-ops.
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
                    // Unlike the last button, this tap continues: mStep 3 makes step() queue
                    // bubble 1 after 500 ms rather than hiding.
                    mStep = 3;
                    step();
                }
            });
        }
    };
    private final Runnable mTutorialStep4 = new Runnable() {
        @Override
        public void run() {
            showBubble(1);
            mStep = 4;
            step();
        }
    };
    private final Runnable mTutorialStep5 = new Runnable() {
        @Override
        public void run() {
            beginTextAnimation();
            mStep = 5;
            step();
        }
    };
    private final Runnable mTutorialStep6 = new Runnable() {
        @Override
        public void run() {
            beginButtonAnimation(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mStep 6 is past the last case, so the tap ends the sequence with hide() and
                    // nothing more is queued.
                    mStep = 6;
                    hide();
                }
            });
        }
    };
}
