/*
 * Chains four tutorial steps through a Handler with delays of 500, 1000, 500 and 600 ms, about
 * 2600 ms from the first step() call at state 0. Each Runnable acts on the view, stores the next
 * state and calls step(). step() posts the matching Runnable and clears state to -1. tutorialStep4
 * moves to state 4, for which step() has no case, so nothing further is posted.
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
public class TutorialLifelines3 extends TutorialBubbleView
{
  public static int SEEN_TIME = 1;
  
  private int state = 0;
  /**
   * Every step runs on the Looper of the thread that built this view.
   */
  private Handler handler = new Handler();

  public TutorialLifelines3(Context context, boolean modal, AnimationFactory.VisibilityListener moveWithListener)
  {
    super(context, TUTORIAL_ID_LIFELINES_3, SEEN_TIME, modal, moveWithListener);
    String t1 = context.getString(R.string.tut_ll_use_guard);
    addSpeechBubble(new TutorialSpeechBubble(t1, TutorialSpeechBubble.Alignment.BOTTOM, R.drawable.tutorial_powerup_icon_3));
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
      // This flag is false from step 2 until tutorialStep4 restores it to true.
      setCloseOnClickTarget(false);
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
      state = 3;
      step();
    }
  };
  
  
  private final Runnable tutorialStep4 = new Runnable()
  {
    @Override
    public void run()
    {
      beginTryAnimation(0);
      setCloseOnClickTarget(true);
      state = 4;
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
        handler.postDelayed(tutorialStep3, 500);
        break;
      case 3:
        handler.postDelayed(tutorialStep4, 600);
        break;
        
    }
    // Clearing state here keeps a duplicate step() call from posting the same Runnable again
    // before it runs.
    state = -1;
  }

}
