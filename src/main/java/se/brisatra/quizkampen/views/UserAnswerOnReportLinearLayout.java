/*
 * Builds a two-row vertical layout for one user's answer: a horizontal first row holding an answer
 * bubble and the user's avatar, and below it the username. completeHeight is split 3 to 2 between
 * the rows. whereToPoint decides whether the avatar sits before or after the bubble and which side
 * the username aligns to. After the first layout pass the bubble's height is set to the avatar's
 * height, and the text size, alpha and size listener calls go to the bubble alone.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.act.game.AvatarView;
import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.models.User;

public class UserAnswerOnReportLinearLayout extends LinearLayout
{
    /**
     * Row heights use integer division: completeHeight 101 gives 303 / 5 = 60 and 202 / 5 = 40,
     * one pixel short of the total.
     */
    public static final int PROPORTION_FIRST_ROW  = 3;
    public static final int PROPORTION_SECOND_ROW = 2;
    private final ViewGroup                  mRowView;
    private final AnswerOnReportFrameLayout  mAnswerTextView;

    /**
     * @param context The context to the View.
     * @param completeHeight The height of the complete view.
     * @param userAnswer Answer to show.
     * @param whereToPoint Where should the text box point towards (right or left)?
     * @param user The user to show the avatar of and the username.
     */
    public UserAnswerOnReportLinearLayout(@NonNull Context                      context,
                                          QkUserAnswer                    userAnswer,
                                          @AnswerOnReportFrameLayout.PointTowards int whereToPoint,
                                          @NonNull User                     user,
                                          int                               completeHeight)
    {
        super(context);
        // Declared as a ViewGroup but created as a LinearLayout, hence the cast to set its
        // orientation.
        mRowView  = new LinearLayout(context);
        ((LinearLayout) mRowView).setOrientation(HORIZONTAL);
        setOrientation(VERTICAL);

        // The bubble must be stored before composeFirstRow places it, and the row is added before
        // the username so it sits on top.
        mAnswerTextView = initAnswerView(userAnswer, whereToPoint);
        ImageView avatarView = initAvatarView(user);
        composeFirstRow(mAnswerTextView, avatarView, whereToPoint);
        addView(mRowView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                        completeHeight * PROPORTION_FIRST_ROW /
                                                        (PROPORTION_FIRST_ROW +
                                                         PROPORTION_SECOND_ROW)));

        addUsernameView(user.getName(), whereToPoint, completeHeight);
    }

    private void addUsernameView(@NonNull CharSequence name, @AnswerOnReportFrameLayout.PointTowards int whereToPoint, int completeHeight)
    {
        TextView usernameView = new TextView(getContext());
        usernameView.setText(name);
        // Adds 2 pixels, not dp, above the name.
        usernameView.setPadding(usernameView.getPaddingLeft(),
                                usernameView.getPaddingTop() + 2,
                                usernameView.getPaddingRight(),
                                usernameView.getPaddingBottom());
        // Aligns the name to the same side as the avatar, which comes first in the row only for
        // POINT_LEFT.
        usernameView.setGravity((whereToPoint == AnswerOnReportFrameLayout.POINT_LEFT
                                        ? Gravity.START
                                        : Gravity.END) | Gravity.TOP);
        addView(usernameView,
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                              completeHeight * PROPORTION_SECOND_ROW /
                                              (PROPORTION_FIRST_ROW + PROPORTION_SECOND_ROW)));
    }

    private AnswerOnReportFrameLayout initAnswerView(QkUserAnswer                    userAnswer,
                                                     @AnswerOnReportFrameLayout.PointTowards int whereToPoint)
    {
        AnswerOnReportFrameLayout ret = new AnswerOnReportFrameLayout(getContext(),
                                                                      userAnswer,
                                                                      whereToPoint);
        // The bubble gets the answer object in its constructor and, separately, the answer text
        // built from the context.
        ret.setAnswer(userAnswer.anwserString(getContext()));
        return ret;
    }

    private ImageView initAvatarView(@NonNull User user)
    {
        return new AvatarView(getContext(), user);
    }

    private void composeFirstRow(@NonNull View answerView,
                                 @NonNull View avatarView,
                                 @AnswerOnReportFrameLayout.PointTowards int whereToPoint)
    {
        // Zero width with weights 5 and 1 splits the row width so the bubble takes five sixths and
        // the avatar one sixth.
        LinearLayout.LayoutParams answerViewLayoutParams = new LinearLayout.LayoutParams(0,
                                                                                         LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams avatarViewLayoutParams = new LinearLayout.LayoutParams(0,
                                                                                         LayoutParams.WRAP_CONTENT);
        answerViewLayoutParams.weight = 5.0f;
        avatarViewLayoutParams.weight = 1.0f;
        // Avatar goes first when pointing towards -1
        if (whereToPoint == AnswerOnReportFrameLayout.POINT_LEFT)
        {
            mRowView.addView(avatarView, avatarViewLayoutParams);
            mRowView.addView(answerView, answerViewLayoutParams);
        }
        else
        {
            mRowView.addView(answerView, answerViewLayoutParams);
            mRowView.addView(avatarView, avatarViewLayoutParams);
        }

        // The observer is taken before the row is attached, so by the callback it may be dead and
        // the avatar's current observer is used instead.
        final ViewTreeObserver observer = avatarView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            private boolean isExecuted = false;

            @Override
            public void onGlobalLayout()
            {
                if (!isExecuted)
                {
                    // onGlobalLayout may be called in the difference instance of ViewTreeObserver.
                    ViewTreeObserver observerTemp = observer.isAlive()
                                                    ? observer
                                                    : avatarView.getViewTreeObserver();

                    // removeOnGlobalLayoutListener.
                    if (Build.VERSION.SDK_INT >= 16)
                    {
                        // The renamed removal method exists only from API 16; older platforms use
                        // the deprecated name.
                        observerTemp.removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        //noinspection deprecation
                        observerTemp.removeGlobalOnLayoutListener(this);
                    }
                    // Runs once, since the listener removes itself first; the bubble then takes
                    // the avatar's laid-out height.
                    answerView.getLayoutParams().height = avatarView.getHeight();
                }
            }
        });
    }

    public void setTextSize(int textSizeDp)
    {
        mAnswerTextView.setTextSize(textSizeDp);
    }

    /**
     * Fades only the answer bubble and does not call super, so the avatar and username keep their
     * alpha.
     */
    @Override
    public void setAlpha(float alpha)
    {
        ViewCompat.setAlpha(mAnswerTextView, alpha);
    }

    public float getTextSize()
    {
        return mAnswerTextView.getTextSize();
    }

    /**
     * Passes the listener, which may be null, to the bubble.
     */
    public void setOnSizeChangedListener(@Nullable FeoAutoFitTextView2.TextSizeListener textSizeListener)
    {
        mAnswerTextView.setOnSizeChangedListener(textSizeListener);
    }
}
