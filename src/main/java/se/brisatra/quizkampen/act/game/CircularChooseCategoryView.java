/*
 * Builds the category-choice screen: a header holding a fixed heading and the opponent's name,
 * above a CakeContainer that is 80% of the screen width. The header fades in as soon as the view
 * is built, and a sound is scheduled shortly after the fade starts. This view passes itself to the
 * CakeContainer as its ChooseCategoryListener. On a pick, it stores the question set on the round,
 * animates the cakes out and fades the header out. When that fade ends, it hands itself to
 * GameActivity.viewAnimatedOffScreen and then drops its activity reference.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class CircularChooseCategoryView extends RelativeLayout implements ChooseCategoryListener, CleanableView{
	private final int ANIMATION_DURATION_IN = 400;
	private final int ANIMATION_DURATION_OUT = 1000;
	CakeContainer cakeContainer;
	private RelativeLayout header;
	private int screenWidth, screenHeight;
	private GameActivity offScreenAnimation;
	private QkRound round;
	private User opponent;
	/**
	 * A single-thread scheduler shared by every instance, so the sound task runs on this
	 * background thread and not on the UI thread.
	 */
	private final static ScheduledExecutorService worker = 
			  Executors.newSingleThreadScheduledExecutor();

	public CircularChooseCategoryView(Context context, int screenWidth, int screenHeight, GameActivity offScreenAnimation, QkRound round, User opponent) {
		super(context);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.offScreenAnimation = offScreenAnimation;
		this.round = round;
		this.opponent = opponent;
		initGUI();
	}
	@Override
	public void cleanView(){
		offScreenAnimation = null;
		opponent = null;
		round = null;
		cakeContainer.clearView();
		cakeContainer = null;
	}

	public void initGUI(){
		header = new RelativeLayout(getContext());
		// The header id is what the BELOW rule for cakeLayout refers to. The text ids 20 and 30
		// only need to be distinct within the header.
		int headerId = 600;
		header.setId(headerId);
		
		int headerTextId = 20;
		layoutHeaderText(header, headerTextId);
		int nameTextId = 30;
		// The name text is placed below the view that has headerTextId, so it sits under the
		// heading inside the header.
		layoutNameText(header, nameTextId, headerTextId);
		

		LayoutParams headerContainer = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerContainer.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(header, headerContainer);
		

		// Add cakeContainer
		int cakeWidth = (int)(0.8*(float)screenWidth);
		// For example, a screenWidth of 1080 gives a cakeWidth of 864. Both animation durations
		// are passed on, so the cakes and the header use the same timings.
		cakeContainer = new CakeContainer(getContext(), cakeWidth, round, this, ANIMATION_DURATION_IN, ANIMATION_DURATION_OUT);
		LayoutParams cp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		int cakeTopMargin = (int)(0.1f*(float)screenHeight);
		cp.setMargins(0,0,0,0);
		cp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		//Do not clip child views so animations can run outside the parent's bounds
		setClipChildren(false);
		RelativeLayout cakeLayout = new RelativeLayout(getContext());
		cakeLayout.setClipChildren(false);
		cakeLayout.addView(cakeContainer, cp);

		LayoutParams cp2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		cp2.addRule(RelativeLayout.BELOW,header.getId());
		addView(cakeLayout, cp2);		
		// The fade-in starts right away at construction, not when the view is attached.
		animateOnScreen();
	}
	
	private void layoutHeaderText(RelativeLayout layout, int id){
		// The text width leaves one seventh of the screen on each side. For example, a screenWidth
		// of 1050 gives a padding of 150 and a width of 750. The height is 5% of the screen height
		// and the top margin is 10%.
		int headerTextPadding = (int)((float)screenWidth * (1.0/7.0));
		int headerTextHeight = (int)(screenHeight*0.05f);
		int headerTextWidth = screenWidth - 2*headerTextPadding;
		
		String headerText = getResources().getString(R.string.game_choose_cat_vs);
		Typeface boldFont = FeoGraphicsHelper.getBoldFont(getContext()); 
		
		FeoAutoFitTextView2 headerTextView = new FeoAutoFitTextView2(getContext());
		headerTextView.setText(headerText);
		headerTextView.setTypeface(boldFont);
		headerTextView.setSingleLine();
		FeoGraphicsHelper.addMiguelStyle1(headerTextView);
		headerTextView.setGravity(Gravity.CENTER);
		
		LayoutParams rlp3 = new LayoutParams(headerTextWidth, headerTextHeight);
		int headerTextTopMargin = (int)((float)screenHeight*0.1);
		rlp3.setMargins(0, headerTextTopMargin, 0, 0);
		rlp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(headerTextView, rlp3);
		// The id is set so that the name view's BELOW rule can find this view.
		headerTextView.setId(id);
	}
	
	private void layoutNameText(RelativeLayout layout, int id, int belowId){
		String opponentName = opponent.getName();
		float textWidthPercentage = 0.9f;
		// The name gets 90% of the screen width and 8% of the screen height, and is centred under
		// the heading.
		int textHeight = (int)(screenHeight*0.08f);
		int textWidth = (int)(screenWidth*textWidthPercentage);
		
		Typeface boldFont = FeoGraphicsHelper.getBoldFont(getContext()); 
		
		FeoAutoFitTextView2 opponentTextView = new FeoAutoFitTextView2(getContext());
		opponentTextView.setText(opponentName);
		opponentTextView.setTypeface(boldFont);
		opponentTextView.setSingleLine();
		opponentTextView.setGravity(Gravity.CENTER_HORIZONTAL);

		FeoGraphicsHelper.addMiguelStyle1(opponentTextView);
		
		LayoutParams opponentParams = new LayoutParams(textWidth, textHeight);
		opponentParams.addRule(RelativeLayout.BELOW, belowId);
		opponentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		layout.addView(opponentTextView, opponentParams);
	}
	
	private void animateOnScreen(){
		fadeInHeader(ANIMATION_DURATION_IN);
	}
	
	private void fadeInHeader(final int duration){
		Animation fadeIn = AnimationFactory.fadeInAnimation(duration, 0); 
		fadeIn.setAnimationListener(new Animation.AnimationListener(){

			// The sound is scheduled 190 ms after the fade-in starts, on the shared worker thread.
			// The activity is looked up only when the task runs.
			@Override
			public void onAnimationStart(Animation animation) {
				//Play the sound shortly after the fade-in starts
				Runnable task = new Runnable() {

					@Override
					public void run() {
						SoundHandler.getInstance(getGameActivity()).playSound(getGameActivity(), 0);
					}};
				worker.schedule(task, 190, TimeUnit.MILLISECONDS);
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		header.startAnimation(fadeIn);
	}
	
	/**
	 * Gives the anonymous listener a way to refer to this view, since inside the listener `this`
	 * means the listener.
	 */
	private View getView(){
		return this;
	}
	
	/**
	 * The delay is applied as a start offset, so the header waits as long as the cakes do.
	 */
	private void fadeOutHeader(final int duration, int delay){
		Animation alphaAnimation = AnimationFactory.fadeOutAnimation(duration, header);
		alphaAnimation.setStartOffset(delay);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The null check skips the handoff if cleanView or an earlier end has already
				// cleared the activity. Clearing it right after the handoff means the activity is
				// notified only once.
				GameActivity g = getGameActivity();
				if(g != null){
					g.viewAnimatedOffScreen(getView());
					removeOffScreenListener();
				}
			}
		});
		header.startAnimation(alphaAnimation);
	}
	
	/**
	 * The cakes and the header both start after 200 ms. The header fade lasts
	 * ANIMATION_DURATION_OUT (1000 ms), and the end of that fade is what triggers the handoff to
	 * the activity.
	 */
	private void animateViewOffScreen(){
		int delay = 200;
		cakeContainer.animateCakesOut(delay);
		fadeOutHeader(ANIMATION_DURATION_OUT, delay);
	}
	
	@Override
	public void onCategorySelected(@NonNull QkQuestionSet chosenQuestionSet) {
		round.setChosenQuestionSet(chosenQuestionSet);
		animateViewOffScreen();
	}
	
	private void removeOffScreenListener(){
		offScreenAnimation = null;
	}
	
	/**
	 * Returns null once the handoff is done or cleanView has run.
	 */
	public GameActivity getGameActivity(){
		return offScreenAnimation;
	}
}
