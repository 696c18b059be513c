/*
 * Draws a full-window dimming overlay on the activity's decor view, leaving transparent holes over
 * the active target views. On each touch it decides whether to close and whether to pass the touch
 * through. insert attaches it (INSERTED), show sets ACTIVE, recomputes target bounds and fades in.
 * hide bumps the count in TutorialSeenStore and fades out, and removal is then posted to the
 * handler, returning the state to GONE. Most entry points first compare the stored count with
 * seenTimes and tear the overlay down once it is reached. Drawing goes through a display-sized
 * bitmap filled with the dim color, with targets punched out by a CLEAR transfer mode.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.views.AnimationFactory;

/**
 * Generic Tutorial view class
 */
@SuppressLint("ViewConstructor")
public class TutorialView extends FrameLayout implements View.OnTouchListener {
    /**
     * These values are the keys under which TutorialSeenStore counts views, so changing one
     * separates a tutorial from its stored count.
     */
    public static final int TUTORIAL_ID_LIFELINES_1 = 1;
    public static final int TUTORIAL_ID_LIFELINES_2 = 2;
    public static final int TUTORIAL_ID_LIFELINES_3 = 3;
    public static final int TUTORIAL_ID_LIFELINES_4 = 4;

    public static final int TUTORIAL_ID_GAME_STATUS_1 = 10;
    public static final int TUTORIAL_ID_GAME_STATUS_2 = 11;

    public static final int TUTORIAL_ID_GAME_TABLE_1 = 20;
    public static final int TUTORIAL_ID_GAME_TABLE_2 = 21;
    public static final int TUTORIAL_ID_GAME_TABLE_3 = 23;
    public static final int TUTORIAL_ID_GAME_TABLE_0 = 29;

    public static final int TUTORIAL_ID_CQM_REVIEW_0 = 30;
    public static final int TUTORIAL_ID_CQM_REVIEW_1 = 31;
    public static final int TUTORIAL_ID_CQM_REVIEW_2 = 32;
    public static final int TUTORIAL_ID_CQM_REVIEW_3 = 33;

    /**
     * Marker for ints that should be one of the ids above. It has no members and no target or
     * retention settings.
     */
    private @interface TutorialId {
    }

    /**
     * Number of recorded views at which the tutorial counts as seen and is no longer shown.
     */
    private final int seenTimes;

    /**
     * GONE means detached. INSERTED means attached but drawing nothing and swallowing touches.
     * ACTIVE means the dim layer and holes are drawn and touches are hit-tested.
     */
    protected enum State {GONE, INSERTED, ACTIVE}

    private
    @TutorialId
    final int tutorialId;
    protected State state = State.GONE;

    private int bgColor;
    /**
     * Full display size at construction time. The off-screen bitmap is allocated at this size.
     */
    protected Rect bounds;
    private Canvas buffer;
    private Paint alphaPaint;
    private Bitmap bitmap;

    private boolean closeOnClickAnywhere = false;
    private boolean closeOnClickTarget = true;
    private boolean letClickThroughDontClose = false;
    private boolean isHiding = false;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    public ArrayList<TutorialTarget> tutorialTargets;
    private AnimationFactory.VisibilityListener visibilityListener;

