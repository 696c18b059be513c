/*
 * Builds a category chooser from three cake pieces over a background and a shadow, and runs their
 * enter and exit animations. The constructor adds the background layers first, then pieces built
 * from the round's first three question sets, and starts every enter animation at once. Touches on
 * a piece are turned into container coordinates and offered to all three pieces. A piece reports a
 * click through cakePieceClicked, which forwards only the first selection to the
 * CircularChooseCategoryView. clearView drops the listener and pieces, so no other method may run
 * afterwards.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;

public class CakeContainer extends RelativeLayout implements CakePieceListner, View.OnTouchListener {

    /**
     * Fraction of size used as the background's downward offset before the growth correction in
     * addBg.
     */
    private float WIDTH_OFFSET_RATIO = 0.100352116f;
    private int animationDurationOut;
    private int animationDurationIn;

    private LinearLayout bg, shadow;

    CakePiece bottomCake, leftCake, rightCake;

    /**
     * Latched on the first selection and never reset in this class, so every later click is
     * ignored.
     */
    boolean categoryChoosen;
    CircularChooseCategoryView chooseCategoryListener;

    /**
     * Background views are added before the pieces, and RelativeLayout draws later children on
     * top, so the pieces appear above bg and shadow.
     */
    public CakeContainer(Context context, int size, QkRound round, CircularChooseCategoryView listener, int animationDurationIn, int animationDurationOut) {
        super(context);
        this.animationDurationIn = animationDurationIn;
        this.animationDurationOut = animationDurationOut;
        addBg(size);
        initCake(context, size, round);
        animateBgIn();
        bottomCake.animateIn(animationDurationIn);
        rightCake.animateIn(animationDurationIn);
        leftCake.animateIn(animationDurationIn);

        chooseCategoryListener = listener;
    }

    private void addCakePiece(CakePiece cakePiece) {
        // Each piece is sized to its scaled size and placed by top and left margins taken from its
        // own offset.
        final LayoutParams rlp = new RelativeLayout.LayoutParams(cakePiece.getScaledSize().x, cakePiece.getScaledSize().y);
        rlp.setMargins(cakePiece.getOffset().x, cakePiece.getOffset().y, 0, 0);
        addView(cakePiece, rlp);
    }

    private void initCake(Context context, int size, QkRound round) {
        ArrayList<QkQuestionSet> qkQuestionSets = round.getQuestionSets();
        // Needs at least three question sets. The bottom piece derives its scale from size, and
        // left and right reuse that scale so all three match.
        bottomCake = new CakePiece(context, qkQuestionSets.get(0), CakeOrientation.BOTTOM, size, CakeContainer.this);
        float scale = bottomCake.getScale();
        leftCake = new CakePiece(context, qkQuestionSets.get(1), CakeOrientation.LEFT, scale, CakeContainer.this);
        rightCake = new CakePiece(context, qkQuestionSets.get(2), CakeOrientation.RIGHT, scale, CakeContainer.this);
        addCakePiece(bottomCake);
        addCakePiece(leftCake);
        addCakePiece(rightCake);

        // Lets children draw outside their own bounds rather than being cut off at their edges.
        setClipChildren(false);

        bottomCake.setOnTouchListener(this);
        leftCake.setOnTouchListener(this);
        rightCake.setOnTouchListener(this);
    }

    /**
     * The background and all three pieces share the same start delay.
     */
    public void animateCakesOut(int startOffset) {
        animateBgOut(startOffset);
        bottomCake.animateOut(animationDurationOut, startOffset);
        rightCake.animateOut(animationDurationOut, startOffset);
        leftCake.animateOut(animationDurationOut, startOffset);
    }

    public void animateBgIn() {
        final Animation scaleInAnimation = AnimationFactory.scaleInAnimation(animationDurationIn, null);
        final Animation fadeInAnimation = AnimationFactory.fadeInAnimation(animationDurationIn, 0);

        // Combine the animations
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleInAnimation);
        animationSet.addAnimation(fadeInAnimation);
        bg.startAnimation(animationSet); // Scale and fadeIn at the same time

        final Animation fadeInAnimation2 = AnimationFactory.fadeInAnimation(animationDurationIn, 0);
        // The shadow waits one full enter duration, so it appears only after the scale-in has
        // finished.
        fadeInAnimation2.setStartOffset(animationDurationIn);
        shadow.startAnimation(fadeInAnimation2); // Fade in when scale has finished.
    }

    public void animateBgOut(final int startOffset) {
        final Animation scaleOutAnimation = AnimationFactory.scaleOutAnimation(animationDurationOut, null);
        // Fill-after keeps the scaled-out state once the animation ends, so the background stays
        // hidden.
        scaleOutAnimation.setFillAfter(true);
        final Animation fadeInAnimation = AnimationFactory.fadeOutAnimation(animationDurationOut, 0);

        // Combine the animations
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleOutAnimation);
        animationSet.addAnimation(fadeInAnimation);
        animationSet.setStartOffset(startOffset);
        bg.startAnimation(animationSet); // Scale and fadeOut at the same time

        // This fade starts at once and lasts exactly startOffset ms, so it ends as the background
        // begins scaling. With startOffset 0 it is instant.
        final Animation fadeInAnimation2 = AnimationFactory.fadeOutAnimation(startOffset, 0);
        fadeInAnimation2.setFillAfter(true);
        shadow.startAnimation(fadeInAnimation2); // Fade out before the background starts scaling.
    }

    private void addBg(int size) {
        float scalingOffsetRatio = 0.1f;

        // Worked example with size 1000: unscaledOffset is about 100.35 and scaledSize is 1100.
        float unscaledOffset = size * WIDTH_OFFSET_RATIO;
        int scaledSize = (int) (size * (1f + scalingOffsetRatio));
        // (size - scaledSize) / 2 is integer division, giving -50 in the example. offset is about
        // 50.35 and is truncated to 50 below, so the background is 10% larger than size and
        // centred.
        float offset = unscaledOffset + ((size - scaledSize) / 2);

        addBackground(scaledSize, (int) offset);
        addShadow(scaledSize, (int) offset);
    }

    private void addBackground(int scaledSize, int offset) {
        bg = new LinearLayout(getContext());
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scaledSize, scaledSize);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(0, offset, 0, 0);
        bg.setLayoutParams(lp);
        bg.setBackgroundResource(R.drawable.cat_bg);

        addView(bg);
    }

    private void addShadow(int scaledSize, int offset) {
        shadow = new LinearLayout(getContext());
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scaledSize, scaledSize);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(0, offset, 0, 0);
        shadow.setLayoutParams(lp);
        shadow.setBackgroundResource(R.drawable.cat_shadows);
        addView(shadow);
    }

    @Override
    public void cakePieceClicked(QkQuestionSet qkQuestionSet) {
        // Only the first selection reaches the listener and plays the sound.
        if (!categoryChoosen) {
            categoryChoosen = true;
            chooseCategoryListener.onCategorySelected(qkQuestionSet);
            final Context context = getContext();
            SoundHandler.getInstance(context).playSound(context, 1);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Subtracting the container's on-screen origin from the raw coordinates makes them
        // relative to the container, which is where the pieces are laid out.
        final int[] loc = new int[]{0,0};
        this.getLocationOnScreen(loc);
        int x = (int) event.getRawX() - loc[0];
        int y = (int) event.getRawY() - loc[1];
        int action = event.getAction();

        //handle clicks
        boolean result = false;

        // The call comes before || so every piece sees every event, even after another piece has
        // handled it. The result is true if any piece handled it.
        result = rightCake.handleTouch(x, y, action) || result;
        result = leftCake.handleTouch(x, y, action) || result;
        result =  bottomCake.handleTouch(x, y, action) || result;

        return result;
    }

    /**
     * After this the pieces and listener are null; onTouch, animateCakesOut and cakePieceClicked
     * dereference them and must not be called again.
     */
    public void clearView() {
        chooseCategoryListener = null;
        bottomCake.clearView();
        bottomCake = null;
        leftCake.clearView();
        leftCake = null;
        rightCake.clearView();
        rightCake = null;
    }
}
