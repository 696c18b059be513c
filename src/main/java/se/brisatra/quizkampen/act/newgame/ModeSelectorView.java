/*
 * Builds a square game-mode picker: a centred background and shadow layer with two stacked buttons
 * on top, the upper one for classic mode and the lower one for lifeline mode. The constructor
 * builds every child at once through initSelector, with all sizes derived from selectorWidth. The
 * owner calls animateButtonsIn to reveal it. A click on either button plays the out-animation,
 * calls listener.selected() straight away, and calls the mode-specific listener method only when
 * the background animation ends. clear() drops the listener, the helpers and the icon reference
 * when the view is no longer needed.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoAutoFitSameTextSize;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoShrinkTextOnTouchHelper;
import se.brisatra.quizkampen.views.FeoShrinkTouchListner;
import se.brisatra.quizkampen.views.ModeSelectorTextView2;
import se.brisatra.quizkampen.views.NotificationView;

public class ModeSelectorView extends RelativeLayout implements FeoShrinkTouchListner{

    /**
     * Static, so every instance shares this single background thread; it only runs the delayed
     * intro sound so that sound playback stays off the UI thread.
     */
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * View id given to the top button so that the bottom button's BELOW rule can refer to it.
     */
    private final int TOP_ID = 100;
    private final int ANIMATION_DURATION = 500;
    /**
     * Pressed-state scale for both the title text and the lightning icon; a 40 px title shrinks to
     * 34 px.
     */
    private final float SHRINK_RATIO = 0.85f;

    private ModeSelectorTextView2 topTitle;
    private ModeSelectorTextView2 bottomTitle;
    private RelativeLayout topSelectorButton;
    private RelativeLayout bottomSelectorButton;
    private LinearLayout lightning;
    private LinearLayout bg;
    private LinearLayout shadow;

    /**
     * Two ready-made layout params with identical rules and only the size differing, so swapping
     * them in normalState/pressedState resizes the icon without moving it.
     */
    private RelativeLayout.LayoutParams lightningLpNormal;
    private RelativeLayout.LayoutParams lightningLpPressed;
    private FeoAutoFitSameTextSize sameTextSize;

    private float titleFontSize;
    private float selectorWidth;

    private ModeSelectorListner listener;

    private FeoShrinkTextOnTouchHelper helperBottom;
    private FeoShrinkTextOnTouchHelper helperTop;


    public ModeSelectorView(Context context, float selectorWidth, ModeSelectorListner listener) {
        super(context);

        // Only the bottom helper gets this view as its FeoShrinkTouchListner, which links
        // normalState and pressedState to the bottom button; the top helper gets no listener.
        helperBottom = new FeoShrinkTextOnTouchHelper(this);
        helperTop = new FeoShrinkTextOnTouchHelper();

        this.selectorWidth = selectorWidth;
        this.listener = listener;
        initSelector(context);
    }

    /**
     * The buttons slide in from opposite edges while the background scales and fades in over the
     * same 500 ms. The shadow waits for the background.
     */
    public void animateButtonsIn(){
        Animation animation = AnimationFactory.inFromTopAnimation(ANIMATION_DURATION, null);
        topSelectorButton.startAnimation(animation);

        Animation animation2 = AnimationFactory.inFromBottomAnimation(ANIMATION_DURATION, null);
        bottomSelectorButton.startAnimation(animation2);

        Animation animation3 = AnimationFactory.scaleInAnimation(ANIMATION_DURATION, null);

        animation3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {

                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        SoundHandler.getInstance(getContext()).playSound(getContext(), 0);
                    }
                };

                bg.setVisibility(View.VISIBLE);
                // The sound is delayed 190 ms so that it lands part-way into the 500 ms scale-in
                // rather than at its first frame.
                worker.schedule(task, 190, TimeUnit.MILLISECONDS);

            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
            }
        });

        Animation animationAlpha = AnimationFactory.fadeInAnimation(ANIMATION_DURATION, 0);

        // Passing false lets each child animation keep its own interpolator instead of sharing the
        // set's.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation3);
        animationSet.addAnimation(animationAlpha);
        bg.startAnimation(animationSet);


        animationAlpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shadow.setVisibility(View.VISIBLE);

            }
        });

        Animation animation4 = AnimationFactory.fadeInAnimation(ANIMATION_DURATION, 0);
        // A 500 ms start offset makes the shadow fade run from 500 to 1000 ms, after the
        // background animation.
        animation4.setStartOffset(ANIMATION_DURATION);

        shadow.startAnimation(animation4);
    }

    /**
     * The argument l is attached only to the background set, so the caller's onAnimationEnd fires
     * when the background is gone, at about 100 + 500 = 600 ms. The shadow fades over 250 ms with
     * no delay, so it disappears first.
     */
    private void animateButtonsOut(Animation.AnimationListener l) {

        // Notifies the owner before any animation starts; the specific mode callback comes later
        // through l.
        listener.selected();

        int animationDelay = 100;

        Animation animation = AnimationFactory.outToTopAnimation(ANIMATION_DURATION, null);
        animation.setStartOffset(animationDelay);
        // fillAfter keeps each view in its end (out-of-view or faded) state after the animation
        // ends instead of snapping back.
        animation.setFillAfter(true);
        topSelectorButton.startAnimation(animation);

        Animation animation2 = AnimationFactory.outToBottomAnimation(ANIMATION_DURATION, null);
        animation2.setStartOffset(animationDelay);
        animation2.setFillAfter(true);
        bottomSelectorButton.startAnimation(animation2);

        Animation animation3 = AnimationFactory.scaleOutAnimation(ANIMATION_DURATION, null);
        animation3.setFillAfter(true);

        Animation animationAlpha = AnimationFactory.fadeOutAnimation(ANIMATION_DURATION, 0);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation3);
        animationSet.addAnimation(animationAlpha);
        animationSet.setStartOffset(animationDelay);
        animationSet.setAnimationListener(l);
        animationSet.setFillAfter(true);
        bg.startAnimation(animationSet);

        Animation animation4 = AnimationFactory.fadeOutAnimation(ANIMATION_DURATION/2, 0);
        animation4.setFillAfter(true);
        shadow.startAnimation(animation4);

    }

    /**
     * Title boxes are a fixed share of the selector width; at selectorWidth 400 they are 220 px
     * wide and 60 px high.
     */
    private int getTitleWidth(){
        return (int) (selectorWidth * 0.55f);
    }

    private int getTitleHeight(){
        return (int) (selectorWidth * 0.15f);
    }

    private void addTopSelector(){
        // The button height comes from the aspect ratio of the game_mode_1 drawable, not from its
        // own background; at width 400 and a ratio of 2.0 the height is 200.
        float widthPerHeightRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.game_mode_1);
        int height = (int) (selectorWidth / widthPerHeightRatio);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) selectorWidth, height);

        topSelectorButton = new RelativeLayout(getContext());
        topSelectorButton.setBackgroundResource(R.drawable.mode_selector_top);
        topSelectorButton.setClickable(true);
        topSelectorButton.setId(TOP_ID);


        topTitle = new ModeSelectorTextView2(getContext(), Color.parseColor("#5987ac"));
        String titleString = getContext().getString(R.string.mode_select_classic);
        topTitle.setText(titleString);

        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(getTitleWidth(), getTitleHeight());
        textLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // With a 200 px height the title sits 31 px (31.96 truncated) above the button's bottom
        // edge.
        int bottomMarginText = (int) (height * 0.15977961f);
        textLp.setMargins(0, 0, 0, bottomMarginText);

        topSelectorButton.addView(topTitle, textLp);
        topSelectorButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                topButtonClicked();
            }
        });

        topSelectorButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The handler returns false without touching the title once clear() has set
                // helperTop to null.
                boolean returnValue = false;
                if(helperTop != null){
                    int textSizeNormal = topTitle.calculatedTextSize;
                    // The pressed size is recomputed on every touch event from the title's current
                    // calculatedTextSize, so it follows the size that FeoAutoFitSameTextSize
                    // settles on.
                    int textSizePressed = (int) (SHRINK_RATIO * (float) textSizeNormal);

                    returnValue = helperTop.handleTouch(topSelectorButton, topTitle, event, textSizePressed, textSizeNormal, 0, 0);
                }

                return returnValue;
            }
        });

        addView(topSelectorButton, rlp);
    }

    private void addBottomSelector(){

        // Sized the same way as the top button, but from the game_mode_2 drawable's aspect ratio.
        float widthPerHeightRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.game_mode_2);
        int height = (int) (selectorWidth / widthPerHeightRatio);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) selectorWidth, height);

        bottomSelectorButton = new RelativeLayout(getContext());
        bottomSelectorButton.setBackgroundResource(R.drawable.mode_selector_bottom);
        bottomSelectorButton.setClickable(true);
        // Stacks this button directly under the top button, which must already have TOP_ID;
        // addTopSelector therefore runs first in initSelector.
        rlp.addRule(RelativeLayout.BELOW, TOP_ID);


        bottomTitle = new ModeSelectorTextView2(getContext(), Color.parseColor("#8aae27"));
        String titleString = getContext().getString(R.string.mode_select_lifeline);
        bottomTitle.setText(titleString);
        // Explicit ids are needed because the icon and notification layout rules refer to the
        // title and the icon by id.
        bottomTitle.setId(352677);

        // The icon's drop shadow reuses the title's black-shadow radius and offsets, so the icon
        // and the text are shadowed alike.
        int dxShadow = (int) bottomTitle.getBlackShadowRadius();
        int positionX = (int) bottomTitle.getBlackShadowDx();
        int positionY = (int) bottomTitle.getBlackShadowDy();
        Bitmap b = FeoGraphicsHelper.dropShadowOnBitmap(getContext(), R.drawable.game_mode_2_icon, dxShadow, 0.35f, positionX, positionY);

        int iconMargin = DpHelper.asIntPixels(5,getContext());

        lightning = new LinearLayout(getContext());
        float whRatio = (float)b.getWidth() / (float)b.getHeight();
        // The icon is 8% of the selector width, and its height keeps the bitmap's proportions. At
        // width 400 and a 50×100 bitmap this gives 32×64 normal and 27×54 pressed.
        int lightningWidth = (int) (selectorWidth * 0.08f);
        int lightningHeight = (int) (lightningWidth / whRatio);

        BitmapDrawable bd = new BitmapDrawable(b);
        lightning.setBackgroundDrawable(bd);
        lightning.setId(315635);

        lightningLpNormal = new RelativeLayout.LayoutParams(lightningWidth, lightningHeight);
        lightningLpNormal.setMargins(0, iconMargin, 0, 0);
        // The icon is added before the title it is placed BELOW; RelativeLayout resolves rules by
        // id, so the order in which children are added does not matter here.
        lightningLpNormal.addRule(RelativeLayout.BELOW, bottomTitle.getId());
        lightningLpNormal.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomSelectorButton.addView(lightning, lightningLpNormal);
        lightningLpPressed = new RelativeLayout.LayoutParams((int)(lightningWidth * SHRINK_RATIO), (int)(lightningHeight * SHRINK_RATIO));
        lightningLpPressed.setMargins(0, iconMargin, 0, 0);
        lightningLpPressed.addRule(RelativeLayout.BELOW, bottomTitle.getId());
        lightningLpPressed.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(getTitleWidth(), getTitleHeight());
        textLp.addRule(RelativeLayout.CENTER_HORIZONTAL);


        // With a 200 px height the title starts 24 px below the button's top edge (24.24
        // truncated).
        int topMarginText = (int) (height * 0.121212125f);
        textLp.setMargins(0, topMarginText, 0, 0);

        bottomSelectorButton.addView(bottomTitle, textLp);
        bottomSelectorButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomButtonClicked();
            }
        });

        bottomSelectorButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int textSizeNormal = bottomTitle.calculatedTextSize;
                int textSizePressed = (int) (SHRINK_RATIO * (float) textSizeNormal);

                // Unlike the top handler this one does not check for null, so it relies on
                // helperBottom being set.
                return helperBottom.handleTouch(bottomSelectorButton, bottomTitle, event, textSizePressed, textSizeNormal, 0, 0);

            }
        });

        // The notification badge is added only when the settings helper asks for it. It sits under
        // the title, to the right of the icon, 2 dp lower.
        if(QkSettingsHelper.shouldShowNewGameModeNotfication(getContext())){
            NotificationView nv = new NotificationView(getContext());
            RelativeLayout.LayoutParams nLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            nLp.addRule(RelativeLayout.BELOW, bottomTitle.getId());
            nLp.addRule(RelativeLayout.RIGHT_OF, lightning.getId());
            int nTopMargin = DpHelper.asIntPixels(2, getContext());
            nLp.setMargins(0, nTopMargin, 0,0);
            bottomSelectorButton.addView(nv, nLp);
        }

        addView(bottomSelectorButton, rlp);

    }

    /**
     * A square of selectorWidth centred in this layout. It is added before the buttons, so it is
     * drawn beneath them.
     */
    private void addBackground(){
        bg = new LinearLayout(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) selectorWidth, (int) selectorWidth);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        bg.setLayoutParams(lp);
        bg.setVisibility(View.INVISIBLE);
        bg.setBackgroundResource(R.drawable.cat_bg);
        addView(bg);
    }

    /**
     * Same square and centring as the background. It is added after it, so it is drawn over the
     * background but under the buttons.
     */
    private void addShadow(){

        shadow = new LinearLayout(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) selectorWidth, (int) selectorWidth);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        shadow.setLayoutParams(lp);
        shadow.setBackgroundResource(R.drawable.cat_shadows);
        shadow.setVisibility(View.INVISIBLE);

        addView(shadow);
    }

    /**
     * The order matters: the background and shadow first, so they are drawn underneath; the top
     * button before the bottom one for the BELOW rule; and the shared text sizing last, once both
     * titles exist.
     */
    private void initSelector(Context context){

        addBackground();
        addShadow();
        addTopSelector();
        addBottomSelector();
        sameTextSize = new FeoAutoFitSameTextSize(topTitle, bottomTitle);
    }

    /**
     * Classic mode is reported only when the out-animation ends. The click listeners are then
     * dropped so that a second tap cannot restart it; the touch listeners stay, so the press
     * feedback still works.
     */
    private void topButtonClicked(){
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.classicModeSelected();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        animateButtonsOut(animationListener);

        removeClickListners();
    }

    private void removeClickListners(){
        topSelectorButton.setOnClickListener(null);
        bottomSelectorButton.setOnClickListener(null);

    }

    /**
     * Same flow as topButtonClicked, ending in lifelineModeSelected.
     */
    private void bottomButtonClicked(){

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.lifelineModeSelected();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        animateButtonsOut(animationListener);

        removeClickListners();
    }

    /**
     * Puts the lightning icon back to its normal size after a press.
     */
    @Override
    public void normalState() {
        lightning.setLayoutParams(lightningLpNormal);
    }

    /**
     * Shrinks the lightning icon by SHRINK_RATIO while the button is pressed.
     */
    @Override
    public void pressedState() {
        lightning.setLayoutParams(lightningLpPressed);
    }

    /**
     * Releases the listener, both touch helpers and the icon reference, and has the shared
     * text-size helper release its own references.
     */
    public void clear(){
        lightning = null;
        listener = null;
        helperBottom = null;
        helperTop = null;
        sameTextSize.clear();
    }
}
