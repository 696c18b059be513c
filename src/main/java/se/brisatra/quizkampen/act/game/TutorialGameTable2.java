/*
 * Plays a three-step timed tutorial: step() posts the Runnable that matches state, and each
 * Runnable does its UI work, sets the next state and calls step() again. Starting from state 0,
 * the last step runs about 1500 ms after the first call, after three 500 ms delays. That last step
 * does not call step(), so the chain ends there.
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
public class TutorialGameTable2 extends TutorialBubbleView
{
  public static int SEEN_TIME = 1;
  
  private int state = 0;
  /**
   * This Handler is made without a Looper argument, so the steps run on the thread that constructs
   * this view.
   */
  private Handler handler = new Handler();

  public TutorialGameTable2(Context context, boolean modal, AnimationFactory.VisibilityListener moveWithListener)
  {
    super(context, TUTORIAL_ID_GAME_TABLE_2, SEEN_TIME, modal, moveWithListener);
    String t1 = context.getResources().getString(R.string.tut_start_random_game);
    addSpeechBubble(new TutorialSpeechBubble(t1, TutorialSpeechBubble.Alignment.BOTTOM, 0, 0.15f));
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
      state = 2; 
      step();
    }
  };

  private final Runnable tutorialStep3 = new Runnable()
  {
    @Override
    public void run()
    {
      setTargetActive(0, true);
      beginViewAnimation(2, 1000, 1);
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
        handler.postDelayed(tutorialStep2, 500);
        break;
      case 2:
        handler.postDelayed(tutorialStep3, 500);
        break;
    }
    // Resetting state after posting means a second step() call before the posted Runnable runs
    // finds -1. That value matches no case, so nothing is scheduled twice.
    state = -1;
  }
}