    public TutorialView(Context context, @TutorialId int id, int seenTimes,
                        boolean autoUpdateLayout, AnimationFactory.VisibilityListener visibilityListener) {
        super(context);

        this.visibilityListener = visibilityListener;

        // Kept invisible until insert() attaches it.
        setVisibility(GONE);

        setBackgroundColor(Color.TRANSPARENT);

        // Listening to its own touches lets onTouch decide, by its return value, whether the
        // overlay consumes a touch.
        setOnTouchListener(this);

        if (autoUpdateLayout) {
            // The listener is one-shot: it refreshes target bounds after the next layout pass,
            // once the target views have real positions.
            getViewTreeObserver().addOnGlobalLayoutListener(new UpdateOnGlobalLayout());
        }

        this.tutorialId = id;
        this.seenTimes = seenTimes;

        // Black at alpha 170 of 255, about two-thirds dim.
        bgColor = Color.argb(170, 0, 0, 0);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        bounds = new Rect();
        bounds.set(0, 0, metrics.widthPixels, metrics.heightPixels);

        // Making fully transparent
        alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alphaPaint.setColor(Color.argb(0, 0, 0, 0));
        // CLEAR zeroes destination pixels whatever the paint color is, so shapes drawn with this
        // paint cut fully transparent holes in the dim layer.
        alphaPaint.setXfermode
                (new PorterDuffXfermode(PorterDuff.Mode
                        .CLEAR));

        tutorialTargets = new ArrayList<TutorialTarget>();

        // Both fades last 500 ms. Their listeners report visibility and trigger removal.
        fadeInAnimation = AnimationFactory.fadeInAnimation(500, 0);
        fadeInAnimation.setAnimationListener(fadeInAnimationListener);
        fadeOutAnimation = AnimationFactory.fadeOutAnimation(500, 0);
        fadeOutAnimation.setAnimationListener(fadeOutAnimationListener);
    }

    /**
     * True once the stored count reaches the requirement, e.g. 2 stored with 2 required. A
     * requirement of 0 or less is always met.
     */
    public static boolean isSeen(Context ctx, int tutorialId, int requiredViewCount) {
        return TutorialSeenStore.getTutorialSeen(ctx, tutorialId) >= requiredViewCount;
    }

    /**
     * Adding to the decor view puts the view over the whole window, above the views already there.
     * A null activity, view, window or decor view makes this return silently.
     */
    public static void insertViewToFrame(Activity act, View addedView, FrameLayout.LayoutParams
            lp) {
        if (act == null || addedView == null) {
            return;
        }

        Window w = act.getWindow();

        if (w == null) {
            return;
        }

        ViewGroup vg = (ViewGroup) w.getDecorView();

        if (vg == null) {
            return;
        }

        if (lp == null) {
            vg.addView(addedView);
        } else {
            vg.addView(addedView, lp);
        }
    }

    /**
     * Uses the same silent null guards as insertViewToFrame.
     */
    public static void removeViewFromFrame(Activity act, View addedView) {
        if (act == null || addedView == null) {
            return;
        }

        Window w = act.getWindow();

        if (w == null) {
            return;
        }

        ViewGroup vg = (ViewGroup) w.getDecorView();

        if (vg == null) {
            return;
        }

        vg.removeView(addedView);
    }

    /**
     * Called lazily from onDraw. ARGB_8888 uses 4 bytes per pixel, e.g. 1080×1920 needs about 8.3
     * MB.
     */
    private void init() {
        bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap
                .Config.ARGB_8888);

