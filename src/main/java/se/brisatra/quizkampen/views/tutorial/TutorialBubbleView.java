/*
 * Tutorial overlay that presents a list of speech bubbles one at a time, each with an avatar and
 * an OK button, plus looping arrows that point at tutorial targets. Callers fill the list with
 * addSpeechBubble and then call showBubble with an index: this slides the previous bubble out,
 * builds a new view tree and slides it in. beginTextAnimation and beginButtonAnimation then fade
 * in the text and the button and attach the click listener. beginTryAnimation and
 * beginViewAnimation add arrow hints whose repeating animators are kept in fields so that remove
 * and hideViewAnimation can cancel them. A static flag, shared by all instances, records whether a
 * bubble is up.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

@SuppressLint("ViewConstructor")
public class TutorialBubbleView extends TutorialView {
    /**
     * Side codes for beginViewAnimation; each one picks how the arrow image is flipped or rotated
     * and where its layout margins go.
     */
    public static final int ARROW_LEFT = 0;
    public static final int ARROW_RIGHT = 1;
    public static final int ARROW_TOP = 2;
    public static final int ARROW_BOTTOM = 3;

    /**
     * Index into tutorialSpeechBubbles of the bubble on screen; -1 means none has been shown yet,
     * so showBubble has no old wrapper to slide out.
     */
    public int activeBubbleId = -1;
    public ArrayList<TutorialSpeechBubble> tutorialSpeechBubbles = new ArrayList<>();
    public static final int ANIMATION_DURATION = 500;
    /**
     * Bubble width in pixels, set once in the constructor from the inherited bounds; every bubble
     * size in showBubble is derived from it.
     */
    public int width;

    @SuppressWarnings("FieldCanBeLocal")
    private int cornerRadius;
    private FrameLayout wrapper;
    private ImageView avatarView;
    private LinearLayout viewItWrapper;
    private LinearLayout titleTextWrapper;
    private ImageShrinkTitleButton2 gotIt;
    /**
     * When positive, replaces the computed bottom margin of BOTTOM-aligned bubbles; zero keeps the
     * per-bubble fraction.
     */
    private int bottomMargin;
    /**
     * Every repeating try-it animator ever started. They repeat forever, so remove must cancel
     * them all.
     */
    private final ArrayList<ValueAnimator> tryAnimators = new ArrayList<ValueAnimator>();
    /**
     * The single repeating arrow animator from beginViewAnimation; a new call cancels the previous
     * one before replacing it.
     */
    private ValueAnimator viewAnimator;

    public TutorialBubbleView(Context context, int tutorialId, int version, boolean persistent, AnimationFactory.VisibilityListener visibilityListener) {
        super(context, tutorialId, version, persistent, visibilityListener);

        // For example, bounds 1000 wide leave a margin of 175 and a bubble width of 825.
        int horizontalMargin = (int)(bounds.width() * 0.175f);
        width = bounds.width() - horizontalMargin;
    }

    /**
     * Static, so it reflects every instance: showBubble sets it and removeChildren clears it.
     */
    private static boolean IS_SHOWING = false;

    public static boolean isShowing() {
        return IS_SHOWING;
    }

    private static void setNotShowing(){
        IS_SHOWING = false;
    }

    public void addSpeechBubble(TutorialSpeechBubble speechBubble) {
        tutorialSpeechBubbles.add(speechBubble);
    }

    @Override
    public void remove() {
        // The repeating animators are cancelled here, because otherwise they would keep running
        // and moving views after the overlay is gone.
        super.remove();
        for (ValueAnimator tryAnimator : tryAnimators) {
            tryAnimator.cancel();
        }
        tryAnimators.clear();
        if (viewAnimator != null) {
            viewAnimator.cancel();
            viewAnimator = null;
        }
        removeChildren();
    }

    private void removeChildren() {
        if (wrapper != null) {
            removeView(wrapper);
            wrapper = null;
        }

        setNotShowing();
    }

    /**
     * Slides a view in from the left after the given delay. fillAfter keeps the end position, and
     * any running animation is cancelled first so the two cannot fight. The view is made visible
     * here because showBubble leaves it GONE.
     */
    private void animateBubbleIn(View view, int delay) {
        Animation animation = AnimationFactory.inFromLeftAnimation(ANIMATION_DURATION, new OvershootInterpolator(1.01f));
        animation.setStartOffset(delay);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        view.setVisibility(View.VISIBLE);
        Animation prevAnimation = view.getAnimation();
        if (prevAnimation != null) {
            prevAnimation.cancel();
        }
        view.startAnimation(animation);
    }

    public int bottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /**
     * Slides a view out to the right and removes it once the slide ends; on old Android it is
     * removed at once with no animation.
     */
    private void animateBubbleOut(final View view) {

        if (isOldAndroid()) {
            removeView(view);
        }
        else {
            final Runnable removeViewRunnable = new RemoveViewRunnable(view);

            Animation animation = AnimationFactory.outToRightAnimation(ANIMATION_DURATION, new OvershootInterpolator(1.01f));
            animation.setFillAfter(true);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal is posted so it runs after the animation callback returns; if the
                    // view is detached and there is no handler, the view is not removed.
                    Handler handler = getHandler();
                    if (handler != null) {
                        handler.post(removeViewRunnable);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            view.setVisibility(View.VISIBLE);
            Animation prevAnimation = view.getAnimation();
            if (prevAnimation != null) {
                prevAnimation.cancel();
            }
            view.startAnimation(animation);
        }
    }

    /**
     * bubbleId must be a valid index into tutorialSpeechBubbles, or the list lookup throws. The
     * method marks the overlay as showing, slides out any previous bubble and builds a fresh
     * wrapper holding the text bubble, the avatar and the OK button. It leaves them hidden for the
     * entrance animations.
     */
    public void showBubble(int bubbleId) {
        IS_SHOWING = true;
        int previousBubbleId = activeBubbleId;
        if (previousBubbleId != -1) {
            // The old wrapper animates out while the field is reassigned, so afterwards only the
            // removal runnable still refers to it.
            animateBubbleOut(wrapper);
        }

        activeBubbleId = bubbleId;

        wrapper = new FrameLayout(getContext());
        wrapper.setClipChildren(false);

        TutorialSpeechBubble tutorialSpeechBubble = tutorialSpeechBubbles.get(activeBubbleId);

        // The margin is a fraction of the overlay height; for example, 0.1 of 1600 is 160 pixels,
        // applied at the bottom or the top depending on the alignment.
        int tutMarginBottom = (int)(bounds.height() * tutorialSpeechBubble.bottomMargin);
        FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (tutorialSpeechBubble.alignment == TutorialSpeechBubble.Alignment.BOTTOM) {
            wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // The bottomMargin field overrides this only for bottom-aligned bubbles; top-aligned
            // ones always use the fraction.
            if (bottomMargin > 0) {
                tutMarginBottom = bottomMargin;
            }
            wlp.setMargins(0, 0, 0, tutMarginBottom);
        }
        else {
            wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            wlp.setMargins(0, tutMarginBottom, 0, 0);
        }

        addView(wrapper, wlp);


        // Every size scales with the bubble width. For width 825: text padding 82 horizontally and
        // 61 vertically, avatar 231, button 277 and bottom gap 94 pixels.
        int horizontalTextPadding = (int)(width * 0.10f);
        int verticalTextPadding = (int)(width * 0.075f);
        int avatarWidth = (int)(width * 0.28f);
        int gotItWidth = (int)(avatarWidth * 1.2f);
        // This local shadows the bottomMargin field and gives the empty space left under the text
        // bubble.
        int bottomMargin = (int)(width * 0.115f);


        TextView textView = new TextView(getContext());
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_large);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(tutorialSpeechBubble.text);


        titleTextWrapper = new LinearLayout(getContext());
        titleTextWrapper.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The text starts fully transparent and stays so until beginTextAnimation fades it in.
        ViewHelper.setAlpha(titleTextWrapper, 0);

        int verticalTopPadding =  verticalTextPadding;

        // A titleId of 0 means no title image. With a title, the top padding is halved because the
        // image already adds space above the text.
        if (tutorialSpeechBubble.titleId != 0) {
            ImageView title = new ImageView(getContext());
            title.setImageResource(tutorialSpeechBubble.titleId);
            title.setScaleType(ImageView.ScaleType.FIT_CENTER);

            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The title image is half as tall as the avatar is wide, for example 115 pixels for a
            // 231 avatar.
            ilp.height = (int) (avatarWidth * 0.5f);

            titleTextWrapper.addView(title, ilp);
            verticalTopPadding /= 2;
        }

        titleTextWrapper.addView(textView, lp);
        titleTextWrapper.setPadding(horizontalTextPadding, verticalTopPadding, horizontalTextPadding, verticalTextPadding);


        FrameLayout textWrapper = new FrameLayout(getContext());
        int triangleHeight = (int)getResources().getDimension(R.dimen.qk_tut_triangle_height);
        // The bubble background reports its tail height as padding, so the text container stays
        // above the tail.
        textWrapper.setBackgroundDrawable(new BubbleShapeDrawable(0.15f,triangleHeight));

        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.TOP;
        textWrapper.addView(titleTextWrapper, tlp);

        FrameLayout.LayoutParams twlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        twlp.gravity = Gravity.BOTTOM;


       FrameLayout textWrapperWrapper =  new FrameLayout(getContext());
        textWrapperWrapper.addView(textWrapper);
        // The bottom padding lifts the bubble above the wrapper's bottom edge, where the avatar
        // and the button are anchored.
        textWrapperWrapper.setPadding(0,0,0,bottomMargin);

        wrapper.addView(textWrapperWrapper, twlp);



        FrameLayout.LayoutParams avlp = new FrameLayout.LayoutParams(avatarWidth, avatarWidth);

        avatarView = new ImageView(getContext());
        avatarView.setImageResource(R.drawable.help_avatar_new);
        avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        avlp.setMargins(0, 0, 0, 0);
        avlp.gravity = Gravity.BOTTOM | Gravity.LEFT;

        wrapper.addView(avatarView, avlp);

        // The old button's listener is cleared so that a click on the departing bubble no longer
        // reaches the caller.
        if (gotIt != null) {
            gotIt.setOnClickListener(null);
        }

        String gotItString = getContext().getResources().getString(R.string.general_ok);
        gotIt = new ImageShrinkTitleButton2(getContext(), gotItString, null, gotItWidth, R.drawable.green_button_selector, R.drawable.game_green_button_medium_down, true);


        gotIt.addGreenStyle();

        FrameLayout.LayoutParams gotItLp = new FrameLayout.LayoutParams(gotIt.width, gotIt.height);
        gotItLp.setMargins(0, 0, (int) (gotIt.width * 0.1f), 0);
        gotItLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        wrapper.addView(gotIt, gotItLp);

        // All three parts start GONE. animateBubbleIn makes the wrapper and the text bubble
        // visible, while the button stays hidden until beginButtonAnimation.
        wrapper.setVisibility(View.GONE);
        gotIt.setVisibility(View.GONE);
        textWrapper.setVisibility(View.GONE);

        animateBubbleIn(wrapper, 0);
        // The text bubble starts 500 ms later, matching ANIMATION_DURATION, so it slides in only
        // after the wrapper's own slide has finished.
        animateBubbleIn(textWrapper, 500);
    }

    /**
     * Needs showBubble first, since the text container it fades in is created there.
     */
    public void beginTextAnimation() {
        ViewPropertyAnimator
                .animate(titleTextWrapper)
                .setDuration(1000)
                .alpha(1.0f);
    }

    /**
     * Resets the button to transparent before showing it, so it always fades from zero even when
     * called again. The listener is attached at the same time the button appears.
     */
    public void beginButtonAnimation(OnClickListener onClickListener) {
        ViewHelper.setAlpha(gotIt, 0.0f);
        gotIt.setVisibility(View.VISIBLE);

        ViewPropertyAnimator.animate(gotIt)
                .setDuration(500)
                .alpha(1.0f);

        gotIt.setOnClickListener(onClickListener);
    }

    /**
     * Shows a "try it out" label with an arrow beside the target at the given index, then swings
     * it left and right forever. It returns quietly when there is no target at that index.
     */
    public void beginTryAnimation(int id) {
        final TutorialTarget tutorialTarget = tutorialTargets.get(id);

        if (tutorialTarget == null) {
            return;
        }

        // Negative, so the swing moves the label up to 20 dp to the left of its resting place.
        final int animationOffset = - DpHelper.asIntPixels(20.0f, getContext());
        int tryHeight = (int)getResources().getDimension(R.dimen.qk_try_arrow_side);
        int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_medium);

        int leftmargin = DpHelper.dipsToIntPixels(7, getContext());

        final LinearLayout tryWrapper=  new LinearLayout(getContext());
        tryWrapper.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(getContext());
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
        textView.setTextColor(Color.WHITE);
        textView.setText(getResources().getString(R.string.tut_try_it_out));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.tutorial_arrow);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.CENTER_VERTICAL;
        tryWrapper.addView(textView, tlp);

        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tryHeight);
        ilp.gravity = Gravity.CENTER_VERTICAL;
        ilp.setMargins(leftmargin,0,0,0);
        tryWrapper.addView(imageView, ilp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        int marginRight = tutorialTarget.bounds.width();
        // Centres the arrow on the target vertically; for example, a target at top 300 and 100
        // high with a 60 pixel arrow gives a top margin of 320.
        int marginTop =  tutorialTarget.bounds.top + tutorialTarget.bounds.height()/2 - tryHeight/2;
        lp.setMargins(0, marginTop, marginRight, 0);

        ViewHelper.setAlpha(tryWrapper, 0.0f);

        addView(tryWrapper, lp);

        ViewPropertyAnimator
                .animate(tryWrapper)
                .setDuration(500)
                .alpha(1.0f);

        // Reverse mode with infinite repeats makes the value run 0 to 1 and back to 0 endlessly,
        // every 500 ms each way.
        ValueAnimator va = ValueAnimator.ofFloat(0, 1.0f);
        tryAnimators.add(va);
        va.setDuration(500);
        va.setRepeatMode(Animation.REVERSE);
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.setInterpolator(new OvershootInterpolator(1.01f));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float newValue = (float) animator.getAnimatedValue();
                // At value 1 the label sits the full offset left, for example minus 20 dp
                // converted to pixels.
                float offsetX = newValue * animationOffset;
                ViewHelper.setTranslationX(tryWrapper, offsetX);
            }
        });

        va.start();
    }

    /**
     * Places one arrow against the bounding box of all active targets and slides it along that box
     * forever, vertically or horizontally as orientation says. At least one target must be active,
     * or the box keeps its MAX_VALUE and MIN_VALUE starting corners and every margin built from
     * them is meaningless.
     */
    public void beginViewAnimation(int side, int duration, final int orientation) {
        Point p1 = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        Point p2 = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

        // Bounding box of all active targets
        for (TutorialTarget t : tutorialTargets) {
            if (t.active) {
                p1.x = Math.min(t.bounds.left, p1.x);
                p1.y = Math.min(t.bounds.top, p1.y);
                p2.x = Math.max(t.bounds.right, p2.x);
                p2.y = Math.max(t.bounds.bottom, p2.y);
            }
        }

        int arrowSide = (int)getResources().getDimension(R.dimen.qk_try_arrow_side);

        viewItWrapper =  new LinearLayout(getContext());
        viewItWrapper.setOrientation(LinearLayout.HORIZONTAL);

        ImageView imageView = new ImageView(getContext());

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (side == ARROW_LEFT) {
            imageView.setImageResource(R.drawable.tutorial_arrow);
        }
        else if (side == ARROW_RIGHT) {
            imageView.setImageDrawable(FeoGraphicsHelper.flipDrawable(getContext(), R.drawable.tutorial_arrow));
        }
        else if (side == ARROW_TOP) {
            imageView.setImageDrawable(FeoGraphicsHelper.rotateDrawable(getContext(), R.drawable.tutorial_arrow, 90.0f));
        }
        else if (side == ARROW_BOTTOM) {
            imageView.setImageDrawable(FeoGraphicsHelper.rotateDrawable(getContext(), R.drawable.tutorial_arrow, 180.0f));
        }

        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, arrowSide);
        ilp.gravity = Gravity.CENTER_VERTICAL;
        viewItWrapper.addView(imageView, ilp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (side == ARROW_LEFT) {
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
        }
        else if (side == ARROW_RIGHT) {
            lp.gravity = Gravity.TOP | Gravity.LEFT;
        }
        else if (side == ARROW_TOP) {
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        else if (side == ARROW_BOTTOM) {
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }


        int size = p2.x - p1.x;
        int marginRight = size;
        int marginTop = p1.y;
        int marginBottom = p2.y;

        final int offsetRange;

        if (orientation == LinearLayout.VERTICAL) {
            // Travel distance is the box extent minus the arrow size, so the arrow stays inside
            // the box; for example, a box from 200 to 600 with a 60 pixel arrow gives 340.
            offsetRange = p2.y - p1.y - arrowSide;
        }
        else {
            offsetRange = p2.x - p1.x - arrowSide;
        }



        if (side == ARROW_LEFT) {
            lp.setMargins(0, marginTop, marginRight, 0);
        }
        else if (side == ARROW_RIGHT) {
            lp.setMargins(marginRight, marginTop, 0, 0);
        }
        else if (side == ARROW_TOP) {
            // The arrow starts above the box by its travel plus its own size; with top 200, travel
            // 340 and arrow 60, the top margin is -200.
            lp.setMargins(0, marginTop - offsetRange - arrowSide, 0, 0);
        }
        else if (side == ARROW_BOTTOM) {
            lp.setMargins(0, 0, 0, marginBottom + offsetRange);
        }


        ViewHelper.setAlpha(viewItWrapper, 0.0f);

        addView(viewItWrapper, lp);

        ViewPropertyAnimator
                .animate(viewItWrapper)
                .setDuration(500)
                .alpha(1.0f);

        // Only the animator is replaced here; the field now points at the new arrow container.
        if (viewAnimator != null) {
            viewAnimator.cancel();
        }
        ValueAnimator va = ValueAnimator.ofFloat(0, 1.0f);
        viewAnimator = va;
        va.setDuration(duration);
        va.setRepeatMode(Animation.REVERSE);
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.setInterpolator(new OvershootInterpolator(1.01f));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float newValue = (float) animator.getAnimatedValue();
                // Translation grows from 0 to offsetRange and back, along Y for VERTICAL and along
                // X otherwise.
                float offset = newValue * offsetRange;
                if (orientation == LinearLayout.VERTICAL) {
                    ViewHelper.setTranslationY(viewItWrapper, offset);
                }
                else {
                    ViewHelper.setTranslationX(viewItWrapper, offset);
                }
            }
        });

        va.start();
    }

    /**
     * Stops the looping motion first, so the fade-out below is not fighting a running translation.
     */
    public void hideViewAnimation() {
        if (viewAnimator != null) {
            viewAnimator.cancel();
            viewAnimator = null;
        }
        hideViewAnimation(viewItWrapper);
    }

    /**
     * On old Android the view is removed at once, but the fade and the deferred removal are still
     * set up. Otherwise it fades to transparent over 500 ms and posts its removal once the fade
     * ends, provided a handler exists.
     */
    public void hideViewAnimation(final View view) {
        if (isOldAndroid()) {
            removeView(view);
        }

        final Runnable removeViewRunnable = new RemoveViewRunnable(view);

        ViewPropertyAnimator
                .animate(view)
                .setDuration(500)
                .alpha(0.0f).setInterpolator(new OvershootInterpolator(1.01f)).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                Handler handler = getHandler();
                if (handler != null) {
                    handler.post(removeViewRunnable);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}
