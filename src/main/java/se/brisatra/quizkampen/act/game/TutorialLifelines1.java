/*
 * Plays a tutorial of timed steps chained through a Handler, with one pause for user input. After
 * the first text animation it activates three targets and starts a view animation, then waits in a
 * button animation until the click listener sets state 3. From there it shows a second bubble,
 * animates its text, turns targets 1 and 2 back off and starts a try animation on target 0. State
 * 21 sits between states 2 and 3. State 6 has no case, so the chain ends there.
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
public class TutorialLifelines1 extends TutorialBubbleView
{
  public static int SEEN_TIME = 1;

  private int state = 0;
  private Handler handler = new Handler();

  public TutorialLifelines1(Context context, boolean modal, AnimationFactory.VisibilityListener moveWithListener)
  {
    super(context, TUTORIAL_ID_LIFELINES_1, SEEN_TIME, modal, moveWithListener);
    String t1 = context.getString(R.string.tut_tactic_3_moves);
    addSpeechBubble(new TutorialSpeechBubble(t1, TutorialSpeechBubble.Alignment.BOTTOM, 0));

    String t2 = context.getString(R.string.tut_ll_use_5050);
    addSpeechBubble(new TutorialSpeechBubble(t2, TutorialSpeechBubble.Alignment.BOTTOM, R.drawable.tutorial_powerup_icon_1));
  }

  private final Runnable tutorialStep1 = new Runnable()
  {
    @Override
    public void run()
    {
      showBubble(0);
      state = 1;
      step();
    }
  };

  private final Runnable tutorialStep2 = new Runnable()
  {
    @Override
    public void run()
    {
      beginTextAnimation();
      // This setting stays false from here until tutorialStep6 sets it back to true.
      setCloseOnClickTarget(false);
      state = 2;
      step();
    }
  };

  private final Runnable tutorialStep2_1 = new Runnable()
  {
    @Override
    public void run()
    {
      setTargetActive(0, true);
      setTargetActive(1, true);
      setTargetActive(2, true);
      beginViewAnimation(0, 2500, 1);

      state = 21;
      step();
    }
  };

  private final Runnable tutorialStep3 = new Runnable()
  {
    @Override
    public void run()
    {
      beginButtonAnimation(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The chain resumes only here, and step 4 is posted 10 ms after the click.
          state = 3;
          step();
        }
      });
    }
  };

  private final Runnable tutorialStep4 = new Runnable()
  {
    @Override
    public void run()
    {
      // Stops the view animation started in tutorialStep2_1 before the second bubble appears.
      hideViewAnimation();
      showBubble(1);
      state = 4;
      step();
    }
  };

  private final Runnable tutorialStep5 = new Runnable()
  {
    @Override
    public void run()
    {
      beginTextAnimation();
      state = 5;
      step();
    }
  };

  private final Runnable tutorialStep6 = new Runnable()
  {
    @Override
    public void run()
    {
      setTargetActive(1, false);
      setTargetActive(2, false);
      beginTryAnimation(0);
      setCloseOnClickTarget(true);
      state = 6;
      step();
    }
  };

  // Schedules the step for the current state; each step sets the next state itself.
  public void step()
  {
    switch (state)
    {
      case 0:
        handler.postDelayed(tutorialStep1, 500);
        break;
      case 1:
        handler.postDelayed(tutorialStep2, 1000);
        break;
      case 2:
        handler.postDelayed(tutorialStep2_1, 1000);
        break;
      case 21:
        handler.postDelayed(tutorialStep3, 600);
        break;
      case 3:
        handler.postDelayed(tutorialStep4, 10);
        break;
      case 4:
        handler.postDelayed(tutorialStep5, 500);
        break;
      case 5:
        handler.postDelayed(tutorialStep6, 600);
        break;
    }
    // State is set after the post, so until the posted step runs, further step() calls match no
    // case and post nothing. The final state 6 also falls through to this line.
    state = -1;
  }
}
