/*
 * A clickable score dot for one question of a game. Once the player has answered, it opens a
 * dialog with the question card, both players' answers, the correct alternative and any
 * explanation text, images and video thumbnails. A click calls showQuestionDialog, which builds a
 * scrolling body and a report-button bar, wraps them in a CustomDialog and shows it. The card,
 * answer rows and explanation are only added from a one-time global layout listener, because their
 * sizes come from the laid-out container's width and its parent's height. Every helper reads the
 * question passed to the constructor, which is kept in usedQuestion.
 */
package se.brisatra.quizkampen.act.game;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizQuestion;
import se.brisatra.quizkampen.views.AnswerOnReportFrameLayout;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.UserAnswerOnReportLinearLayout;

/**
 * Score dot that reacts to its own clicks by showing a details dialog for the question it was
 * built with. The dialog only opens when the player's answer state is not NOT_ANSWERED.
 */
public class GameStatusScoreDot extends ScoreDot implements View.OnClickListener {


    /**
     * Shown beside the opponent's answer row in the dialog.
     */
    private User mOpponent;
    /**
     * Shown beside the player's answer row and sent as the user id when the question is reported.
     */
    private User mUser;
    /**
     * Question whose text, answers, explanation and ids fill the dialog and the report intent.
     */
    private Question usedQuestion;
    private Question question;
    /**
     * Number placed in the dialog title after the category name.
     */
    private int index;

    /**
     * Selects which of the two answer-text branches below applies: the opponent's view when true,
     * the player's view when false.
     */
    private boolean forOpponent;

    /**
     * Stores the question, index, both users and the perspective flag, then registers itself as
     * click listener so that a tap reaches onClick.
     */
    public GameStatusScoreDot(Context context, Question question, int index, User user, User opponent, boolean forOpponent) {
        super(context);
        this.usedQuestion = question;
        this.index = index;

        mUser = user;
        mOpponent = opponent;
        this.forOpponent = forOpponent;
        setOnClickListener(this);

    }

    /**
     * The localized string is used as a format pattern that receives the category name first and
     * the index second. The lint check on matching format arguments is suppressed for this call.
     */
    @SuppressLint("StringFormatMatches")
    private String getDialogTitle() {
        String dialogTitle = getContext().getResources().getString(R.string.question_info_text);
        dialogTitle = String.format(dialogTitle, usedQuestion.getCategory().getName(getContext()), index);
        return dialogTitle;
    }

    /**
     * When built for the opponent, the player has answered, and the two sides were served
     * different question types, it returns the disrupted-question text. In every other case it
     * returns the opponent answer's own text.
     */
    @NonNull
    private CharSequence getUserAnswer() {
        boolean answeredDifferent = usedQuestion.getMyUsedType() != usedQuestion.getOpponentUsedType();
        CharSequence retString = null;
        if(forOpponent && usedQuestion.getMyAnswer().isAnswered() && answeredDifferent) {
            Log.d("yo", "My answer is on different usedQuestions! " + usedQuestion.getIndex());
            retString = new QkUserAnswer(QkUserAnswerState.QUESTION_DISRUPTED).anwserString(getContext());
        } else {
            retString = usedQuestion.getOpponentAnswer().anwserString(getContext());
        }
        return retString;
    }

    /**
     * Mirror of the method above for the player's side: the disrupted text is chosen only when not
     * built for the opponent, the opponent has answered, and the used types differ. Otherwise it
     * returns the opponent answer's text.
     */
    @NonNull
    private CharSequence getOpponentAnswer() {
        boolean answeredDifferent = usedQuestion.getMyUsedType() != usedQuestion.getOpponentUsedType();
        CharSequence retString = null;
        if(!forOpponent && usedQuestion.getOpponentAnswer().isAnswered() && answeredDifferent) {
            retString = new QkUserAnswer(QkUserAnswerState.QUESTION_DISRUPTED).anwserString(getContext());
        } else {
            retString = usedQuestion.getOpponentAnswer().anwserString(getContext());
        }
        return retString;
    }

