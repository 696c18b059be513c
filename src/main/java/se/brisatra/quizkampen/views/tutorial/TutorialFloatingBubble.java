/*
 * A speech-bubble label is placed by translation relative to a target screen point and attached
 * directly to the activity's decor view. Its text sits centered in a fixed-size box. Call
 * setTarget before the bubble is laid out, because onSizeChanged reads the target to place the
 * bubble vertically. setCenterX then moves it horizontally. hide fades alpha to zero over 500 ms,
 * then posts removal to the view's handler, which detaches it through TutorialView's helpers.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class TutorialFloatingBubble extends FrameLayout {
    /**
     * Screen point [x, y] that positions are measured from. setTarget stores the caller's array
     * itself, so later changes to that array affect the next placement.
     */
    private int[] target;
    /**
     * Cached from onSizeChanged and 0 until the first layout, so setCenterX before layout works
     * with a half-width of 0.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Reused buffer holding the last applied translation, x in [0] and y in [1].
     */
    private int[] location = new int[2];

    public TutorialFloatingBubble(Context context, String text, int width, int height) {
        super(context);

        FeoAutoFitTextView2 textView = new FeoAutoFitTextView2(context);
        textView.setTypeface(FeoGraphicsHelper.getRegularFont(context));
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        textView.setTextColor(0xff000000);
        textView.setMaxLines(2);
        int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr
                .font_size_large);
        textView.setMaxSize(textSize);
        // Padding is 5% of the requested width on every side, e.g. width 400 gives 20 px.
        int padding = (int) (width * 0.05f);
        textView.setPadding(padding, padding, padding, padding);

        LayoutParams lp = new LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER;

        // The -2 (wrap content) sizes above are overridden here, so the text view always gets
        // exactly the width and height passed in.
        lp.width = width;
        lp.height = height;

        addView(textView, lp);

        // The triangle height comes from a dimension resource, converted to whole pixels by
        // truncation.
        int triH = (int) getResources().getDimension(R.dimen.qk_tut_triangle_height);
        setBackgroundDrawable(new BubbleShapeDrawable2(0.3f, triH));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

        // Vertical placement depends on the height, so it is redone whenever the measured size
        // changes.
        setY();
    }

    /**
     * x is taken from target[0], and the bubble's left edge is x minus half its width. If that
     * edge would fall left of the target, it is clamped to the target and the triangle is faded by
     * v = max(0, 1 - |2·dif / halfWidth|). With width 200 and x 80, dif is -20 and v is 0.6. With
     * x 40, dif is -60 and v is 0. With target[0] 100 and x 150, dif is 50 and translationX is
     * 150.
     */
    public void setCenterX(int x) {
        float whalf = width / 2.0f;
        int dif = (int) (x - whalf);
        if (dif <= 0) {
            BubbleShapeDrawable2 dr = ((BubbleShapeDrawable2) getBackground());
            float v = Math.max(0.0f, 1.0f - Math.abs((dif * 2) / whalf));
            dr.fadeTriangle(v);
            dif = 0;
        }
        dif = Math.max(dif, 0);

        location[0] = target[0] + dif;

        ViewHelper.setTranslationX(this, location[0]);
    }

    public void setY() {
        // The top goes one bubble height above the target, moved down by 10% of that height so the
        // bubble overlaps the target. With height 120 and target y 500 this gives 500 - 120 + 12 =
        // 392.
        location[1] = target[1] - height + (int) (height * 0.1f);

        ViewHelper.setTranslationY(this, location[1]);
    }

    public void setTarget(int[] location) {
        target = location;
    }

    public void insert() {
        LayoutParams lp = new LayoutParams(-2, -2);
        // Left gravity makes the translations count from the decor view's left edge. getContext()
        // must be an Activity, or the cast throws.
        lp.gravity = Gravity.LEFT;

        TutorialView.insertViewToFrame((Activity) getContext(), this, lp);
    }

    public void remove() {
        TutorialView.removeViewFromFrame((Activity) getContext(), this);
    }

    public void hide() {
        // Removal is posted as a separate message instead of being done inside the animation
        // callback. If the view is already detached, getHandler() is null and nothing is removed.
        ViewPropertyAnimator.animate(this).setDuration(500).setListener(new Animator
                .AnimatorListener
                () {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Handler handler = getHandler();
                if (handler != null) {
                    handler.post(removeRunnable);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0.0f);
    }

    final Runnable removeRunnable = new Runnable() {
        public void run() {
            remove();
        }
    };
}
