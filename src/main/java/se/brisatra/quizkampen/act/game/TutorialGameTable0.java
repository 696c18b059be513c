/*
 * Shows a top-aligned bubble asking for a username, animates its text, then activates target 0 and
 * a button whose tap goes to the listener supplied by the caller. Each step is posted 500 ms after
 * the last, with state parked at -1 between posts. The final step neither advances state nor calls
 * hide(), so what follows the tap is left to that listener.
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
public class TutorialGameTable0 extends TutorialBubbleView {

	/**
	 * Integer.MAX_VALUE, where the other game tutorials pass 1 to the same constructor argument.
	 */
	public static int SEEN_TIME = Integer.MAX_VALUE;

	private int state = 0;
	private Handler handler = new Handler();
	private View.OnClickListener onClickListener;

	public TutorialGameTable0(Context context, boolean autoUpdate, AnimationFactory.VisibilityListener listener, View.OnClickListener clickListener) {
		super(context, TUTORIAL_ID_GAME_TABLE_0, SEEN_TIME, autoUpdate, listener);

		// Held until step 3, which hands it to beginButtonAnimation.
		this.onClickListener = clickListener;
		String text = context.getResources().getString(R.string.tut_write_username);
		TutorialSpeechBubble speechBubble = new TutorialSpeechBubble(text, TutorialSpeechBubble.Alignment.TOP, 0, 0.35f);
		addSpeechBubble(speechBubble);
		// Both settings are made before the first step, so they hold for the whole sequence.
		setCloseOnClickAnywhere(false);
		setLetClickThroughDontClose(true);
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

		// -1 matches no case, so repeat step() calls while a post is pending queue nothing.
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
			// State stays -1 from the previous step(), so any later step() call does nothing.
			setTargetActive(0, true);
			beginButtonAnimation(onClickListener);
		}
	};
}