    /**
     * Builds the dialog body. A vertical layout holds a scroll view and a bottom bar with the
     * report button. The dialog is shown right away, and the question content is filled in later
     * by a global layout listener once the inner container has a width.
     */
    public void showQuestionDialog() {
        final Context context = getContext();

        final LinearLayout mainLayout = new LinearLayout(context);
        final ViewGroup buttonLayout = new RelativeLayout(context);
        final TextView reportQuestionButton = new AutoFitButton(context);

        ViewGroup.LayoutParams reportQuestionButtonParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Both margins are a quarter of their dimension resources and are scaled back up for
        // padding below. With a side margin of 16px, horizontalMargin is 4 and the horizontal
        // padding is 16px again.
        final int topMargin = (int) (context.getResources().getDimension(R.dimen.qk_top_margin) / 4.f);
        final int horizontalMargin = (int) (context.getResources().getDimension(R.dimen.qk_side_margin) / 4.f);

        mainLayout.setOrientation(LinearLayout.VERTICAL);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Point size;
        final Display display = windowManager.getDefaultDisplay();
        // Display.getSize exists from API 13. Older versions read the deprecated width and height
        // getters instead.
        if (Build.VERSION.SDK_INT >= 13) {
            size = new Point();
            display.getSize(size);
        } else {
            size = new Point(display.getWidth(), display.getHeight());
        }

        // A ScrollView takes a single child, so all content goes into this vertical LinearLayout
        // and the ScrollView only scrolls it.
        final ViewGroup statsViewGroup = new ScrollView(context);
        final ViewGroup secondStatsGroup = new LinearLayout(context);
        statsViewGroup.addView(secondStatsGroup, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout) secondStatsGroup).setOrientation(LinearLayout.VERTICAL);

        secondStatsGroup.setPadding(4 * horizontalMargin, 2 * topMargin, 4 * horizontalMargin, 2 * topMargin);

