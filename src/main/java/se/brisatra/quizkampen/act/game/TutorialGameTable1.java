/*
 * Shows one bubble about starting a new game, animates its text, then activates target 0 and calls
 * beginViewAnimation. step() posts the Runnable for state after 500 ms and sets state to -1, and
 * each Runnable sets the next state before calling step() again.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

@SuppressLint("ViewConstructor")
public class TutorialGameTable1 extends TutorialBubbleView {

	/**
	 * Read once, when the constructor passes it to the base class.
	 */
	public static int SEEN_TIME = 1;

	private int state = 0;
	private Handler handler = new Handler();

	public TutorialGameTable1(Context context, boolean autoUpdate, AnimationFactory.VisibilityListener listener) {
		super(context, TUTORIAL_ID_GAME_TABLE_1, SEEN_TIME, autoUpdate, listener);

		String text = context.getResources().getString(R.string.tut_start_new_game);
		TutorialSpeechBubble speechBubble = new TutorialSpeechBubble(text, TutorialSpeechBubble.Alignment.BOTTOM, 0, 0.15f);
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
		}

		// -1 matches no case, so repeated step() calls while a post is pending queue nothing.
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
			// Last step: it neither advances state nor calls hide(), so state stays -1, any later
			// step() is a no-op, and no code here hides the bubble.
			setTargetActive(0, true);
			beginViewAnimation(2, 1000, 1);
		}
	};
}
