/*
 * Plays a tutorial of three bubbles about coins, chained through a Handler and paused twice on
 * button clicks. The constructor reads the user's coin totals before and after the tutorial reward
 * and formats their difference into the second bubble. Each Runnable does its UI work, sets the
 * next state and calls step(), while the button listeners resume the chain with states 3 and 6.
 * Step 5 hands both totals to the TutCoinsListener and is followed by a 4600 ms pause. Step 8
 * starts try animations on targets 1 to 3 and ends the chain.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

@SuppressLint("ViewConstructor")
public class TutorialLifelines4 extends TutorialBubbleView
{
  public static int SEEN_TIME = 1;
  
  private int state = 0;
  private Handler handler = new Handler();
  
  /**
   * These coin totals are read once in the constructor, and step 5 passes both to the listener.
   */
  private long coinsStart;
  private long coinsEnd;
  private TutCoinsListener tutCoinsListener;

  public TutorialLifelines4(Context context, boolean modal, AnimationFactory.VisibilityListener moveWithListener, QkSettingsHelper qkSettingsHelper, User user, TutCoinsListener tutCoinsListener)
  {
    super(context, TUTORIAL_ID_LIFELINES_4, SEEN_TIME, modal, moveWithListener);
    String t1 = context.getString(R.string.tut_ll_no_free);
    addSpeechBubble(new TutorialSpeechBubble(t1, TutorialSpeechBubble.Alignment.BOTTOM, 0));
    
    coinsStart = user.getCoinsBeforeTutorialRattle(qkSettingsHelper);
    coinsEnd = user.getCoinsAfterTutorialRattle();
    // This difference is the number shown in the second bubble; for example, a start of 100 and an
    // end of 250 give 150.
    long freeCoins = coinsEnd - coinsStart;
    
    String t2 = context.getString(R.string.tut_ll_start_coins);
    // The string resource is used as a format pattern, with freeCoins as its only argument.
    t2 = String.format(t2, freeCoins);
    addSpeechBubble(new TutorialSpeechBubble(t2, TutorialSpeechBubble.Alignment.BOTTOM, 0));

    String t3 = context.getString(R.string.tut_ll_use_coins);
    addSpeechBubble(new TutorialSpeechBubble(t3, TutorialSpeechBubble.Alignment.BOTTOM, 0));

    this.tutCoinsListener = tutCoinsListener;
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
      setCloseOnClickTarget(false);
      state = 2; 
      step();
    }
  };
  
  
  /**
   * Does no UI work and only moves to state 23, adding 500 ms plus the 300 ms of case 23 before
   * the button animation.
   */
  private final Runnable tutorialStep2_1 = new Runnable()
  {
    @Override
    public void run()
    {
      state = 23; 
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
      setTargetActive(0, true);
      beginViewAnimation(0, 1000, 1);
      
      // Runs about 510 ms after the first button click: 10 ms for step 4 plus 500 ms for step 5.
      tutCoinsListener.getCoins(coinsStart, coinsEnd);
      
      state = 5;
      step();
    }
  };

  private final Runnable tutorialStep6 = new Runnable()
  {
    @Override
    public void run()
    {
      // Ends the view animation begun in step 5, after the 4600 ms wait.
      hideViewAnimation();
      beginButtonAnimation(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          state = 6;
          step();
        }
      });
    }
  };
  
  private final Runnable tutorialStep7 = new Runnable()
  {
    @Override
    public void run()
    {
      showBubble(2);
      beginTextAnimation();
      setTargetActive(1, true);
      setTargetActive(2, true);
      setTargetActive(3, true);
      state = 7;
      step();
    }
  };
  
  private final Runnable tutorialStep8 = new Runnable()
  {
    @Override
    public void run()
    {
      setCloseOnClickTarget(true);
      beginTryAnimation(1);
      beginTryAnimation(2);
      beginTryAnimation(3);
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
        handler.postDelayed(tutorialStep2_1, 500);
        break;
      case 23:
        handler.postDelayed(tutorialStep3, 300);
        break;
      case 3:
        handler.postDelayed(tutorialStep4, 10);
        break;
      case 4:
        handler.postDelayed(tutorialStep5, 500);
        break;
      case 5:
        handler.postDelayed(tutorialStep6, 4600);
        break;
      case 6:
        handler.postDelayed(tutorialStep7, 500);
        break;
      case 7:
        handler.postDelayed(tutorialStep8, 500);
        break;
    }
    // State is reset after posting, so repeated step() calls while a step is pending post nothing.
    // Step 8 never calls step(), so after case 7 the state remains -1.
    state = -1;
  }
  
  /**
   * Receives the coin totals read in the constructor, as start then end, once step 5 runs.
   */
  public interface TutCoinsListener
  {
    public void getCoins(long coinsStart, long coinsEnd);
  }
}
