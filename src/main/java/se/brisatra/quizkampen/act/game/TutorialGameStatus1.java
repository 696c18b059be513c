/*
 * Shows one bubble about used moves, animates its text, activates target 0 and starts a view
 * animation, then waits for a button tap before hiding. step() posts the Runnable for state after
 * 500 ms and then sets state to -1. Each Runnable stores the next state and calls step() again, so
 * one external step() call starts the whole chain.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

@SuppressLint("ViewConstructor")
public class TutorialGameStatus1 extends TutorialBubbleView {

	/**
	 * Passed to the base constructor when an instance is built, so changing it affects only
	 * instances created afterward.
	 */
	public static int SEEN_TIME = 1;

	private int state = 0;
	private Handler handler = new Handler();

	public TutorialGameStatus1(Context context, boolean autoUpdate, AnimationFactory.VisibilityListener listener) {
		super(context, TUTORIAL_ID_GAME_STATUS_1, SEEN_TIME, autoUpdate, listener);

		String text = context.getResources().getString(R.string.tut_tactic_used_moves);
		TutorialSpeechBubble speechBubble = new TutorialSpeechBubble(text, TutorialSpeechBubble.Alignment.BOTTOM, 0);
		addSpeechBubble(speechBubble);
	}

	public void step() {
		switch (state) {
		case 0:
			handler.postDelayed(tutorialStep1, 500);
			break;

		case 1:
			handler.postDelayed(tutorialStep2, 500);
			break;
		case 2:
			handler.postDelayed(tutorialStep3, 500);
			break;
		case 3:
			handler.postDelayed(tutorialStep4, 500);
			break;
		}

		// -1 matches no case, so extra step() calls while a step is queued, or after the last one,
		// post nothing.
		state = -1;
	}

	private final Runnable tutorialStep1 = new Runnable() {

		@Override
		public void run() {
			showBubble(0);
			state = 1;
			step();
		}
	};

	private final Runnable tutorialStep2 = new Runnable() {

		@Override
		public void run() {
			beginTextAnimation();
			state = 2;
			step();
		}
	};

	private final Runnable tutorialStep3 = new Runnable() {

		@Override
		public void run() {
			setTargetActive(0, true);
			beginViewAnimation(1, 1000, 1);

			// step() then queues the button step for 500 ms later, after the view animation has
			// been started.
			state = 3;
			step();
		}
	};

	private final Runnable tutorialStep4 = new Runnable() {

		@Override
		public void run() {
			beginButtonAnimation(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// State 4 matches no case, so the tap ends the sequence with hide().
					state = 4;
					hide();
				}
			});
		}
	};

}