        reportQuestionButton.setText(R.string.game_report_q);
        buttonLayout.setPadding(getPaddingLeft(), getPaddingTop() + topMargin, getPaddingRight(), getPaddingBottom() + topMargin);
        reportQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                reportQuestion();
            }
        });
        ((RelativeLayout.LayoutParams) reportQuestionButtonParams).addRule(RelativeLayout.CENTER_IN_PARENT);

        // RoundRectShape reads eight radii as x/y pairs for the top-left, top-right, bottom-right
        // and bottom-left corners. The zeros keep the top square and round the bottom corners by
        // 5.
        float cornerRadii[] = new float[]{
                0, 0, 0, 0,
                5, 5, 5, 5,};
        ShapeDrawable buttonBackgroundShape1 = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        ShapeDrawable buttonBackgroundShape2 = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        // Layer order matters: the solid action-bar-colored shape is drawn first and the gradient
        // shape is painted over it.
        Drawable[] layers = {buttonBackgroundShape1, buttonBackgroundShape2};
        LayerDrawable buttonBackground = new LayerDrawable(layers);
        ViewHelper.setBackgroundCompat(buttonLayout, buttonBackground);

        buttonLayout.addView(reportQuestionButton, reportQuestionButtonParams);

        // Monthly-quiz questions get no report button, leaving the bar with only its background.
        if (usedQuestion instanceof QkMonthlyQuizQuestion) {
            reportQuestionButton.setVisibility(GONE);
        }
        buttonBackgroundShape1.getPaint().setColor(QkBackgroundActivity.getActionbarBackgroundColorInt(context));
        try {
            // Measuring with both specs at 0 (UNSPECIFIED) gives the bar its wrap-content size,
            // which the gradient needs for its end point. A NullPointerException here is ignored,
            // so the measured size may stay at zero.
            buttonLayout.measure(0, 0);
        } catch (NullPointerException npe) {
        }

        // Vertical gradient through the bar's horizontal center, from transparent at the top to
        // translucent black at the measured bottom. CLAMP repeats the end colors outside that
        // span.
        buttonBackgroundShape2.getPaint().setShader(
                new LinearGradient(buttonLayout.getMeasuredWidth() / 2, 0, buttonLayout.getMeasuredWidth() / 2, buttonLayout.getMeasuredHeight(),
                        Color.TRANSPARENT, Color.parseColor("#3F000000"), Shader.TileMode.CLAMP)
        );

        // Background of the whole body: square top corners and bottom corners of radius 10, filled
        // with the popup background color.
        final int allAround = 10;
        float cornerRadiiAll[] = new float[]{
                0, 0, 0, 0,
                allAround, allAround, allAround, allAround,};
        ShapeDrawable backgroundShape1 = new ShapeDrawable(new RoundRectShape(cornerRadiiAll, null, null));
        backgroundShape1.getPaint().setColor(ContextCompat.getColor(context, R.color.score_dot_popup_background));

        // View.setBackground exists from API 16, and setBackgroundDrawable is the older
        // equivalent.
        if (Build.VERSION.SDK_INT >= 16) {
            mainLayout.setBackground(backgroundShape1);
        } else {
            mainLayout.setBackgroundDrawable(backgroundShape1);
        }

        // The scroll area starts at 5/7 of the screen height (1920px gives 1371px). The layout
        // listener later replaces this with the measured content height capped at 7/11.
        mainLayout.addView(statsViewGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size.y * 5 / 7));
        mainLayout.addView(buttonLayout, buttonLayoutParams);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Title comes from the category and index, the body is the layout built above, and the
        // dialog can be closed with a close button or cancelled.
        final CustomDialog dialog = new CustomDialog.Builder(context)
                .withTitle(getDialogTitle())
                .withBody(mainLayout)
                .setShowClose(true)
                .setCancelable(true)
                .build();

        final Context ownerContext = getContext();

        // Observer taken before the dialog is shown. It may be replaced once the view is attached
        // to a window, which the listener checks for.
        final ViewTreeObserver observer = secondStatsGroup.getViewTreeObserver();

        // Content is added once the container has been laid out, since the cards depend on its width
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Guards against a second run if another layout pass reaches the listener before its
            // removal takes effect.
            private boolean isExecuted = false;

            @Override
            public void onGlobalLayout() {
                if (!isExecuted) {
                    isExecuted = true;
                    ViewTreeObserver localObserver = null;
                    // Calling methods on a ViewTreeObserver that is no longer alive throws
                    // IllegalStateException, so a dead captured observer is swapped for the view's
                    // current one before removing the listener.
                    if (observer.isAlive()) {
                        localObserver = observer;
                    } else {
                        localObserver = secondStatsGroup.getViewTreeObserver();
                    }


                    // removeOnGlobalLayoutListener exists from API 16, and the misspelled
                    // removeGlobalOnLayoutListener is the older name.
                    if (Build.VERSION.SDK_INT >= 16) {
                        localObserver.removeOnGlobalLayoutListener(this);
                    } else {
                        localObserver.removeGlobalOnLayoutListener(this);
                    }


                    WindowManager windowManager = (WindowManager) mainLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
                    final Display display = windowManager.getDefaultDisplay();
                    final Point size = new Point();
                    // Cap for the scroll area: 7/11 of the screen height, so a 1920px screen gives
                    // 1221px.
                    int maxHeight = 0;
                    if (Build.VERSION.SDK_INT >= 13) {
                        display.getSize(size);
                        maxHeight = size.y * 7 / 11;
                    } else {
                        maxHeight = display.getHeight() * 7 / 11;
                    }

                    // Order gives the visual stacking: card, answer rows, then explanation. At
                    // this point the container has its width and the scroll view its 5/7 height,
                    // which addQuestionCard and addAnswerViews read.
                    addQuestionCard(secondStatsGroup);
                    addAnswerViews(secondStatsGroup);
                    if (!usedQuestion.getExplanation().isEmpty()) {
                        addExplanationViews(secondStatsGroup, usedQuestion.getExplanation());
                    }

                    // UNSPECIFIED measuring yields the full content height, which is then capped.
                    // Content of 1500px on a 1920px screen becomes 1221px and scrolls; content of
                    // 900px keeps 900px.
                    secondStatsGroup.measure(0, 0);
                    int finalHeight = Math.min(secondStatsGroup.getMeasuredHeight(), maxHeight);

                    statsViewGroup.getLayoutParams().height = finalHeight;
                }
            }
        });

        //noinspection Convert2Lambda
        if (ownerContext instanceof Activity) {
            ((Activity) ownerContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        } else {
            dialog.show();
        }


    }

    /**
     * Appends a header or text paragraph, then one view per explanation image link, then one
     * thumbnail with a play icon per video id. Images and thumbnails load asynchronously, and each
     * view is filled when its bitmap arrives.
     */
    private void addExplanationViews(@NonNull ViewGroup parent, @NonNull final QkQuestion.AnswerExplanation explanation) {
        // LayoutTransition exists from API 11. Children added after this point appear with the
        // default layout animations.
        if (Build.VERSION.SDK_INT >= 11) {
            parent.setLayoutTransition(new LayoutTransition());
        }
        final Context context = getContext();
        TextView explanationTextView = new TextView(context);
        // The plain header is set first and replaced by the template holding the text only when
        // the explanation text is non-empty.
        explanationTextView.setText(Html.fromHtml(context.getString(R.string.explanation_header)));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Compound assignment truncates the float dimension to an int margin, above and below the
        // paragraph.
        textParams.topMargin += getContext().getResources().getDimension(R.dimen.qk_top_margin);
        textParams.bottomMargin += getContext().getResources().getDimension(R.dimen.qk_top_margin);

        if (!TextUtils.isEmpty(explanation.getText())) {
            explanationTextView.setText(Html.fromHtml(context.getString(R.string.explanation_template, explanation.getText())));
        }
        parent.addView(explanationTextView, textParams);


        // A single params object serves every image and thumbnail view added below, giving each a
        // full width and a bottom margin.
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageViewParams.bottomMargin += context.getResources().getDimension(R.dimen.qk_top_margin);

        // No image views are added when the link array is null. An empty array also adds none.
        if (explanation.getImageLinks() != null) {
            int linksLength = explanation.getImageLinks().length;

            final ImageLoader imageLoader = ImageCacheHelper.getImageLoader(context);
            for (int i = 0; i < linksLength; i++) {
                final ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                // Only completion matters: the listener sets the bitmap on this iteration's
                // ImageView. Started, failed and cancelled events are ignored, which leaves the
                // view empty.
                imageLoader.loadImage(explanation.getImageLinks()[i], new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageView.setImageDrawable(new BitmapDrawable(context.getResources(), loadedImage));
                        // Once the bitmap is shown, its entry is removed from the image cache
                        // through the helper, keyed by the loaded URI.
                        ImageCacheHelper.removeImageFromCache(imageUri, context);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
                parent.addView(imageView, imageViewParams);
            }
        }
        if (explanation.getYoutubeIds() != null) {
            int linksLength = explanation.getYoutubeIds().length;

            final ImageLoader imageLoader = ImageCacheHelper.getImageLoader(context);
            // Checked once before the loop, and every thumbnail's click handler uses the same
            // result.
            final boolean isYoutubeInstalled = QkSettingsHelper.isPackageInstalled(context, "com.google.android.youtube");
            for (int i = 0; i < linksLength; i++) {
                final ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                // Final copy of the loop index so that each click handler opens its own video id.
                final int youtubeIndex = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        // A view intent for the watch URL built from the id. With the YouTube app
                        // installed, it is started directly. Otherwise the data is replaced by the
                        // raw id typed video/mp4, and the intent starts only if
                        // queryIntentActivities finds a matching activity.
                        final Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "https://www.youtube.com/watch?v=%s", explanation.getYoutubeIds()[youtubeIndex])));
                        if (isYoutubeInstalled) {
                            getContext().startActivity(videoIntent);
                        } else {
                            videoIntent.setDataAndType(Uri.parse(explanation.getYoutubeIds()[youtubeIndex]), "video/mp4");
                            PackageManager manager = context.getPackageManager();
                            List<ResolveInfo> infos = manager.queryIntentActivities(videoIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (!infos.isEmpty()) {
                                getContext().startActivity(videoIntent);
                            }

                        }
                    }
                });

                // The thumbnail URL is built from the same id and filled in the same way as the
                // explanation images.
                imageLoader.loadImage(String.format(Locale.ENGLISH, "http://img.youtube.com/vi/%s/0.jpg", explanation.getYoutubeIds()[i]), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageView.setImageDrawable(new BitmapDrawable(context.getResources(), loadedImage));
                        ImageCacheHelper.removeImageFromCache(imageUri, context);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

                // The thumbnail and a centered play icon are wrapped in a RelativeLayout, so the
                // icon sits on top of the image.
                RelativeLayout parentRelativeLayout = new RelativeLayout(getContext());
                parentRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView playBtnImage = new ImageView(getContext());
                playBtnImage.setImageResource(R.drawable.stats_extra_explanation_video_icon);
                RelativeLayout.LayoutParams playBtnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                playBtnParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                parentRelativeLayout.addView(imageView, imageViewParams);
                parentRelativeLayout.addView(playBtnImage, playBtnParams);

                parent.addView(parentRelativeLayout);
            }
        }
    }

    private void addQuestionCard(@NonNull ViewGroup parent) {
        final Context context = getContext();
        final ViewGroup statementViewGroup = new FrameLayout(context);
        final Drawable statementBackground = new ShapeDrawable(new RoundRectShape(new float[]{
                10, 10, 10, 10,
                10, 10, 10, 10}, null, null));
        // Card height is width × 0.63468015, so an inner width of 1000px gives a 634px card.
        final int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        final int height = (int) (((float) width) * 0.63468015f);
        final int topMarginAndPadding = (int) context.getResources().getDimension(R.dimen.topbar_margin);
        final int sideMarginAndPadding = (int) context.getResources().getDimension(R.dimen.qk_side_margin);

        final TextView questionText = new TextView(context);
        questionText.setText(usedQuestion.getQuestion());
        questionText.setGravity(Gravity.CENTER);
        questionText.setContentDescription(usedQuestion.getQuestion());

        // Text style is chosen from the card width through the factory helper.
        QuestionCardFactory.addQuestionTextStyle(context, questionText, width);

        ((ShapeDrawable) statementBackground).getPaint().setColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= 16) {
            statementViewGroup.setBackground(statementBackground);
        } else {
            //noinspection deprecation
            statementViewGroup.setBackgroundDrawable(statementBackground);
        }

        FrameLayout.LayoutParams statementLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Only type 1 questions that also implement ImageQuestion get an image. It fills the card,
        // the text turns bold white on a rounded translucent backdrop, and the text is pushed down
        // by a fifth of the card height (126px for a 634px card).
        if (usedQuestion.getType() == 1) {
            if (usedQuestion instanceof ImageQuestion) {
                questionText.setTextColor(Color.WHITE);
                questionText.setTypeface(questionText.getTypeface(), Typeface.BOLD);
                ViewHelper.setBackgroundCompat(questionText, new QuestionCardFactory.RoundCornerDrawable(5, Color.argb(127, 0, 0, Color.parseColor("#77000000"))));
                ImageView viewForImageQuestion = new ImageView(context);
                viewForImageQuestion.setScaleType(ImageView.ScaleType.FIT_CENTER);
                final int fixedPadding = 4;
                viewForImageQuestion.setPadding(2, fixedPadding, 2, fixedPadding);
                final int viewheight = height;
                statementViewGroup.addView(viewForImageQuestion, new FrameLayout.LayoutParams(width, viewheight));

                statementLayoutParams.topMargin += (height / 5);
                // The image is fetched asynchronously into the view, so the card is added before
                // the picture arrives.
                ImageCacheHelper.getImageLoader(context).displayImage(((ImageQuestion) usedQuestion).getUrl(), viewForImageQuestion);
            }
        }

        statementLayoutParams.gravity = Gravity.CENTER;
        // Text wraps at 5/7 of the card width, 714px for a 1000px card.
        questionText.setMaxWidth(width * 5 / 7);
        questionText.setPadding(sideMarginAndPadding, topMarginAndPadding, sideMarginAndPadding, topMarginAndPadding);
        statementViewGroup.addView(questionText, statementLayoutParams);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.qk_top_margin);


        if (usedQuestion.getType() == 1) {
            ImageQuestion imageQuestion = (ImageQuestion) usedQuestion;
            String copyrightTextString = null;
            if (imageQuestion.isLogoImage()) {
                copyrightTextString = imageQuestion.getCopyright();
            } else {
                String copyright = imageQuestion.getCopyright();
                if (copyright != null && !copyright.isEmpty()) {
                    String photoCredit = context.getString(R.string.photo_credit);
                    copyrightTextString = String.format("%s %s", photoCredit, copyright);
                }
            }
            QuestionCardFactory.createImageQuestionCopyright(context, statementViewGroup, width, copyrightTextString);
        }
        parent.addView(statementViewGroup, layoutParams);
        // The card is added in every case but only shown when the player has answered.
        statementViewGroup.setVisibility(usedQuestion.getMyAnswer().isAnswered() ? VISIBLE : GONE);
    }

    /**
     * Adds three rows: the player's answer, the opponent's answer at half opacity, and a shorter
     * row naming the correct alternative. Their text sizes are linked through size-change
     * listeners.
     */
    private void addAnswerViews(@NonNull ViewGroup parent) {
        Context context = getContext();
        int margin = (int) context.getResources().getDimension(R.dimen.qk_top_margin);

        final UserAnswerOnReportLinearLayout opponentsAnswerView;
        final UserAnswerOnReportLinearLayout myAnswerView;
        final AnswerOnReportFrameLayout correctAnswerView;

        QkUserAnswer corrAns = null;

        // The first alternative flagged correct is wrapped as an answer. If none is flagged, null
        // is passed on to the correct-answer view.
        for (Alternative qa : usedQuestion.getAlternatives()) {
            if (qa.isCorrectAnswer()) {
                corrAns = new QkUserAnswer(qa);
                break;
            }
        }
        correctAnswerView = new AnswerOnReportFrameLayout(context, corrAns, AnswerOnReportFrameLayout.POINT_NONE);

        // Row height is a sixth of the scroll view's current height, the parent's parent. A 1371px
        // scroll view gives 228px rows and a 136px correct-answer row (3/5).
        final int answerViewCompleteHeight = ((View) parent.getParent()).getHeight() / 6;
        LinearLayout.LayoutParams answerViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, answerViewCompleteHeight);

        myAnswerView = new UserAnswerOnReportLinearLayout(context, usedQuestion.getMyAnswer(), AnswerOnReportFrameLayout.POINT_LEFT, mUser,
                answerViewCompleteHeight);

        opponentsAnswerView = new UserAnswerOnReportLinearLayout(context, usedQuestion.getOpponentAnswer(), AnswerOnReportFrameLayout.POINT_RIGHT,
                mOpponent, answerViewCompleteHeight);
        // The opponent row is hidden only when the opponent has answered and the player has not.
        // Otherwise it shows.
        opponentsAnswerView.setVisibility(usedQuestion.getOpponentAnswer().isAnswered() && !usedQuestion.getMyAnswer().isAnswered() ? GONE : VISIBLE);
        // The correct alternative is revealed only once the player has answered.
        correctAnswerView.setVisibility(usedQuestion.getMyAnswer().isAnswered() ? VISIBLE : GONE);
        correctAnswerView.setAnswer(context.getString(R.string.score_dot_popup_correct_template,
                usedQuestion.getCorrectAlternative()));


        answerViewParams.bottomMargin += margin;

        // When the player's row resizes its text, the other two are lowered to that size if they
        // are larger.
        myAnswerView.setOnSizeChangedListener(new FeoAutoFitTextView2.TextSizeListener() {

            @Override
            public void textSizeChanged(int textSize) {
                if (opponentsAnswerView.getTextSize() > textSize) {
                    opponentsAnswerView.setTextSize(textSize);
                }
                if (correctAnswerView.getTextSize() > textSize)
                    correctAnswerView.setTextSize(textSize);
            }
        });
        // When the opponent's row resizes, the player's row is raised to that size if smaller, and
        // the correct row is lowered if larger.
        opponentsAnswerView.setOnSizeChangedListener(new FeoAutoFitTextView2.TextSizeListener() {

            @Override
            public void textSizeChanged(int textSize) {
                if (myAnswerView.getTextSize() < textSize)
                    myAnswerView.setTextSize(textSize);
                if (correctAnswerView.getTextSize() > textSize)
                    correctAnswerView.setTextSize(textSize);
            }
        });
        // When the correct row resizes, both user rows are raised to that size if smaller.
        correctAnswerView.setOnSizeChangedListener(new FeoAutoFitTextView2.TextSizeListener() {

            @Override
            public void textSizeChanged(int textSize) {
                if (myAnswerView.getTextSize() < textSize)
                    myAnswerView.setTextSize(textSize);
                if (opponentsAnswerView.getTextSize() < textSize) {
                    opponentsAnswerView.setTextSize(textSize);
                }
            }
        });

        // Both user rows share one params object with the added bottom margin.
        parent.addView(myAnswerView, answerViewParams);
        if (Build.VERSION.SDK_INT >= 11) {
            // View.setAlpha exists from API 11, so older versions show the opponent row at full
            // opacity.
            opponentsAnswerView.setAlpha(0.5f);
        }
        parent.addView(opponentsAnswerView, answerViewParams);

        parent.addView(correctAnswerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, answerViewCompleteHeight * 3 / 5));
    }

    /**
     * Opens ReportQuestionActivity with the player's id and the question's id and type under the
     * database key names.
     */
    private void reportQuestion() {
        Context context = getContext();

        Intent intent = new Intent(context, ReportQuestionActivity.class);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
        intent.putExtra(DatabaseHandler.KEY_QUESTION_ID, usedQuestion.getId());
        intent.putExtra(DatabaseHandler.KEY_QUESTION_TYPE, usedQuestion.getType());
        context.startActivity(intent);
    }

    /**
     * Taps on a dot whose answer state is NOT_ANSWERED do nothing. Any other state opens the
     * dialog.
     */
    @Override
    public void onClick(View arg0) {
        if (usedQuestion.getMyAnswer().getState() != QkUserAnswerState.NOT_ANSWERED) {
            showQuestionDialog();
        }

    }

}
