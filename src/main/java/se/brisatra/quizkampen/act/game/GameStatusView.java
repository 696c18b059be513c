/*
 * Builds the in-game scoreboard screen as a RelativeLayout: a header sized to a fifth of the
 * screen height, a score table anchored below it, and a footer with a left action button, an
 * optional right button and a centered play button. The constructor adds these children in a fixed
 * order because later layout rules point at earlier views' ids (table below header id 800, footer
 * below table id 900). The view can slide in from the bottom, then start a lifeline tutorial and
 * the game-finished dialog. Pressing play slides it out and reports to the owning GameActivity
 * through the animation end callback. It also hosts a coins-store popup, whose bundles and balance
 * are refreshed by queryDone and the purchase sync callbacks, and clearView drops its references
 * when the screen is discarded.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.stats.AggregatedMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.act.stats.SingleMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.adapters.QkLifelineHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.dialogs.GiveUpGameDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

public class GameStatusView extends RelativeLayout implements PlayGameButtonListener, Animation.AnimationListener, View.OnClickListener, GiveUpDialogListener, CoinsStoreView.CoinsStoreListener {

    /**
     * Fractions of screen width for the footer's side buttons and its play button; on a 1080 px
     * wide screen the side button targets (int)(1080 * 0.28) = 302 px and the play button
     * (int)(1080 * 0.325) = 351 px.
     */
    private static final float SIDE_BUTTON_WIDTH_RATIO = 0.28f;
    private static final float PLAY_BUTTON_WIDTH_RATIO = 0.325f;

    private GameStatusHeaderView headerView;
    private GameStatusTable gameStatusTable;
    private RelativeLayout footerView;
    private GameActivity gameActivityActionListner;
    private Game game;
    private DatabaseHandler dbHandler;
    private User user;
    private PlayGameButton mPlayButton;
    private TutorialGameStatus1 tutorialGameStatus1;
    private TutorialGameStatus2 tutorialGameStatus2;
    private View myFreeLineslines;
    private View oppFreeLineslines;
    private QkLifelineHelper mLifelineHelper;
    private CoinsStoreView lifelineCoinsStoreWrapper;
    private QkIapHelper qkIapHelper;
    private FeoPopupHandler feoPopupHandler;

    private int screenWidth;
    private int screenHeight;

    private AbstractFacebookLoggerDelegate logger;
    private QkSettingsHelper qkSettingsHelper;

    /**
     * Children are added in dependency order: lifeline panels, then header, then table (ruled
     * below the header), then footer (ruled below the table). The coins store is built here but
     * only shown later by openCoinsStore.
     */
    public GameStatusView(final Activity activity,
                          final int screenWidth,
                          final int screenHeight,
                          final GameActivity offScreenAnimationListner,
                          final boolean animateIn,
                          Game game,
                          User user,
                          DatabaseHandler dbHandler,
                          QkSettingsHelper qkSettingsHelper,
                          QkIapHelper qkIapHelper) {
        super(activity);

        logger = FacebookLoggerDelegateProvider.newLogger(activity);

        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.game = game;
        this.user = user;
        this.dbHandler = dbHandler;

        // The content takes 95% of the width and the header 20% of the height, e.g. 1080x1920
        // gives contentWidth 1026 and headerHeight 384.
        final int contentWidth = (int) (screenWidth * 0.95);
        final int headerHeight = (int) (0.2 * screenHeight);
        // Rows keep a 2 px margin on squat screens; taller ones scale it by the height/width
        // ratio, e.g. 1920/1080 = 1.78 > 1.45 gives (int)(17.8) = 17, while 1024/768 = 1.33 keeps
        // 2.
        int rowMargin = 2;

        float hwRatio = screenHeight / (screenWidth * 1f);

        if (hwRatio > 1.45)
            rowMargin = (int) (10f * hwRatio);

        // The used-lifeline side panels exist only in lifeline mode and not for the PIXDUEL
        // product. They are added before the header, so later children draw on top of them.
        if (ProductHelper.getProduct(activity) != ProductHelper.PRODUCT_PIXDUEL)
            if (game.getMode() == QkGame.GAME_MODE_LIFELINES)
                addUsedLifelines(headerHeight);

        // A hardware layer is requested only above API 17, i.e. from API 18 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {

            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Queried later to decide whether a lifeline tutorial should be inserted and shown.
        mLifelineHelper = new QkLifelineHelper(user, game);

        // These two helpers must be stored before addLifelineCoinsStoreView runs, since it passes
        // both to the store view.
        this.qkSettingsHelper = qkSettingsHelper;
        this.qkIapHelper = qkIapHelper;

        feoPopupHandler = new FeoPopupHandler(getContext());

        // The coins store is sized to the same width as a question card rather than to
        // contentWidth.
        int marginPx = QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight);
        int cardWidth = QuestionCardFactory.getCardWidth(screenWidth, marginPx);
        addLifelineCoinsStoreView(cardWidth);

        addHeader(activity, contentWidth, headerHeight);

        // Must be set before addFooter, because the play button is built with getGameActivity(),
        // which returns this field.
        gameActivityActionListner = offScreenAnimationListner;
        // Lets children draw outside their own bounds instead of being clipped to them.
        setClipChildren(false);

        // The table gets what remains after reserving one header height at top and one at bottom,
        // e.g. 1920 - 384 - 384 = 1152 px.
        final int tableHeight = screenHeight - headerHeight
                - headerHeight;

        addScoreTable(activity, contentWidth, tableHeight, rowMargin);

        addFooter(activity, contentWidth);

        // When sliding in, the finished dialog waits for afterInAnimationEnd; without the
        // animation it is offered immediately.
        if (animateIn) {
            animateIn();
        } else {

            maybeShowGameFinishedDialog();
        }
    }

    /**
     * Shows the result dialog only when the game says its result should be shown. A won game also
     * passes the activity as an extra argument to the dialog. Showing is posted through
     * runOnUiThread, which runs at once when already on the UI thread.
     */
    private void maybeShowGameFinishedDialog() {

        // Open game finished dialog
        if (game.shouldShowResult()) {
            final GameFinishedDialog gameFinishedDialog;
            if (game.getGameResult() == GameResult.WIN) {

                gameFinishedDialog = new GameFinishedDialog(getGameActivity(), game, dbHandler, user, gameActivityActionListner);
            } else {
                gameFinishedDialog = new GameFinishedDialog(getGameActivity(), game, dbHandler, user);
            }

            getGameActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    gameFinishedDialog.show();
                }
            });
        }
    }

    /**
     * The header gets id 800, which addScoreTable uses for its BELOW rule, so the header must be
     * added first.
     */
    private void addHeader(Context context, int contentWidth, int headerHeight) {
        // score header
        headerView = new GameStatusHeaderView(context, contentWidth,
                headerHeight, game, user, false);
        headerView.setId(800);
        RelativeLayout.LayoutParams headerLayoutParam = new RelativeLayout.LayoutParams(
                contentWidth, headerHeight);
        headerLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.addView(headerView, headerLayoutParam);
    }

    /**
     * The left panel shows the user's lifelines and the right panel the opponent's. Each tutorial
     * object is created only if that tutorial has not yet been marked seen, and a null tutorial is
     * later skipped.
     */
    private void addUsedLifelines(int headerHeight) {

        myFreeLineslines = addUsedLifeline(game.getMyFreeLifelines(), headerHeight, 0);
        oppFreeLineslines = addUsedLifeline(game.getOpponentFreeLifelines(), headerHeight, 1);

        if (!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_GAME_STATUS_1, TutorialGameStatus1.SEEN_TIME)) {
            tutorialGameStatus1 = new TutorialGameStatus1(getContext(), false, null);
        }

        if (!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_GAME_STATUS_2, TutorialGameStatus2.SEEN_TIME)) {
            tutorialGameStatus2 = new TutorialGameStatus2(getContext(), false, null);
        }
    }

    /**
     * Panel height is 75% of the header and width follows the background drawable's aspect ratio.
     * For headerHeight 384 this gives height 288, vertical padding (int)(288 * 0.05) = 14 and top
     * margin (int)(288 * 0.1) = 28. align 0 pins the panel left with the plain background; any
     * other value pins it right with a mirrored background.
     */
    private LinearLayout addUsedLifeline(ArrayList<Integer> freeLifelines, int headerHeight, int align) {
        final int usedLifelineHeight = (int) (headerHeight * 0.75f);
        final int usedLifelineWidth = (int) (usedLifelineHeight * FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.game_powerups_bg));
        int margin = (int) (usedLifelineHeight * 0.05f);
        LinearLayout usedLifelines = new LinearLayout(getContext());
        usedLifelines.setPadding(0, margin, 0, margin);
        usedLifelines.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams headerLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerLayoutParam.width = usedLifelineWidth;
        headerLayoutParam.height = usedLifelineHeight;

        if (align == 0) {
            usedLifelines.setBackgroundResource(R.drawable.game_powerups_bg);
            headerLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            usedLifelines.setBackgroundDrawable(FeoGraphicsHelper.flipDrawable(getContext(), R.drawable.game_powerups_bg));
            headerLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        margin = (int) (usedLifelineHeight * 0.1f);

        headerLayoutParam.setMargins(0, margin, 0, 0);

        // freeLifelines is indexed by lifeline type. Types past the end of the list or holding -1
        // get no icon, a positive count shows the active image and any other value the inactive
        // one. Each icon has layout weight 1, so the icons share the panel's height equally.
        for (int type : QkLifeline.LIFELINES_SUPPORT) {

            if (type < freeLifelines.size() && freeLifelines.get(type) != -1) {
                ImageView lifeline = new ImageView(getContext());
                lifeline.setScaleType(ImageView.ScaleType.FIT_CENTER);

                if (freeLifelines.get(type) > 0) {
                    lifeline.setImageResource(QkLifelineViewData.getActiveTrimmedImage(type));
                } else {
                    lifeline.setImageResource(QkLifelineViewData.getInactiveTrimmedImage(type));
                }

                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);

                layoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

                usedLifelines.addView(lifeline, layoutParam);
            }
        }

        addView(usedLifelines, headerLayoutParam);

        return usedLifelines;
    }

    /**
     * The table gets id 900 so the footer can sit below it. Its top margin is the negative bump
     * height, which pulls it up to overlap the bottom of the header by that amount.
     */
    private void addScoreTable(Context context, int contentWidth, int tableHeight,
                               final int rowMargin) {
        // score table
        gameStatusTable = new GameStatusTable(context, tableHeight,
                contentWidth, game, user, rowMargin);

        gameStatusTable.setId(900);
        LayoutParams tableLayout = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        tableLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tableLayout.addRule(RelativeLayout.BELOW, headerView.getId());

        int rowBumpSize = gameStatusTable.getHeightOfBump();
        tableLayout.setMargins(0, -rowBumpSize, 0, 0);
        this.addView(gameStatusTable, tableLayout);
    }

    /**
     * Builds the footer row: the left button depends on whether the game is finished, the right
     * button on the opponent type, and the play button is always centered. The footer is laid out
     * below the table with 10 dp above and below.
     */
    private void addFooter(Context context, final int contentWidth) {
        footerView = new RelativeLayout(context);
        RelativeLayout.LayoutParams footerLayout = new RelativeLayout.LayoutParams(
                contentWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        footerLayout.addRule(RelativeLayout.BELOW, gameStatusTable.getId());
        footerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

        final int pxMarginVertical = DpHelper.dipsToIntPixels(10f, getContext());

        final int pxLeftButtonTargetWidth = (int) (screenWidth * (SIDE_BUTTON_WIDTH_RATIO));
        final int pxPlayGameButtonWidth = (int) (screenWidth * (PLAY_BUTTON_WIDTH_RATIO));
        // The play button's height is derived from its width and the drawable's aspect ratio, e.g.
        // a 351 px width with an aspect ratio of 2.0 gives 175 px.
        int playGameButtonHeight = (int) ((pxPlayGameButtonWidth) * (1f / FeoGraphicsHelper.getAspectRatio(context, R.drawable.game_blue_button_medium_down)));

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(pxLeftButtonTargetWidth, LayoutParams.WRAP_CONTENT);
        layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);

        View leftButton;

        // Unfinished games get a red titled button that opens the give-up dialog; finished games
        // get an image button that onClick routes to brag sharing.
        if (game.getGameState() != GameState.FINISHED) {

            String buttonTitle = game.getGiveupButtonTitle(context);

            leftButton = new ImageShrinkTitleButton2(context,
                    buttonTitle, null, pxLeftButtonTargetWidth, R.drawable.give_up_button_selector, R.drawable.game_red_button_small_up, true);
            ((ImageShrinkTitleButton2) leftButton).addRedStyle();
            leftButton.setContentDescription(buttonTitle);
            leftButton.setOnClickListener(this);
        } else {

            leftButton = new ImageButton(context);

            Drawable completedSmallButtonBg = ContextCompat.getDrawable(context, R.drawable.game_completed_small_button_selector);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                leftButton.setBackground(completedSmallButtonBg);
            else

                //noinspection deprecation
                leftButton.setBackgroundDrawable(completedSmallButtonBg);
            ((ImageView) leftButton).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.game_completed_small_button_share));
            ((ImageView) leftButton).setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The share button matches the play button's height, and its width follows from that
            // height and its drawable's aspect ratio.
            layoutParam.height = playGameButtonHeight;
            layoutParam.width = (int) (FeoGraphicsHelper.getAspectRatio(context, R.drawable.game_completed_small_button) * layoutParam.height);
        }

        // Visibility is decided by the game object, so this button may be hidden while still
        // occupying its layout rule.
        leftButton.setVisibility(game.getGameStatusFooterLeftButtonVisibility());
        leftButton.setId(78);
        leftButton.setOnClickListener(this);
        footerView.addView(leftButton, layoutParam);

        // A human opponent gets an add-friend button; a non-human opponent in a monthly quiz gets
        // a rules button instead; any other case leaves the right side empty.
        if (game != null && game.getOpponent() != null && !game.getOpponent().isNotHuman()) {
            String addFriendDesc = getResources().getString(R.string.add_friend_desc);
            String title = getResources().getString(R.string.wp_game_plus_friend);

            int targetWidth = (int) (screenWidth * 0.28f);

            ImageShrinkTitleButton2 addFriendButton = new ImageShrinkTitleButton2(context, title,
                    null, targetWidth, R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, true);
            addFriendButton.addBlueStyle();
            addFriendButton.setContentDescription(addFriendDesc);

            RelativeLayout.LayoutParams layoutParamAdd = new RelativeLayout.LayoutParams(targetWidth, LayoutParams.WRAP_CONTENT);
            layoutParamAdd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParamAdd.addRule(RelativeLayout.CENTER_VERTICAL);

            footerView.addView(addFriendButton, layoutParamAdd);

            addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked again at click time because clearView may have nulled these fields
                    // after the button was built.
                    if (user != null && game != null && game.getOpponent() != null) {
                        FbEventsHelper.addedFriend(logger, qkSettingsHelper, FbEventsHelper.AddedFriendValues.SCOREBOARD);
                        QkPermissionsHelper.checkAddFriendPermissions(dbHandler, user, game.getOpponent(), gameActivityActionListner);
                    }
                }
            });
        } else if (game != null && game.getOpponent() != null && game.getOpponent().isNotHuman() && game instanceof QkMonthlyQuiz) {

            int targetWidth = (int) (screenWidth * 0.28f);

            ImageShrinkTitleButton2 rulesButton = new ImageShrinkTitleButton2(context, context.getString(R.string.monthly_quiz_rules),
                    null, targetWidth, R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, true);
            rulesButton.addBlueStyle();


            RelativeLayout.LayoutParams layoutParamAdd = new RelativeLayout.LayoutParams(targetWidth, LayoutParams.WRAP_CONTENT);
            layoutParamAdd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParamAdd.addRule(RelativeLayout.CENTER_VERTICAL);

            footerView.addView(rulesButton, layoutParamAdd);

            rulesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The Intent is an anonymous subclass whose initializer block adds the user id
                    // and quiz id extras.
                    getContext().startActivity(new Intent(getContext(), MonthlyQuizRuleActivity.class) {
                        {
                            putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                            putExtra("quiz_id", game.getId());
                        }
                    });
                }
            });
        }

        mPlayButton = new PlayGameButton(getGameActivity(), pxPlayGameButtonWidth,
                this);

        // The button's initial look comes from the game's in-game state; its presses come back
        // through the PlayGameButtonListener methods below.
        mPlayButton.setState(game.getInGameState());

        final RelativeLayout.LayoutParams playButtonLayout = new RelativeLayout.LayoutParams(pxPlayGameButtonWidth,
                playGameButtonHeight);
        playButtonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        footerView.addView(mPlayButton, playButtonLayout);

        footerLayout.setMargins(0, pxMarginVertical, 0, pxMarginVertical);

        this.addView(footerView, footerLayout);
    }

    /**
     * Places the view one screen height below its resting position and animates translationY back
     * to 0 over 500 ms. End and cancel both call afterInAnimationEnd, so the tutorial and finished
     * dialog still appear if the slide is interrupted.
     */
    private void animateIn() {
        ViewHelper.setTranslationY(GameStatusView.this, screenHeight);
        ViewPropertyAnimator ani = ViewPropertyAnimator.animate(this);
        ani.setDuration(500).translationY(0);

        ani.setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

                // Tutorial 1 takes priority over tutorial 2; the same conditions are checked again
                // after the slide, so the tutorial inserted here is the one shown there.
                if ((tutorialGameStatus1 != null) && (mLifelineHelper.hasAnyFreeLifelines(false))) {

                    tutorialGameStatus1.insert();
                } else if ((tutorialGameStatus2 != null) && (mLifelineHelper.hasAnyFreeLifelines(true))) {

                    tutorialGameStatus2.insert();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                afterInAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                afterInAnimationEnd();
            }
        });
    }

    /**
     * Returns early if clearView has already nulled the game, or if there is no context, before
     * the slide finishes. Otherwise it points the chosen tutorial at its lifeline panel, shows it
     * and advances it one step, and then offers the finished dialog.
     */
    private void afterInAnimationEnd() {

        if ((game == null) || (getContext() == null)) {
            return;
        }

        if ((tutorialGameStatus1 != null) && (mLifelineHelper.hasAnyFreeLifelines(false))) {

            TutorialTarget target = new TutorialTarget(myFreeLineslines,

                    TutorialTarget.TargetViewType.RECT, null);
            tutorialGameStatus1.addTargetView(target);
            tutorialGameStatus1.show();
            tutorialGameStatus1.step();
        } else if ((tutorialGameStatus2 != null) && (mLifelineHelper.hasAnyFreeLifelines(true))) {

            TutorialTarget target = new TutorialTarget(oppFreeLineslines,

                    TutorialTarget.TargetViewType.RECT, null);
            tutorialGameStatus2.addTargetView(target);
            tutorialGameStatus2.show();
            tutorialGameStatus2.step();
        }

        maybeShowGameFinishedDialog();
    }

    /**
     * fillAfter keeps the view at its off-screen end position. This class is the listener, so
     * onAnimationEnd tells the activity once the slide is done.
     */
    private void animateOut() {

        Animation slideOutContent = AnimationFactory.outToBottomAnimation(500, null);
        slideOutContent.setFillAfter(true);
        slideOutContent.setAnimationListener(this);
        this.startAnimation(slideOutContent);
    }

    /**
     * Play does nothing else here; the activity is only notified once the slide-out animation
     * ends.
     */
    @Override
    public void playGamePressed() {
        animateOut();
    }

    @Override
    public void synchGamePressed() {
        gameActivityActionListner.reloadView();
    }

    @Override
    public void rematchGamePressed() {

        // Ignored after clearView or when there is no opponent to rematch.
        if (user != null && game != null && game.getOpponent() != null) {
            FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.REMATCH);
            QkPermissionsHelper.openGameModeSelector(getGameActivity(), user, game.getOpponent(),
                    dbHandler);
        }
    }

    /**
     * Shows a dismissable progress dialog and looks up the latest monthly quiz in the background.
     * If this game is that quiz, it logs an event and opens the aggregated top list for the user;
     * otherwise it opens the single-quiz top list in its friends view. The dialog is dismissed in
     * onPostExecute if it is still showing.
     */
    @Override
    public void topListPressed() {

        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {

                dialog = FeoGraphicsHelper.showDismissableProgressDialog((Activity) getContext());
            }

            @Override
            protected Void doInBackground(Void... params) {

                QkMonthlyQuiz latestQuiz = QkMonthlyQuiz.getLatestQuiz(getContext());

                // Identity is decided by comparing ids, so a null latest quiz always falls through
                // to the single-quiz list.
                if ((latestQuiz != null) && (latestQuiz.getId() == game.getId())) {

                    Bundle bundle = new Bundle();
                    bundle.putString("from", "game_status_footer");
                    bundle.putLong("user_id", user.getId());

                    FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("EVENT_ENTER_MONTHLY_QUIZ_STATS", bundle);

                    Intent intent = new Intent(getContext(), AggregatedMonthlyQuizTopListActivity.class);
                    intent.putExtra("quiz_id", game.getId());
                    intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());

                    getContext().startActivity(intent);
                } else {

                    Intent intent = new Intent(getContext(), SingleMonthlyQuizTopListActivity.class);
                    intent.putExtra("quiz_id", game.getId());
                    intent.putExtra(SingleMonthlyQuizTopListActivity.INTENT_KEY_VIEW, SingleMonthlyQuizTopListActivity.VIEW_FRIENDS);

                    getContext().startActivity(intent);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }.execute();
    }

    /**
     * Fires only for the slide-out started in animateOut, since the slide-in uses a separate
     * property animator listener; it is skipped after clearView.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (gameActivityActionListner != null) {
            gameActivityActionListner.viewAnimatedOffScreen(this);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    // give up / Share results button
    @Override
    public void onClick(View v) {
        // give up
        if (game.getGameState() != GameState.FINISHED) {
            // The give-up dialog gets this view as its GiveUpDialogListener, so userGaveUp and
            // removedGameFromDb are called back here.
            final GiveUpGameDialog giveUpGameDialog = new GiveUpGameDialog(gameActivityActionListner, game, dbHandler, this, user);
            getGameActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    giveUpGameDialog.show();
                }
            });
        } else {
            // A finished game's left button shares the completed game instead of giving up.
            getGameActivity().brag(BragActivity.BRAG_MODE_SHARE_COMPLETED_GAME);
        }
    }

    /**
     * After a give-up, shows the server-supplied message and rebuilds the screen from local data
     * rather than syncing.
     */
    @Override
    public void userGaveUp(@NonNull String title, @NonNull String body) {
        QkHelper.showCustomOkDialog(getContext(), title, body);
        if (gameActivityActionListner != null) {
            gameActivityActionListner.reloadViewLocal();
        }
    }

    /**
     * Returns null after clearView has run.
     */
    @Override
    public GameActivity getGameActivity() {
        return gameActivityActionListner;
    }

    @Override
    public void removedGameFromDb() {
        gameActivityActionListner.finish();
    }

    /**
     * Returns true to swallow Back while a lifeline tutorial is active; otherwise the popup
     * handler decides. It returns false only once the popup handler has been cleared.
     */
    public boolean onBackPressed() {
        if (((game != null)) && (game.getMode() == QkGame.GAME_MODE_LIFELINES) && ((tutorialGameStatus1 != null && tutorialGameStatus1.isActive()) || (tutorialGameStatus2 != null && tutorialGameStatus2.isActive()))) {

            return true;
        } else if (feoPopupHandler != null) {

            return feoPopupHandler.onBackPressed();
        }

        return false;
    }

    /**
     * The mode is read before game is nulled, so that check must stay first. Afterwards only
     * non-null-guarded callbacks such as queryDone and syncError stay usable.
     */
    public void clearView() {
        if (game.getMode() == QkGame.GAME_MODE_LIFELINES) {
            tutorialGameStatus1 = null;
            tutorialGameStatus2 = null;
        }

        game = null;
        gameActivityActionListner = null;
        dbHandler = null;
        user = null;

        footerView = null;
        headerView = null;
        gameStatusTable = null;
        mLifelineHelper = null;
        lifelineCoinsStoreWrapper = null;
        qkIapHelper = null;
        qkSettingsHelper = null;

        feoPopupHandler = null;

        // Only a hint to the runtime to collect the released objects.
        System.gc();
    }

    /**
     * The balance and bundles are drawn immediately in case the in-app billing query already
     * finished; queryDone repeats the bundle update when it finishes later.
     */
    private void addLifelineCoinsStoreView(int cardWidth) {

        lifelineCoinsStoreWrapper = new CoinsStoreView(getContext(), cardWidth, screenHeight, this);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        // Are we already in query-done state?
        lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
    }

    public void queryDone() {

        if (lifelineCoinsStoreWrapper != null) {

            lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
        }
    }

    /**
     * Reloads the coin balance from the database into the user, redraws it and removes any warning
     * left by an earlier failed sync.
     */
    public void syncedPurchase() {
        if (dbHandler != null && user != null) {
            QkCoins qkCoins = dbHandler.getUserCoins(user.getId());
            user.setCoins(qkCoins);
            lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
        }
    }

    /**
     * An error only clears the warning, while syncFailure adds one that lets the user retry.
     */
    public void syncError() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
        }
    }

    public void syncFailure() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineCoinsStoreWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
        }
    }

    /**
     * Tapping the warning triangle retries pushing purchases to the server.
     */
    final View.OnClickListener warningClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            qkIapHelper.syncPurchasesToServer();
        }
    };

    /**
     * Only a successful purchase acts, by closing the store popup; begin, error and failure are
     * left empty.
     */
    private final QkIapHelper.PurchaseListener purchaseListener = new QkIapHelper.PurchaseListener() {
        @Override
        public void begin() {

        }

        @Override
        public void success() {
            feoPopupHandler.closePopup();
        }

        @Override
        public void error() {

        }

        @Override
        public void failure() {

        }
    };

    @Override
    public void coinsStoreCloseClicked() {
        if (feoPopupHandler != null) {
            feoPopupHandler.closePopup();
        }
    }

    /**
     * Buys the tapped bundle by its sku, tagged with the "scoreboard" source, and reports back
     * through purchaseListener.
     */
    @Override
    public void coinsStorePackageClicked(QkCoinsData qkCoinsData) {
        qkIapHelper.performCoinsPurchase(qkCoinsData.sku, purchaseListener, "scoreboard");
    }

    /**
     * Shows the store view built in the constructor; it is never added to this layout directly.
     */
    public void openCoinsStore() {
        feoPopupHandler.showPopup(lifelineCoinsStoreWrapper);
    }

    public PlayGameButton getPlayGameButton() {
        return mPlayButton;
    }
}