        buffer = new Canvas(bitmap);
    }

    public boolean isSeen() {
        return isSeen(getContext(), tutorialId, seenTimes);
    }

    /**
     * Targets start inactive and cut no hole until setTargetActive is called with the index
     * returned here.
     */
    public int addTargetView(TutorialTarget view) {
        int idx = tutorialTargets.size();
        tutorialTargets.add(view);
        return idx;
    }

    /**
     * 1. Check if seen, 2. check if gone, then insert
     */
    public void insert() {
        if (isSeen()) {
            // An overlay that is already attached but now counts as seen is torn down instead of
            // being shown.
            if (state != State.GONE) {
                removeAndClear();
            }
        } else if (state == State.GONE) {
            insertViewToFrame((Activity) getContext(), this, null);
            state = State.INSERTED;
            setVisibility(View.VISIBLE);

            if (visibilityListener != null) {
                visibilityListener.inserted();
            }
        }
    }

    /**
     * 1. Remove, 2. Set all to null / recycle
     * <p/>
     * Basically destroy the instance, and set it as gone.
     */
    public void removeAndClear() {
        // Detaches the view, frees the bitmap's pixels, and drops the targets, paint and listener.
        // The next draw rebuilds only the bitmap and buffer through init.
        remove();

        if (bitmap != null)
            bitmap.recycle();

        bitmap = null;

        buffer = null;

        tutorialTargets = null;

        alphaPaint = null;

        visibilityListener = null;
    }

    /**
     * 1. Set gone state, 2. Set as gone
     * <p/>
     * A fully hidden state. Can be shown again with call to show(), but then you must call
     * insert() first
     * <p/>
     */
    public void remove() {
        // State is set first so isActive() reports false before the view is detached.
        state = State.GONE;

        setVisibility(View.GONE);

        removeViewFromFrame((Activity) getContext(), this);
    }

    public boolean isActive() {
        return state != State.GONE;
    }

    /**
     * 1. Check if seen, 2. update the targets, 3. fade in.
     * <p/>
     * Make this view visible, but remember that insert() must have been 
     * called before, otherwise the view
     * <p/>
     * will not be visible.
     * <p/>
     * Will check if the tutorial has been shown already.
     * <p/>
     */
    public void show() {
        if (isSeen()) {
            if (state != State.GONE) {
                // We happen to attach view, but we have seen this tutorial..
                removeAndClear();
            }
        } else {
            state = State.ACTIVE;
            // Resetting isHiding lets a later hide() run and count again.
            isHiding = false;

            update();

            // A running fade-out is cancelled before the fade-in starts.
            fadeOutAnimation.cancel();
            startAnimation(fadeInAnimation);
        }
    }

    /**
     * Hides the view and counts the tutorial as seen once more.
     */
    public void hide() {
        if (!isHiding) {
            isHiding = true;

            // The count is bumped when hiding starts, so an interrupted fade still counts as a
            // view.
            TutorialSeenStore.setTutorialSeen(getContext(), tutorialId);

            // Below API 11 the view is removed and the listener told at once, with no fade.
            if (isOldAndroid()) {
                remove();

                if (visibilityListener != null) {
                    visibilityListener.hidden();
                }
            } else {
                // State stays ACTIVE during the fade so the holes keep being drawn while the
                // overlay fades out.
                state = State.ACTIVE;

                fadeInAnimation.cancel();
                startAnimation(fadeOutAnimation);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Buffers are created on first draw, and again after removeAndClear has dropped them.
        if (buffer == null || bitmap == null) {
            init();
        }

        // Cleared every frame. Outside ACTIVE nothing more is drawn, so an INSERTED overlay is
        // fully transparent.
        bitmap.eraseColor(Color.TRANSPARENT);

        if (state == State.ACTIVE) {
            drawTutorialTargets();
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Target bounds are in window coordinates and the bitmap is drawn at this view's origin. For
     * CIRCLE the radius is the larger half-side, e.g. 100×60 bounds give r = 50, reaching 20 px
     * past the top and bottom. NONE has no case and cuts no hole.
     */
    private void drawTutorialTargets() {
        buffer.drawColor(bgColor);

        for (TutorialTarget tutorialTarget : tutorialTargets) {
            if (!tutorialTarget.active)
                continue;

            switch (tutorialTarget.type) {
                case ROUNDED_RECT:
                    buffer.drawPath(tutorialTarget.path, alphaPaint);
                    break;
                case CIRCLE:
                    int rx = tutorialTarget.bounds.width() / 2;
                    int ry = tutorialTarget.bounds.height() / 2;
                    int r = Math.max(rx, ry);
                    buffer.drawCircle(tutorialTarget.bounds.left + rx, tutorialTarget
                            .bounds.top + ry, r, alphaPaint);
                    break;
                case RECT:
                    buffer.drawRect(tutorialTarget.bounds.left, tutorialTarget.bounds.top,
                            tutorialTarget.bounds.right, tutorialTarget.bounds.bottom,
                            alphaPaint);
                    break;
            }
        }
    }

    /**
     * Will close/hide view when anywhere on screen is clicked. False by default
     */
    public void setCloseOnClickAnywhere(boolean value) {
        closeOnClickAnywhere = value;
    }

    /**
     * Will hide view when tutorial target is clicked. Only applies when closeOnClickAnywhere is
     * false. True by default
     */
    public void setCloseOnClickTarget(boolean value) {
        closeOnClickTarget = value;
    }

    /**
     * Will let the click through the target, but not close. False by default
     * <p/>
     * False = Click through, and close
     * <p/>
     * True = Click through, don't close
     */
    public void setLetClickThroughDontClose(boolean value) {
        letClickThroughDontClose = value;
    }

    /**
     * Returning true consumes the touch. Returning false lets it reach the views below.
     * closeOnClickAnywhere is checked before any hit test. Only ACTION_DOWN is tested, against raw
     * screen coordinates, so later events of the same gesture return true. Outside ACTIVE every
     * touch is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean retVal = true;
        if (state == State.ACTIVE) {
            if (closeOnClickAnywhere) {
                hide();
            } else if (closeOnClickTarget) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    for (TutorialTarget tutorialTarget : tutorialTargets) {
                        if (tutorialTarget.active && tutorialTarget.bounds.contains(x, y)) {
                            // With letClickThroughDontClose set, the tap still reaches the target
                            // but the overlay stays.
                            if (!letClickThroughDontClose) {
                                hide();
                            }

                            // A target has been clicked, let the touch through
                            retVal = false;
                            break;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Internal runnable that will make call to TutorialView to remove himself from the frame.
     */
    final Runnable removeRunnable = new Runnable() {
        public void run() {
            remove();
            if (visibilityListener != null) {
                visibilityListener.hidden();
            }
        }
    };

    /**
     * Internal listener that notifies the custom listener when the fade-in animation has
     * ended.
     */
    final Animation.AnimationListener fadeInAnimationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        // Fires only after the whole fade-in has played.
        public void onAnimationEnd(Animation animation) {
            if (visibilityListener != null) {
                visibilityListener.visible();
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }
    };

    final Animation.AnimationListener fadeOutAnimationListener = new Animation
            .AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // When the view is detached there is no handler, so neither removal nor the hidden
            // callback happens.
            Handler handler = getHandler();
            if (handler != null) {
                handler.post(removeRunnable);
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }
    };

    public void update() {
        // hide() raises the count before its fade, so during the fade-out isSeen() may already be
        // true. Leaving an ACTIVE overlay alone lets that fade finish.
        if (isSeen()) {
            if (state != State.ACTIVE) {
                removeAndClear();
            }
        } else {
            invalidateTargets();
        }
    }

    /**
     * Update coordinates and sizes of the tutorial targets
     */
    public void invalidateTargets() {
        // Each active target's bounds become its window location plus its size. A view at (40,
        // 300) sized 200×80 gives (40, 300, 240, 380). The rounded path is rebuilt only for
        // ROUNDED_RECT targets that have corner radii.
        for (TutorialTarget tutorialTarget : tutorialTargets) {
            if (!tutorialTarget.active) {
                continue;
            }

            int[] location = new int[2];
            tutorialTarget.view.getLocationInWindow(location);
            tutorialTarget.bounds.set(location[0], location[1],
                    (location[0] + tutorialTarget.view.getWidth()), location[1] +
                            tutorialTarget.view.getHeight());

            if (tutorialTarget.type == TutorialTarget.TargetViewType.ROUNDED_RECT &&
                    tutorialTarget.cornerRadius != null) {
                tutorialTarget.calculateRoundedPath();
            }
        }

        invalidate();
    }

    public void setTargetActive(int idx, boolean val) {
        // idx must be a value returned by addTargetView, or the list lookup throws
        // IndexOutOfBoundsException.
        tutorialTargets.get(idx).active = val;

        invalidateTargets();
    }

    protected boolean isOldAndroid() {
        // API level 11 is where the fade-out path starts being used.
        return android.os.Build.VERSION.SDK_INT < 11;
    }

    /**
     * Internal class used to make call back to TutorialView when the Layout has been updated.
     * Helpful when dealing with a view that is manipulated while it isn't shown to the user yet
     */
    private class UpdateOnGlobalLayout implements ViewTreeObserver.OnGlobalLayoutListener {
        public void onGlobalLayout() {
            // The listener removes itself first so it runs once. Below API 16 only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            update();
        }
    }
}
