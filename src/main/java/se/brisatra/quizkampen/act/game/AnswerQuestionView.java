/*
 * Runs one player's turn through the questions of the current round. It stacks a question card per
 * unanswered question, with a status bar, answer buttons and a timer, and in mode 1 (unless
 * ProductHelper.isFulmium) adds lifeline side buttons, a coin bank, confirm and coin-store popups
 * and tutorials. Each question cycles through the card callbacks: startingFlip fills the buttons,
 * questionCardHasFlipped resets per-question flags and starts the timer, onClick or
 * timerHasTimedOut records the answer, cardWillFlyOut advances the index, and cardHasFlewnOut
 * shows the next card or hands the view back to GameActivity. currentQuestionIndex, questionsLeft
 * and the answered, timedOut and guard state are shared by all of these. clearView must be the
 * last call.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.adapters.QkLifelineHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialSeenStore;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * Acts as the click listener for every alternative button and as the listener for cards, the
 * timer, the coin store and the confirm popup. All gameplay events therefore arrive here and
 * change this object's per-question state.
 */
public class AnswerQuestionView extends FrameLayout implements View.OnClickListener, QuestionCardAnimationListener, TimerViewListener, CoinsStoreView.CoinsStoreListener, LifelineConfirmView.LifelineConfirmListener {

    /*
      ###############################
      **************************
      D E C L A R A T I O N S
      **************************
      ###############################
     */
    public static final int EXPLODE_ANIMATION_TIME = 560;
    public static final int LIFELINE_POPUP_ANIMATION_DURATION = 350;
    public static final int ANIMATION_DURATION = 500;
    public static final int TAP_CARD_TO_CONTINUE_TIME = 1000;
    /**
     * Key passed to TutorialSeenStore. The tap-the-card arrow is scheduled only while the stored
     * value for this key is zero or below.
     */
    private static final int TAP_THE_CARD_ID = 251113;
    /**
     * The guard lifeline raises the number of picks needed before an answer is judged from 1 to
     * this value.
     */
    private static final int MAX_LIFELINE_GUARD_ALTERNATIVES = 2;
    /**
     * Static, so all instances share one background thread. It only plays the second flip sound
     * 200 ms after the first, off the UI thread.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private int roundNbr;
    private int mode;
    private LinearLayout answerQuestionView;
    private FrameLayout cardFrameLayout;
    /**
     * Filled from the last question down to the first unanswered one, so the list is in reverse
     * question order. The card for the current question is always at questionsLeft - 1; for
     * example, with five fresh questions, index 4 holds question 0.
     */
    private ArrayList<QuestionCard> questionCards;
    private AlternativeButtons alternativeButtons;
    private TimerView timerView;
    private RoundStatusView roundStatusView;
    private QuestionCard currentQuestionCard;
    private LifelineAnswerButton lifelineAnswerButton;
    private ArrayList<LifelineSideButton> lifelineSideButtons;
    private LifelineConfirmView lifelineConfirmWrapper;
    private CoinsStoreView lifelineCoinsStoreWrapper;
    private GameActivity offScreenAnimationListner;
    private Game game;
    private QkRound round;
    private User user;
    private User opponent;
    private QkQuestionSet questionSet;
    /**
     * currentQuestionIndex + questionsLeft always equals the size of the question set. addCards
     * sets both from the answered count, and moveToNextQuestion changes them together.
     */
    private int currentQuestionIndex;
    private int questionsLeft;
    /**
     * Set only by clearView. viewIsActive reads it so that card and timer callbacks arriving after
     * teardown do nothing.
     */
    private boolean isDone;
    private int screenWidth;
    private int screenHeight;
    /**
     * Streak of correct answers in this view. A wrong pick resets it to 0; a timeout leaves it
     * unchanged.
     */
    private int correctAnswers = 0;
    /**
     * True once the tap-the-card arrow has been faded in, so clearTapTheCard knows there is
     * something to fade out.
     */
    private boolean doFadeout = false;
    private Handler handler;
    private int cardWidth;
    private int cardHeight;
    private TextView opponentAnsTextView;
    private TextView coinsHelpTextView;
    private FeoPopupHandler feoPopupHandler;
    private TutorialLifelines1 tutorialLifelines1;
    private TutorialLifelines2 tutorialLifelines2;
    private TutorialLifelines3 tutorialLifelines3;
    private TutorialLifelines4 tutorialLifelines4;
    private LifelineIngameBank lifelineIngameBank;

    /**
     * Ids of the alternative buttons picked for the current question. With
     * maxNumberOfAlternativeGuesses at 1 it holds at most one id before the answer is judged.
     */
    private HashSet<Integer> lifelineGuardedButtons = new HashSet<Integer>(4);
    /**
     * Number of picks onClick waits for before judging. It is reset to 1 on every new card and
     * raised by doLifelineGuard.
     */
    private int maxNumberOfAlternativeGuesses = 1;

    /**
     * answered and timedOut both block further taps in onClick. questionCardHasFlipped clears them
     * for the next card.
     */
    private boolean answered;
    private boolean timedOut;

    /**
     * Set when the timer runs out while a popup is open, so the timeout can be replayed by
     * checkIfTimerTimedOut after the popup hides. The replay is skipped when
     * lifelinePopupBoughtLifeline is set.
     */
    private boolean timedOutWhilePopupWasOpen;
    private boolean lifelinePopupBoughtLifeline;
    /**
     * True from the start of the confirm-popup coin or free animation until lifelineConfirmUse.
     * While it is set, clicks on the confirm popup and back presses are ignored.
     */
    private boolean lifelinePopupAnimating;
    /**
     * Allows one lifeline use per card. Side and answer-button clicks are ignored once it is set,
     * and questionCardHasFlipped clears it.
     */
    private boolean lifelineUsed;
    /**
     * Set when a lifeline could not be afforded. It is cleared by a successful purchase, a
     * lifeline use or the next flip. Combined with a wrong answer, it triggers the buy-coins
     * reminder between cards.
     */
    private boolean lifelineTriedToUseButFailed;

    private QkIapHelper qkIapHelper;
    private QkLifelineHelper qkLifelineHelper;
    private QkSettingsHelper qkSettingsHelper;
    private DatabaseHandler dbHandler;
    private TextView guardHelpTextView;
    private ImageView gamePressCardArrow;
    private LifelineRemindBuyCoinsView remindBuyCoinsView;
    /**
     * Tag passed to performCoinsPurchase that names where the store was opened: "between",
     * "confirmtab", "sidebutton" or "confirm".
     */
    private String flurryCoinsStoreFrom;
    private boolean isImageQuestionDisabled;

    /*
        ###############################
        ******************************
        C O N S T R U C T O R
        ******************************
        ###############################
     */

    public AnswerQuestionView(QkBackgroundActivity context, int screenWidth, int screenHeight, GameActivity offScreenAnimationListner, Game game, User user, DatabaseHandler dbHandler, QkSettingsHelper qkSettingsHelper, QkIapHelper qkIapHelper) {
        // Copies the game's round, question set, mode and opponent into fields before any view is
        // built. Both branches below end in initGUI, so the layout always exists when the
        // constructor returns.
        super(context);

        // set variables
        answerQuestionView = new LinearLayout(context);
        this.game = game;
        // Cached once here; getCurrentQuestion asks game.getCurrentRound() again instead.
        round = game.getCurrentRound();
        opponent = game.getOpponent();
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        questionSet = round.getChosenQuestionSet();
        roundNbr = round.getRoundNbr();
        mode = game.getMode();
        this.offScreenAnimationListner = offScreenAnimationListner;
        this.dbHandler = dbHandler;
        this.user = user;
        this.qkSettingsHelper = qkSettingsHelper;
        // Decides whether a lifeline is free, affordable or unaffordable, and debits coins or free
        // uses.
        qkLifelineHelper = new QkLifelineHelper(user, game);

        // Created on the constructing thread, so posted runnables such as showTapTheCardToProceed
        // run on that thread's Looper.
        handler = new Handler();

        this.qkIapHelper = qkIapHelper;

        // A set with, for example, two image questions takes the prefetch path unless the game
        // disables image questions.
        int imagesNbr = getImagesQuestionCount(questionSet.getQuestions());

        isImageQuestionDisabled = game.isImageQuestionDisabled();

        if (imagesNbr == 0 || isImageQuestionDisabled) {
            // create gui
            initGUI(context);
        } else {
            loadImageQuestions(context, questionSet.getQuestions());
        }
    }

    /**
     * Shared factory for the coins tip, the guard tip and the opponent name label. Each starts
     * GONE and is made visible by AnimationFactory.swooshTextAnimation.
     */
    public static TextView getHelpTextView(Context context) {
        // set up the lifeline help textviews
        TextView guardHelpTextView = new TextView(context);
        guardHelpTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        guardHelpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_small));
        guardHelpTextView.setTextColor(0xffffffff);
        guardHelpTextView.setGravity(Gravity.CENTER);
        guardHelpTextView.setVisibility(View.GONE);
        return guardHelpTextView;
    }

    /**
     * Counts questions whose type equals QkQuestion.TYPE_IMAGE; only a zero result lets the
     * constructor skip the prefetch.
     */
    private int getImagesQuestionCount(List<Question> questionsFromApi) {
        int images = 0;

        for (Question q : questionsFromApi) {
            // type 1 is an image question
            if (q.getType() == QkQuestion.TYPE_IMAGE)
                images++;
        }

        return images;
    }

    /**
     * Starts an asynchronous Universal Image Loader request for each image question so the picture
     * is cached before its card is shown. initGUI is called right after the requests are started,
     * without waiting for any of them.
     */
    private void loadImageQuestions(@NonNull final QkBackgroundActivity context, List<Question> questionsFromApi) {

        for (Question q : questionsFromApi) {
            if (q.getType() == QkQuestion.TYPE_IMAGE) {
                ImageQuestion iq = (ImageQuestion) q;
                String url = iq.getUrl();
                ImageLoader imageLoader = ImageCacheHelper.getImageLoader(getContext());

                imageLoader.loadImage(url, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String url, View view, FailReason failReason) {
                        // A failed load removes that url from the image cache through
                        // ImageCacheHelper. The other three callbacks do nothing.
                        ImageCacheHelper.removeImageFromCache(url, getContext());
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        }

        initGUI(context);
    }

    /**
     * The order matters. The status view must exist before addCards, which calls
     * roundStatusView.addResult for answered questions. The alternative buttons get whatever
     * height remains once the status bar, card, timer and margins are subtracted.
     */
    private void initGUI(@NonNull QkBackgroundActivity context) {
        answerQuestionView.setOrientation(LinearLayout.VERTICAL);

        int marginX = QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight);
        int marginY = QuestionCardFactory.getCardVerticalMargin(screenWidth, screenHeight);

        cardWidth = QuestionCardFactory.getCardWidth(screenWidth, marginX);
        cardHeight = QuestionCardFactory.getCardHeight(cardWidth);

        float widthScale = 0.07f;
        // For a 1920 px screen this gives 134 px for the top bar.
        int roundStatusViewHeight = (int) (screenHeight * widthScale);

        // add the top bar
        addStatusView(answerQuestionView, roundStatusViewHeight, marginX, marginY);

        // add the question cards
        setClipChildren(false);
        answerQuestionView.setClipChildren(false);
        addCards(context, answerQuestionView, marginX);

        // add alternative buttons
        int heightOfOtherThanAlternativeButtons = marginY * 3 + roundStatusViewHeight + cardHeight;
        int timerViewHeight = (int) (screenHeight * 0.06f);

        heightOfOtherThanAlternativeButtons += timerViewHeight;

        int height = screenHeight - heightOfOtherThanAlternativeButtons;
        int width = cardWidth;

        addButtons(answerQuestionView, width, height, marginX, cardWidth);

        // show the first card to flip
        animateCardIn();

        // add time view
        addTimerView(answerQuestionView, timerViewHeight, marginX, marginY);

        // add root view
        addView(answerQuestionView);

        // The lifeline overlays are added to this FrameLayout, not to the vertical column, so they
        // float above the game. The confirm and store views are only created here; feoPopupHandler
        // shows them later. The tutorial view comes last because it targets the side buttons and
        // the bank.
        if (mode == 1 && !ProductHelper.isFulmium(context)) {
            // add popup handler
            feoPopupHandler = new FeoPopupHandler(getContext());

            feoPopupHandler.setCustomDarkenViewBackground();

            addRemindBuyCoinsView();

            // add lifelines buttons
            addLifelineButtons(this, roundStatusViewHeight, marginY);

            // first we add the powerups view
            addLifelineBankView(this, roundStatusViewHeight + marginY * 2, marginY, marginX);

            // add the lifeline wrapper
            addLifelineConfirmView(cardWidth, cardHeight, roundStatusViewHeight);

            // add the coins popup wrapper
            addLifelineCoinsStoreView(cardWidth, cardHeight, roundStatusViewHeight);

            // The crack animations for the answer buttons are attached to this root layer.
            alternativeButtons.addLifeLineCrackAnimations(this);

            // add the lifelines tutorial view
            if (ProductHelper.getProduct(getContext()) == ProductHelper.PRODUCT_QUIZKAMPEN) {
                // Lifeline tutorials are built only for the product value tested here.
                addLifelineTutorialView();
            }
        }

        // The arrow overlaps the bottom fifth of the card. For example, card height 900 gives a
        // margin of 180 and y = 134 + 900 + 20 - 180 = 874.
        int cardMarginForArrow = (int) (cardHeight * 0.2f);
        int yForArrow = roundStatusViewHeight + cardHeight + marginY - cardMarginForArrow;
        addPressCardArrowView(this, cardWidth, cardHeight, yForArrow);
    }

    /**
     * The arrow is 75% of the card width, centered horizontally, and hidden until
     * showTapTheCardToProceed runs.
     */
    private void addPressCardArrowView(FrameLayout rootView, int cardWidth, int cardHeight, int yForArrow) {
        gamePressCardArrow = new ImageView(getContext());
        gamePressCardArrow.setImageResource(R.drawable.game_press_card_arrow);
        gamePressCardArrow.setVisibility(View.GONE);
        gamePressCardArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int arrowWidth = (int) (cardWidth * 0.75f);
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(arrowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.gravity = Gravity.CENTER_HORIZONTAL;
        arrowParams.setMargins(0, yForArrow, 0, 0);
        rootView.addView(gamePressCardArrow, arrowParams);
    }

    /**
     * The reminder is shown by cardHasFlewnOut in place of flipping the next card. Its close
     * button therefore has to flip currentQuestionCard itself, or the game would stop between
     * cards.
     */
    private void addRemindBuyCoinsView() {
        remindBuyCoinsView = new LifelineRemindBuyCoinsView(getContext(), cardWidth);
        remindBuyCoinsView.lifelinePopupView.setVisibility(View.GONE);
        remindBuyCoinsView.getMoreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the store from the reminder tags the purchase as "between" and uses no
                // popup listener, so closing it does not replay a timeout.
                flurryCoinsStoreFrom = "between";
                feoPopupHandler.showPopup(lifelineCoinsStoreWrapper);
            }
        });

        remindBuyCoinsView.lifelinePopupView.popupCloseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                feoPopupHandler.closePopup();
                currentQuestionCard.flipCard();
            }
        });

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Bottom-aligned and raised by half the card height, so the reminder sits over the lower
        // part of the card area.
        layoutParams.setMargins(0, 0, 0, (int) (cardHeight / 2f));
        addView(remindBuyCoinsView.lifelinePopupView, layoutParams);
    }

    /**
     * Builds up to four tutorials, each only if TutorialView.isSeen reports it unseen within its
     * SEEN_TIME. animateLifelineButtonsIn shows at most one per flip. Their hidden callbacks start
     * the timer, because questionCardHasFlipped does not start it while a tutorial is active.
     */
    private void addLifelineTutorialView() {
        int cornerRadius = DpHelper.dipsToIntPixels(5, getContext());
        int[] tabButtonCornerRadius = new int[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};

        AnimationFactory.VisibilityListener visibilityListener = new AnimationFactory.VisibilityListener() {

            @Override
            public void inserted() {
            }

            @Override
            public void visible() {
            }

            @Override
            public void hidden() {
                startTimer();
            }
        };

        AnimationFactory.VisibilityListener visibilityListenerCoinsTutorial = new AnimationFactory.VisibilityListener() {

            @Override
            public void inserted() {
            }

            @Override
            public void visible() {
            }

            // After the coins tutorial every coin display is refreshed, since its tutCoinsListener
            // may have changed the balance.
            @Override
            public void hidden() {
                startTimer();
                updateAllCoinsGUI();
            }
        };

        boolean isTutorialSeen = TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_LIFELINES_1, TutorialLifelines1.SEEN_TIME);
        if (!isTutorialSeen) {
            tutorialLifelines1 = new TutorialLifelines1(getContext(), false, visibilityListener);
            for (View tabButton : lifelineSideButtons) {
                tutorialLifelines1.addTargetView(new TutorialTarget(tabButton, TutorialTarget.TargetViewType.ROUNDED_RECT, tabButtonCornerRadius));
            }
        }

        isTutorialSeen = TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_LIFELINES_2, TutorialLifelines2.SEEN_TIME);
        if (!isTutorialSeen) {
            tutorialLifelines2 = new TutorialLifelines2(getContext(), false, visibilityListener);
            // Tutorial 2 points at the second side button and tutorial 3 at the third, so the side
            // button list must hold at least two and three entries respectively.
            tutorialLifelines2.addTargetView(new TutorialTarget(lifelineSideButtons.get(1), TutorialTarget.TargetViewType.ROUNDED_RECT, tabButtonCornerRadius));
        }

        isTutorialSeen = TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_LIFELINES_3, TutorialLifelines3.SEEN_TIME);
        if (!isTutorialSeen) {
            tutorialLifelines3 = new TutorialLifelines3(getContext(), false, visibilityListener);

            tutorialLifelines3.addTargetView(new TutorialTarget(lifelineSideButtons.get(2), TutorialTarget.TargetViewType.ROUNDED_RECT, tabButtonCornerRadius));
        }

        isTutorialSeen = TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_LIFELINES_4, TutorialLifelines4.SEEN_TIME);
        if (!isTutorialSeen) {
            int ingameBankCornerRadius = DpHelper.dipsToIntPixels(22, getContext());
            int[] ingameBankCornerRadius8 = new int[]{ingameBankCornerRadius, ingameBankCornerRadius, ingameBankCornerRadius, ingameBankCornerRadius, ingameBankCornerRadius, ingameBankCornerRadius, ingameBankCornerRadius, ingameBankCornerRadius};

            // Only this tutorial gets the coins listener and targets both the bank and every side
            // button.
            tutorialLifelines4 = new TutorialLifelines4(getContext(), false, visibilityListenerCoinsTutorial, qkSettingsHelper, user, tutCoinsListener);

            tutorialLifelines4.addTargetView(new TutorialTarget(lifelineIngameBank, TutorialTarget.TargetViewType.ROUNDED_RECT, ingameBankCornerRadius8));
            for (View tabButton : lifelineSideButtons) {
                tutorialLifelines4.addTargetView(new TutorialTarget(tabButton, TutorialTarget.TargetViewType.ROUNDED_RECT, tabButtonCornerRadius));
            }
        }
    }

    /**
     * True while either popup view has a running Animation or the razzle flag is set. Close,
     * store, tab and go clicks and back presses are ignored in that window.
     */
    private boolean isLifelinePopupViewAnimating() {
        return (lifelineConfirmWrapper.getAnimation() != null || lifelineCoinsStoreWrapper.getAnimation() != null || lifelinePopupAnimating);
    }

    /**
     * Redraws the balance in the confirm popup, the store popup and the in-game bank from the
     * user's current coins.
     */
    public void updateAllCoinsGUI() {
        lifelineConfirmWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineIngameBank.updateCoinsGUI(user, qkSettingsHelper);
    }

    /**
     * Common end point of every lifeline activation, reached from lifelineSideUse and
     * lifelineConfirmUse. It records the lifeline on the current question, resumes the timer and
     * then runs the type-specific effect. lifelineUsed blocks a second use on this card.
     */
    public void doLifeline(QkLifelineViewData qkLifelineViewData) {
        lifelineUsed = true;
        lifelineTriedToUseButFailed = false;

        // add it
        QkLifeline newLifeline = new QkLifeline();
        newLifeline.type = qkLifelineViewData.type;
        Question currentQuestion = questionSet.getQuestions().get(currentQuestionIndex);
        currentQuestion.addMyLifeline(newLifeline);

        // update the actual gui
        updateAllCoinsGUI();

        // unpause the timer
        timerView.chargeTimer();
        if (timedOutWhilePopupWasOpen)
            timerView.refreshTimer();

        // hide the button
        if (canOpenLifelines()) {
            for (LifelineSideButton lifelineSideBtn : lifelineSideButtons) {
                if (lifelineSideBtn.qkLifelineViewData.type == qkLifelineViewData.type) {
                    lifelineSideBtn.animateButtonOut();
                    break;
                }
            }
        } else {
            animateLifelineButtonsOut();
        }

        // activate it
        switch (qkLifelineViewData.type) {
            case QkLifeline.LIFELINE_5050:
                doLifeline5050();
                break;
            case QkLifeline.LIFELINE_TIME:
                doLifelineTime();
                break;
            case QkLifeline.LIFELINE_GUARD:
                doLifelineGuard();
                break;
            case QkLifeline.LIFELINE_STATS:
                doLifelineStats();
                break;
            default:
                break;
        }

        // Logs the credits-spent event through the Facebook logger for every lifeline activation,
        // free ones included.
        FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("fb_mobile_spent_credits");
    }

    /**
     * Allows lifelines on a question only while its list of used lifelines is empty, which is a
     * limit of one per question.
     */
    private boolean canOpenLifelines() {
        Question currentQuestion = questionSet.getQuestions().get(currentQuestionIndex);
        ArrayList<QkLifeline> lifelinesUsed = currentQuestion.getMyLifelines();

        return lifelinesUsed.size() < 1;
    }

    /**
     * Closing is refused during the razzle so that the animation can still reach
     * lifelineConfirmUse.
     */
    @Override
    public void lifelineConfirmCloseClicked() {
        // go back to overview
        if (!isLifelinePopupViewAnimating())
            feoPopupHandler.closePopup();
    }

    @Override
    public void coinsStoreCloseClicked() {
        feoPopupHandler.closePopup();
    }

    @Override
    public void coinsStorePackageClicked(QkCoinsData qkCoinsData) {
        // Starts the purchase with the tag recorded by whichever entry opened the store.
        // purchaseListener manages the timer around it.
        qkIapHelper.performCoinsPurchase(qkCoinsData.sku, purchaseListener, flurryCoinsStoreFrom);
    }

    /**
     * begin pauses the countdown for the purchase flow. success resumes it, clears the failed
     * flag, refreshes an expired timer and closes the store. error and failure only unpause,
     * leaving the store open.
     */
    private final QkIapHelper.PurchaseListener purchaseListener = new QkIapHelper.PurchaseListener() {

        @Override
        public void begin() {
            timerView.pauseTimer();

        }

        @Override
        public void success() {
            // unpause the timer
            timerView.chargeTimer();

            lifelineTriedToUseButFailed = false;

            if (timedOutWhilePopupWasOpen) {
                timerView.refreshTimer();
                timedOutWhilePopupWasOpen = false;
            }

            feoPopupHandler.closePopup();
        }

        @Override
        public void error() {
            timerView.unPauseTimer(false);
        }

        @Override
        public void failure() {
            timerView.unPauseTimer(false);
        }
    };

    @Override
    public void lifelineConfirmGoClicked(QkLifelineViewData qkLifelineViewData) {

        // Reached from the confirm popup. Unlike lifelineSideUse, the free and paid cases pause
        // the timer and play an animation in the popup; lifelineConfirmUse then finishes the
        // activation.
        if (!isLifelinePopupViewAnimating()) {
            Question currentQuestion = questionSet.getQuestions().get(currentQuestionIndex);
            QkLifelineHelper.LifelineUseCode useCode = qkLifelineHelper.canUseLifeline(qkLifelineViewData, currentQuestion, getContext(), qkSettingsHelper);
            switch (useCode) {
                case INSUFFICIENT_COINS:
                    feoPopupHandler.closePopup();

                    // The side button matching the lifeline type may be missing, so it is marked
                    // only when found. The bank is always marked.
                    LifelineSideButton lifelineSideButton = null;
                    for (LifelineSideButton lifelineSideButton2 : lifelineSideButtons) {
                        if (lifelineSideButton2.qkLifelineViewData.type == qkLifelineViewData.type) {
                            lifelineSideButton = lifelineSideButton2;
                            break;
                        }
                    }

                    lifelineIngameBank.setNotAfford();

                    if (lifelineSideButton != null) {
                        lifelineSideButton.setNotAfford();
                    }

                    AnimationFactory.swooshTextAnimation(coinsHelpTextView);

                    lifelineTriedToUseButFailed = true;

                    flurryCoinsStoreFrom = "confirmtab";
                    // Shown with coinsStorePopupListener, so a timeout deferred while the store is
                    // open is replayed when it closes.
                    feoPopupHandler.showPopup(lifelineCoinsStoreWrapper, coinsStorePopupListener);
                    break;
                case FREE_LIFELINE:
                    lifelinePopupAnimating = true;

                    // remove
                    qkLifelineHelper.debitFree(qkLifelineViewData);

                    timerView.pauseTimer();

                    // show animaion
                    lifelineConfirmWrapper.doFreeRazzle();
                    break;
                case SUFFICIENT_COINS:
                    lifelinePopupAnimating = true;

                    // play coin sound
                    SoundHandler.getInstance(getContext()).playSound(getContext(), 20);

                    // take coins
                    long coinsStart = user.getCurrentCoins(getContext(), qkSettingsHelper);
                    qkLifelineHelper.debitCoins(qkLifelineViewData);
                    long coinsEnd = user.getCurrentCoins(getContext(), qkSettingsHelper);

                    timerView.pauseTimer();

                    lifelineConfirmWrapper.doCoinRazzle(coinsStart, coinsEnd);
                    break;
                default:
                    feoPopupHandler.closePopup();
                    break;
            }
        }
    }

    /**
     * Direct use from a side button, with no confirm popup. Free and affordable lifelines activate
     * at once through doLifeline, and only the unaffordable case opens a popup.
     */
    public void lifelineSideUse(LifelineSideButton lifebtn, QkLifelineViewData qkLifelineViewData) {
        Question currentQuestion = questionSet.getQuestions().get(currentQuestionIndex);
        QkLifelineHelper.LifelineUseCode useCode = qkLifelineHelper.canUseLifeline(qkLifelineViewData, currentQuestion, getContext(), qkSettingsHelper);

        switch (useCode) {
            case INSUFFICIENT_COINS:
                // show the coins store in a popup
                lifelineIngameBank.setNotAfford();
                lifebtn.setNotAfford();

                AnimationFactory.swooshTextAnimation(coinsHelpTextView);

                lifelineTriedToUseButFailed = true;

                flurryCoinsStoreFrom = "sidebutton";

                feoPopupHandler.showPopup(lifelineCoinsStoreWrapper, coinsStorePopupListener);
                break;
            case FREE_LIFELINE:
                qkLifelineHelper.debitFree(qkLifelineViewData);
                doLifeline(qkLifelineViewData);
                break;
            case SUFFICIENT_COINS:
                // play coin sound
                SoundHandler.getInstance(getContext()).playSound(getContext(), 20);

                // take coins
                long coinsStart = user.getCurrentCoins(getContext(), qkSettingsHelper);
                qkLifelineHelper.debitCoins(qkLifelineViewData);
                long coinsEnd = user.getCurrentCoins(getContext(), qkSettingsHelper);

                // The bank animates from the pre-debit to the post-debit balance while the
                // lifeline takes effect.
                lifelineIngameBank.doCoinRazzle(600, coinsStart, coinsEnd);

                // activate lifeline
                doLifeline(qkLifelineViewData);
                break;
            default:
                break;
        }
    }

    /**
     * Called once the confirm popup's animation is done. lifelinePopupBoughtLifeline is set before
     * closePopup, so the popup's hidden callback will not replay a deferred timeout for this card.
     */
    @Override
    public void lifelineConfirmUse(QkLifelineViewData qkLifelineViewData) {
        lifelinePopupAnimating = false;
        lifelinePopupBoughtLifeline = true;
        feoPopupHandler.closePopup();
        doLifeline(qkLifelineViewData);
    }

    @Override
    public void lifelineConfirmStoreClicked() {
        if (!isLifelinePopupViewAnimating()) {
            flurryCoinsStoreFrom = "confirm";
            feoPopupHandler.showPopup(lifelineCoinsStoreWrapper);
        }
    }

    @Override
    public void lifelineConfirmTabClicked(QkLifelineViewData qkLifelineViewData) {
        if (!isLifelinePopupViewAnimating()) {
            LifelineSideButton lifelineSideButton = lifelineSideButtons.get(0);
            for (LifelineSideButton lifelineSideButton2 : lifelineSideButtons) {

                if (lifelineSideButton2.qkLifelineViewData.type == qkLifelineViewData.type) {
                    lifelineSideButton = lifelineSideButton2;
                    break;
                }
            }

            lifelineConfirmWrapper.updateLifelineGUI(lifelineSideButton.qkLifelineViewData);
            lifelineConfirmWrapper.updateFreeLifelineGUI((QkGame) game);
        }
    }

    /**
     * Fills the confirm popup for the given lifeline and shows it with a listener that replays a
     * deferred timeout on close.
     */
    private void openLifelineConfirmView(QkLifelineViewData qkLifelineViewData) {
        lifelineConfirmWrapper.updateLifelineGUI(qkLifelineViewData);
        lifelineConfirmWrapper.updateFreeLifelineGUI((QkGame) game);
        feoPopupHandler.showPopup(lifelineConfirmWrapper, confirmViewPopupListener);
    }

    final FeoPopupHandler.PopupListener coinsStorePopupListener = new FeoPopupHandler.PopupListener() {

        @Override
        public void inserted() {
        }

        // While the store is on screen the timer shows its tutorial hint, and the hint is hidden
        // again as the store starts hiding.
        @Override
        public void visible() {
            timerView.showTimerTutorial();
        }

        @Override
        public void hiding() {
            timerView.hideTimerTutorial();
        }

        @Override
        public void hidden(boolean popupWasActive) {
            checkIfTimerTimedOut(popupWasActive);
        }

        @Override
        public void canceled() {

        }
    };

    final FeoPopupHandler.PopupListener confirmViewPopupListener = new FeoPopupHandler.PopupListener() {

        @Override
        public void inserted() {
        }

        @Override
        public void visible() {
        }

        @Override
        public void hiding() {
        }

        @Override
        public void hidden(boolean popupWasActive) {
            checkIfTimerTimedOut(popupWasActive);
        }

        @Override
        public void canceled() {

        }
    };

    /**
     * Created here but not added to the hierarchy; feoPopupHandler inserts it when it is shown.
     */
    private void addLifelineConfirmView(int cardWidth, int cardHeight, int roundStatusViewHeight) {
        lifelineConfirmWrapper = new LifelineConfirmView(getContext(), cardWidth, cardHeight, roundStatusViewHeight, this);

        lifelineConfirmWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineConfirmWrapper.setTabs(game.getMyFreeLifelines(), qkSettingsHelper);
    }

    private void addLifelineCoinsStoreView(int cardWidth, int cardHeight, int roundStatusViewHeight) {
        // The store is sized from the card width and the full screen height.
        lifelineCoinsStoreWrapper = new CoinsStoreView(getContext(), cardWidth, screenHeight, this);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
    }

    /**
     * Refreshes the coin bundles once store data has arrived. The null check covers modes where no
     * lifeline views were built.
     */
    public void queryDone() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
        }
    }

    /**
     * Reloads the user's coins from the database after a purchase sync, redraws all balances and
     * clears the sync warnings.
     */
    public void syncedPurchase() {
        if (dbHandler != null && user != null) {
            QkCoins qkCoins = dbHandler.getUserCoins(user.getId());
            user.setCoins(qkCoins);
            updateAllCoinsGUI();
            lifelineConfirmWrapper.lifelineBankView.removeWarningTriangle();
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
            lifelineIngameBank.removeWarningTriangle();
        }
    }

    public void syncError() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineConfirmWrapper.lifelineBankView.removeWarningTriangle();
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
            lifelineIngameBank.removeWarningTriangle();
        }
    }

    /**
     * A failed sync puts a warning triangle on all three banks. Tapping any of them retries the
     * sync through warningClickListener.
     */
    public void syncFailure() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineIngameBank.addWarningTriangle(warningClickListener);
            lifelineCoinsStoreWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
            lifelineConfirmWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
        }
    }

    final OnClickListener warningClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            qkIapHelper.syncPurchasesToServer();
        }
    };

    /*
    ################################
    *******************************
    *       G U I
    *******************************
    ################################
    */
    private void addStatusView(LinearLayout rootView, int heightForTopStatus, int marginX, int marginY) {
        // Score dots are 10% of the card width, with height taken from their aspect ratio and
        // capped at the bar height. For example, width 100 and aspect 0.8 give 125, which is kept
        // when the bar is 134.
        int w = (int) (cardWidth * 0.1f);
        float aspect = ScoreDot.getAspectRatio(getContext());
        int h = (int) (w / aspect);
        h = Math.min(heightForTopStatus, h);
        roundStatusView = new RoundStatusView(getContext(), game.getMode(), questionSet.getNofQuestions(), h, heightForTopStatus, cardWidth, opponent, roundNbr);

        LinearLayout.LayoutParams status = new LinearLayout.LayoutParams(cardWidth, heightForTopStatus);
        status.setMargins(marginX, marginY, 0, marginY);

        answerQuestionView.addView(roundStatusView, status);

    }

    public void addButtons(LinearLayout rootView, int width, int height, int marginX, int cardWidth) {
        // Lays out the answer buttons in the height computed by initGUI. This view is passed as
        // their click listener, so every tap reaches onClick.
        alternativeButtons = new AlternativeButtons(getContext(), width, height, marginX, cardWidth, this, game.shouldShowFlagOnStats());

        int innerMargin = alternativeButtons.getInnerMargin();

        // The central lifeline answer button is added only in GAME_MODE_LIFELINES and not for the
        // product value excluded here.
        if (mode == QkGame.GAME_MODE_LIFELINES && ProductHelper.getProduct(getContext()) != ProductHelper.PRODUCT_PIXDUEL) {
            addLifelinesAnswerButton(alternativeButtons, width, height, innerMargin);
        }

        LinearLayout.LayoutParams alternative = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        alternative.setMargins(marginX, 0, marginX, 0);

        rootView.addView(alternativeButtons, alternative);
    }

    private void addTimerView(LinearLayout rootView, int height, int marginX, int marginY) {
        timerView = new TimerView(getContext(), height, this);
        LinearLayout.LayoutParams timer = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        timer.setMargins(marginX, 0, marginX, marginY);

        rootView.addView(timerView, timer);

    }

    /**
     * Each card starts GONE and joins cardFrameLayout, where later children draw on top. Adding
     * from the last question backwards puts the first unanswered card on top.
     */
    private void addCard(@NonNull QkBackgroundActivity context, ViewGroup rootView, Question question) {
        QuestionCard qc = new QuestionCard(context, question, this, cardWidth, mode, qkSettingsHelper.getImageQuestionRetries(), isImageQuestionDisabled, game);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, cardHeight);
        rootView.addView(qc, params);
        qc.setVisibility(View.GONE);
        questionCards.add(qc);
    }

    /**
     * Cards for answered questions are skipped, and their stored results fill the status bar. This
     * assumes the answered questions form a leading run of the set.
     */
    private void addCards(@NonNull QkBackgroundActivity context, LinearLayout rootView, int marginX) {
        questionCards = new ArrayList<QuestionCard>();
        cardFrameLayout = new FrameLayout(getContext());
        cardFrameLayout.setClipChildren(false);

        List<Question> qSet = questionSet.getQuestions();

        // lets get the first index to add, so that
        // we count how many have already been answered.
        int i = 0;
        int stop = qSet.size() - 1;
        for (Question question : qSet) {
            Question myUsedQuestion = question.getMyUsedQuestion();
            QkUserAnswer ans = myUsedQuestion.getMyAnswer();

            if (ans.isAnswered()) {
                roundStatusView.addResult(ans.getAnswer());
                i++;
            }
        }

        // Example: three questions with one answered gives firstToShow 1, stop 2 - 1 = 1 and
        // questionsLeft 2. Cards are added for questions 2 and then 1, and questionCards.get(1) is
        // question 1.
        int firstToShow = i;
        currentQuestionIndex = firstToShow;

        stop = stop - firstToShow;

        int cardsLeft = stop + 1;
        questionsLeft = cardsLeft;

        for (int y = qSet.size() - 1; y >= firstToShow; y--) {
            Question question = qSet.get(y);
            addCard(context, cardFrameLayout, question);
        }

        currentQuestionCard = questionCards.get(stop);
        currentQuestionCard.setVisibility(View.VISIBLE);

        // create relative params, and add gap
        LinearLayout.LayoutParams cards = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int gapSize = marginX;
        cards.setMargins(gapSize, 0, 0, 0);

        rootView.addView(cardFrameLayout, cards);

    }

    /**
     * The side buttons form a vertical column at the right edge, centered on the card's midline.
     * Each button is 12% of the card width, and its height comes from the button drawable's aspect
     * ratio.
     */
    private void addLifelineButtons(FrameLayout rootView, int roundStatusViewHeight, int marginY) {
        // calculate size of buttons
        int buttonSize = (int) (cardWidth * 0.12f);

        // we're contained in an FrameLayout so we can get the height before
        // adding the view, which is useful to us here
        float aspect = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.powerup_button_alpha);
        int lifelineButtonsViewWidth = buttonSize;

        int singleLifelineButtonWidth = lifelineButtonsViewWidth;
        int singleLifelineButtonHeight = (int) (buttonSize * (1f / aspect));

        lifelineSideButtons = createLifelinesButtonRow(singleLifelineButtonWidth, singleLifelineButtonHeight);

        int activeLifelines = lifelineSideButtons.size();
        int lifelineButtonsMarginRatio = (int) (cardHeight * 0.07f);

        // Example: four buttons 160 px high with a gap of 63 (7% of a 900 card) give 4 × 160 + 3 ×
        // 63 = 829. The top margin is then 40 + 450 + 134 - 414 = 210.
        int lifelineButtonsViewHeight = activeLifelines * singleLifelineButtonHeight;
        lifelineButtonsViewHeight += (activeLifelines - 1) * lifelineButtonsMarginRatio;

        // center the column vertically beside the card
        int topMarginY = marginY * 2 + cardHeight / 2 + roundStatusViewHeight - lifelineButtonsViewHeight / 2;

        FrameLayout.LayoutParams lifelineButtonAreaParams = new FrameLayout.LayoutParams(lifelineButtonsViewWidth, lifelineButtonsViewHeight);
        lifelineButtonAreaParams.gravity = Gravity.TOP | Gravity.RIGHT;
        lifelineButtonAreaParams.setMargins(0, topMarginY, 0, 0);

        LinearLayout.LayoutParams lifelineButtonsParams = new LinearLayout.LayoutParams(singleLifelineButtonWidth, singleLifelineButtonHeight);
        lifelineButtonsParams.setMargins(0, 0, 0, lifelineButtonsMarginRatio);

        LinearLayout.LayoutParams lifelineButtonsParamsLast = new LinearLayout.LayoutParams(singleLifelineButtonWidth, singleLifelineButtonHeight);
        lifelineButtonsParamsLast.setMargins(0, 0, 0, 0);

        LinearLayout lifelinesButtonRow = new LinearLayout(getContext());
        lifelinesButtonRow.setClipChildren(false);
        lifelinesButtonRow.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < lifelineSideButtons.size(); i++) {
            LifelineSideButton btn = lifelineSideButtons.get(i);

            // The last button gets no bottom margin, so the column height matches the computed
            // total.
            if (i == lifelineSideButtons.size() - 1) {
                lifelinesButtonRow.addView(btn, lifelineButtonsParamsLast);
            } else {
                lifelinesButtonRow.addView(btn, lifelineButtonsParams);
            }
        }

        rootView.addView(lifelinesButtonRow, lifelineButtonAreaParams);

        // set up the lifeline help textviews
        coinsHelpTextView = getHelpTextView(getContext());

        coinsHelpTextView.setTextColor(QkColorHelper.colorFromResource(getContext(), R.color.lifelineCostColor));
        coinsHelpTextView.setText(R.string.tactic_no_coins_tip);

        FrameLayout.LayoutParams coinsHelpParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        coinsHelpParams.gravity = Gravity.CENTER;
        rootView.addView(coinsHelpTextView, coinsHelpParams);

        guardHelpTextView = getHelpTextView(getContext());
        guardHelpTextView.setText(R.string.tactic_guard_fly_tip);

        FrameLayout.LayoutParams guardHelpTextViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        guardHelpTextViewParams.gravity = Gravity.CENTER;
        rootView.addView(guardHelpTextView, guardHelpTextViewParams);

    }

    /**
     * game.getMyFreeLifelines() is indexed by lifeline type id. A type gets a button only if its
     * index exists, its entry is not -1 and the settings supply details for it. Buttons follow the
     * order of QkLifeline.LIFELINES_SUPPORT.
     */
    private ArrayList<LifelineSideButton> createLifelinesButtonRow(int lifelineSizeX, int lifelineSizeY) {
        // make lifeline list to add buttons to
        ArrayList<QkLifelineViewData> lifelineList = new ArrayList<QkLifelineViewData>();

        ArrayList<Integer> freeLifelines = game.getMyFreeLifelines();

        // for each lifeline that the user can earn, add in the order that they come
        for (int lifelineTypeId : QkLifeline.LIFELINES_SUPPORT) {
            if (lifelineTypeId < freeLifelines.size() && freeLifelines.get(lifelineTypeId) != -1) {
                QkLifelineViewData qkLifelineViewDetails = qkSettingsHelper.getLifelineDetails(lifelineTypeId);

                if (qkLifelineViewDetails != null)
                    lifelineList.add(qkLifelineViewDetails);
            }
        }

        // now setup lifeline with type and buttons
        // and view
        ArrayList<LifelineSideButton> tmpButtonList = new ArrayList<LifelineSideButton>();

        for (int i = 0; i < lifelineList.size(); i++) {
            QkLifelineViewData qkLifelineViewDetails = lifelineList.get(i);

            LifelineSideButton btn = new LifelineSideButton(getContext(), qkLifelineViewDetails, lifelineSizeX, lifelineSizeY);
            btn.setOnClickListener(lifelineSideClickListener);
            tmpButtonList.add(btn);
        }

        return tmpButtonList;
    }

    private final OnClickListener lifelineSideClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Ignored after a lifeline was used on this card or while any popup is shown.
            if (!lifelineUsed && !feoPopupHandler.hasPopup()) {
                LifelineSideButton lifelineBtn = ((LifelineSideButton) v);
                lifelineSideUse(lifelineBtn, lifelineBtn.qkLifelineViewData);
            }
        }
    };

    private void addLifelineBankView(FrameLayout rootView, int roundStatusViewHeight, int marginY, int applyMargin) {
        lifelineIngameBank = new LifelineIngameBank(getContext(), cardWidth);

        FrameLayout.LayoutParams lifelineBankParam = new FrameLayout.LayoutParams(lifelineIngameBank.width, lifelineIngameBank.height);
        // Top-right of the view. When the bank is shorter than the bar it is centered within it;
        // for example, bar 134 and bank 100 give a top offset of 17.
        lifelineBankParam.gravity = Gravity.RIGHT | Gravity.TOP;

        int adjustY = 0;
        if (roundStatusViewHeight > lifelineIngameBank.height) {
            adjustY = (roundStatusViewHeight - lifelineIngameBank.height) / 2;
        }

        lifelineBankParam.setMargins(0, adjustY, applyMargin, 0);

        rootView.addView(lifelineIngameBank, lifelineBankParam);
        lifelineIngameBank.updateCoinsGUI(user, qkSettingsHelper);
    }

    private void addLifelinesAnswerButton(FrameLayout alternativeButtons, int alternativesWidth, int alternativesHeight, int alternativesMargin) {

        // The width is a fixed fraction of the buttons' width, and the height comes from the
        // inverse of the drawable's aspect ratio.
        int ansButtonWidth = (int) ((alternativesWidth) * 0.16935484f);

        float aspect = 1f / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.powerup_answers_button);
        int ansButtonHeight = (int) (aspect * ansButtonWidth);

        lifelineAnswerButton = new LifelineAnswerButton(getContext());
        lifelineAnswerButton.setBackgroundResource(R.drawable.powerup_answers_button);
        lifelineAnswerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the confirm popup preset to the first side button's lifeline, so at least
                // one side button must exist.
                if (!lifelineUsed && !feoPopupHandler.hasPopup()) {
                    openLifelineConfirmView(lifelineSideButtons.get(0).qkLifelineViewData);
                }
            }
        });

        FrameLayout lifelineAnswerButtonBounds = new FrameLayout(getContext());

        FrameLayout.LayoutParams ansBtnParam = new FrameLayout.LayoutParams(ansButtonWidth, ansButtonHeight);
        // The holder is taller than the button by the inner margin, and the button is offset by
        // half of it so it sits centered between the alternatives.
        ansBtnParam.setMargins(0, alternativesMargin / 2, 0, 0);
        lifelineAnswerButtonBounds.addView(lifelineAnswerButton, ansBtnParam);

        FrameLayout.LayoutParams btnHolderParams = new FrameLayout.LayoutParams(ansButtonWidth, ansButtonHeight + alternativesMargin);
        btnHolderParams.gravity = Gravity.CENTER;

        alternativeButtons.addView(lifelineAnswerButtonBounds, btnHolderParams);
    }

    /*
    ################################
    *******************************
    *    A N I M A T I O N
    *******************************
    ################################
    */

    private void animateCardIn() {
        // show
        currentQuestionCard.animateCardIn(ANIMATION_DURATION);

    }

    /**
     * True while at least one card, including the current one, remains.
     */
    private boolean hasMoreQuestions() {
        if (questionsLeft > 0)
            return true;
        else
            return false;
    }

    /**
     * Re-arms every side button and updates its cost from the free lifelines before animating it
     * in. In GAME_MODE_LIFELINES it then shows only the first tutorial, in order 1 to 4, whose
     * object exists and whose condition holds.
     */
    private void animateLifelineButtonsIn() {
        if (lifelineSideButtons != null) {
            for (LifelineSideButton btn : lifelineSideButtons) {
                btn.reset();
                btn.updateCost(game.getMyFreeLifelines());
                btn.animateButtonIn();
            }

            if (lifelineAnswerButton != null) {
                lifelineAnswerButton.animateIn();
            }

            if (mode == QkGame.GAME_MODE_LIFELINES) {
                if (tutorialLifelines1 != null && qkLifelineHelper.hasAllFreeLifelines()) {
                    tutorialLifelines1.insert();
                    tutorialLifelines1.show();
                    tutorialLifelines1.step();
                } else if (tutorialLifelines2 != null && qkLifelineHelper.hasFreeLifeline(2)) {
                    tutorialLifelines2.insert();
                    tutorialLifelines2.show();
                    tutorialLifelines2.step();
                } else if (tutorialLifelines3 != null && qkLifelineHelper.hasFreeLifeline(3)) {
                    tutorialLifelines3.insert();
                    tutorialLifelines3.show();
                    tutorialLifelines3.step();
                } else if (tutorialLifelines4 != null && !qkLifelineHelper.hasAnyFreeLifelines(false)) {
                    tutorialLifelines4.insert();
                    tutorialLifelines4.show();
                    tutorialLifelines4.step();
                }
            }
        }
    }

    private void animateLifelineButtonsOut() {
        if (lifelineSideButtons != null) {
            for (LifelineSideButton btn : lifelineSideButtons) {
                btn.animateButtonOut();
            }

            if (lifelineAnswerButton != null) {
                lifelineAnswerButton.animateOut();
            }
        }
    }

    private void setQuestionAsTimedOut(Question q) {
        // Marks the question as started and saves right away when the card flips, before any
        // answer is given.
        q.startQuestion();

        // Save this answer to the user settings
        offScreenAnimationListner.saveanswers();
    }

    private void moveToNextQuestion() {
        questionsLeft--;
        currentQuestionIndex++;
    }

    /**
     * Shared by real answers and timeouts. It stores the answer with the time spent, lets the card
     * be swiped away and, while the tap-the-card tutorial is unseen, schedules the arrow after
     * TAP_CARD_TO_CONTINUE_TIME.
     */
    private void setQuestionAsAnswered(Question q, QkUserAnswer ans) {
        q.setMyAnswer(ans, timerView.getTimeSpentInFloat());

        currentQuestionCard.setSwipeEnabled(true);
        currentQuestionCard.showCopyright();

        answered = true;

        if (mode == QkGame.GAME_MODE_LIFELINES)
            animateLifelineButtonsOut();

        if (TutorialSeenStore.getTutorialSeen(getContext(), TAP_THE_CARD_ID) <= 0) {
            handler.postDelayed(showTapTheCardToProceed, TAP_CARD_TO_CONTINUE_TIME);
        }
    }

    private View getView() {
        return this;
    }

    public AlternativeButtons getAlternativeButtons() {
        return alternativeButtons;
    }

    @Override
    public void onClick(View v) {
        // Taps are accepted only before the answer is judged, before a timeout and with no popup
        // shown. Once the pick count reaches the limit, every later tap is ignored.
        if (lifelineGuardedButtons.size() != maxNumberOfAlternativeGuesses && !timedOut && !answered && (feoPopupHandler == null || !feoPopupHandler.hasPopup())) {
            AlternativeButton bg;
            // The tapped view sits two levels inside its AlternativeButton, which is why
            // timerHasTimedOut passes getAlternativeBackgroundView.
            bg = (AlternativeButton) v.getParent().getParent();

            int idSelected = bg.getId();

            // Tapping a picked button again un-picks it, so under the guard lifeline a first pick
            // can be changed before the second.
            if (lifelineGuardedButtons.contains(idSelected)) {
                lifelineGuardedButtons.remove(idSelected);
                bg.setLifelineGuardedSelected(false);
            } else {
                lifelineGuardedButtons.add(idSelected);
                bg.setLifelineGuardedSelected(true);

                if (maxNumberOfAlternativeGuesses == 2) {
                    if (lifelineGuardedButtons.size() == 1) {
                        SoundHandler.getInstance(getContext()).playSound(getContext(), 12);
                        AnimationFactory.swooshTextAnimation(guardHelpTextView);
                    } else if (lifelineGuardedButtons.size() == 2) {
                        SoundHandler.getInstance(getContext()).playSound(getContext(), 13);
                    }
                }

                if (lifelineGuardedButtons.size() >= maxNumberOfAlternativeGuesses) {
                    // set lifeline information
                    Question mQuestion = questionSet.getQuestions().get(currentQuestionIndex);
                    // The buttons judge correctness from the question. When correct, the recorded
                    // alternative is replaced by the correct one, so with two guarded picks the
                    // tapped button need not be the one recorded.
                    alternativeButtons.setLifelineInformation(mQuestion);

                    // get correct answer from all button
                    boolean answeredCorrect = alternativeButtons.getAnsweredCorrect();
                    alternativeButtons.resetActiveLifelines();

                    // Okay so check everything and an background all others
                    Alternative ans = bg.getAlternative();
                    if (answeredCorrect) {
                        Alternative correctAlternative = alternativeButtons.getCorrectButton().getAlternative();
                        ans = correctAlternative;

                        correctAnswers++;
                        Context context = getContext();

                        // Play a sound depending on the number of correct answers in a row
                        switch (correctAnswers) {
                            case 1:
                                SoundHandler.getInstance(context).playSound(context, 4);
                                break;
                            case 2:
                                SoundHandler.getInstance(context).playSound(context, 5);
                                break;
                            case 3:
                                SoundHandler.getInstance(context).playSound(context, 6);
                                break;
                        }
                    } else {
                        // make correct button blink
                        alternativeButtons.getCorrectButton().startBlinking();

                        correctAnswers = 0;

                        // play a "funny" sound
                        playWrong();

                        // if accessibility is on, read correct alternative (opponent button does not have an alternative)
                        if (QkHelper.isUsingTalkBack(getContext())) {
                            accessibilityReadCorrectAnswer();
                        }
                    }

                    AlternativeButton opponentButton = alternativeButtons.getOpponentButton();

                    // The opponent's name label is created once, then reused and moved into the
                    // opponent's button. It is skipped when that button was removed by the 50/50
                    // lifeline.
                    if ((opponentButton != null) && (!opponentButton.lifeline5050Removed)) {
                        if (opponentAnsTextView == null) {
                            opponentAnsTextView = getHelpTextView(getContext());

                            alternativeButtons.addView(opponentAnsTextView);
                        }

                        opponentAnsTextView.setText(opponent.getName());
                        opponentAnsTextView.clearAnimation();

                        alternativeButtons.placeViewInAnswerButton(opponentAnsTextView, opponentButton);

                        AnimationFactory.swooshTextAnimation(opponentAnsTextView);
                    }

                    // The answer is recorded, shown in the status bar and saved only while the
                    // view has not been cleared.
                    if (viewIsActive()) {
                        // stop the timer
                        timerView.stopTimer();

                        // reset the status
                        roundStatusView.addResult(ans);

                        // set current question as this
                        setQuestionAsAnswered(questionSet.getQuestions().get(currentQuestionIndex), new QkUserAnswer(ans));

                        // Save this answer to the user settings
                        offScreenAnimationListner.saveanswers();

                    }

                    if (game.shouldAlwaysShowStats()) {
                        alternativeButtons.showStats(questionSet.getQuestions().get(currentQuestionIndex).getStats());
                    }
                }
            }
        }
    }

    private void accessibilityReadCorrectAnswer() {
        AlternativeButton correctButton = alternativeButtons.getCorrectButton();
        // Read the correct answer to the user

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String toSpeak = String.format("%s %s", getContext().getString(R.string.general_correct), correctButton.getAlternative().getAlternative());
            correctButton.announceForAccessibility(toSpeak);
        } else {
            correctButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    private void playWrong() {
        Random randomGenerator = new Random();
        // nextInt(100) gives 0 to 99, so each of the two sounds is picked half the time.
        int randomInt = randomGenerator.nextInt(100);

        Context context = getContext();

        if (randomInt < 50) {
            SoundHandler.getInstance(context).playSound(context, 8);
        } else {
            SoundHandler.getInstance(context).playSound(context, 9);
        }
    }

    /*
    ###############################
    **************************
    L I S T N E R S
    **************************
    ###############################
    */

    private boolean viewIsActive() {
        return (!isDone);
    }

    @Override
    public void cardWillFlip() {
        // Hides the buy-coins reminder and restores the custom darkening it replaced. Clearing the
        // failed flag means the reminder needs a new failed purchase before it can show again.
        if (viewIsActive()) {
            if (mode == QkGame.GAME_MODE_LIFELINES) {
                if (remindBuyCoinsView != null) {
                    remindBuyCoinsView.hide();
                    feoPopupHandler.setCustomDarkenViewBackground();
                }

                lifelineTriedToUseButFailed = false;
            }
        }
    }

    @Override
    public void cardFailed() {
        // Takes the same exit as finishing the last card and hands the view to the activity.
        offScreenAnimationListner.viewAnimatedOffScreen(getView());
    }

    @Override
    public void questionCardHasFlipped() {
        // Resets all per-card state for the new question. If any lifeline tutorial is on screen,
        // the timer is left for that tutorial's hidden callback to start.
        if (viewIsActive()) {

            timedOutWhilePopupWasOpen = false;
            lifelinePopupBoughtLifeline = false;
            timedOut = false;
            answered = false;

            maxNumberOfAlternativeGuesses = 1;
            lifelineGuardedButtons.clear();

            lifelineUsed = false;

            boolean anyTutorialActive = false;

            if (tutorialLifelines1 != null && tutorialLifelines1.isActive())
                anyTutorialActive = true;
            else if (tutorialLifelines2 != null && tutorialLifelines2.isActive())
                anyTutorialActive = true;
            else if (tutorialLifelines3 != null && tutorialLifelines3.isActive())
                anyTutorialActive = true;
            else if (tutorialLifelines4 != null && tutorialLifelines4.isActive())
                anyTutorialActive = true;

            if (!anyTutorialActive) {
                startTimer();
            }
        }
    }

    private void startTimer() {

        // The bounds check keeps a flip after the last question from reading past the set. For
        // example, an answer time of 30.0 s becomes 30000 ms.
        if (currentQuestionIndex < questionSet.getQuestions().size()) {
            Question currentQuestion = questionSet.getQuestions().get(currentQuestionIndex);

            int totalMillisToAnswer = (int) (currentQuestion.getAnswerTime() * 1000f);
            timerView.startTimer(totalMillisToAnswer);
        }
    }

    private void clearTapTheCard() {
        // Cancels a pending arrow and fades it out only if it was actually shown.
        handler.removeCallbacks(showTapTheCardToProceed);
        if (doFadeout) {
            Animation fadeOutAnimation = AnimationFactory.fadeOutAnimation(250, gamePressCardArrow);
            gamePressCardArrow.startAnimation(fadeOutAnimation);
            doFadeout = false;
        }
    }

    /**
     * Runs as the card starts turning. It fills the buttons from getCurrentQuestion, saves the
     * question as started and brings in the lifelines if this card still allows them.
     */
    private void startFlipAction() {

        clearTapTheCard();

        // Play swoosh
        Context context = getContext();
        SoundHandler.getInstance(context).playSound(context, 3);
        Runnable playResetSound = new Runnable() {

            @Override
            public void run() {
                SoundHandler.getInstance(context).playSound(context, 10);
            }
        };
        // The second flip sound follows 200 ms later on the shared worker thread.
        worker.schedule(playResetSound, 200, TimeUnit.MILLISECONDS);

        // start the timer
        timerView.reset();
        timerView.showTimerView(ANIMATION_DURATION);

        // add the qBtns
        alternativeButtons.setAlternatives(getCurrentQuestion());

        // set the question to timedOut in case she wont be able to press a button
        setQuestionAsTimedOut(questionSet.getQuestions().get(currentQuestionIndex));

        // render the buttons
        alternativeButtons.animateButtonsIn();

        // voice text for accessibility
        if (QkHelper.isUsingTalkBack(getContext())) {
            currentQuestionCard.accessibilityReadQuestion();
        }

        if (mode == 1 && canOpenLifelines() && !ProductHelper.isFulmium(getContext())) {
            // show lifelines
            animateLifelineButtonsIn();

            // animate currency in
            lifelineIngameBank.animateIn();
        }
    }

    /**
     * When the opponent already answered this round and this is an image question, the opponent's
     * type string is read at the same index. Any digit other than 1 means the opponent got a
     * normal question, so the image question's backup is shown instead; for example, "101" at
     * index 1 selects the backup.
     */
    public Question getCurrentQuestion() {
        Question currentQuestion = questionSet.getQuestions().get(currentQuestionIndex);

        if (game.getCurrentRound().opponentHasAnsweredQuestions()) {
            // Check if current question is an image question but opponent had answered a normal question

            if (currentQuestion instanceof QkImageQuestion) {
                String opponentQuestionTypes = questionSet.getOpponentQuestionTypesOnServerFormat();
                int currentOpponentQuestionTypeIndex = Integer.parseInt(String.valueOf(opponentQuestionTypes.charAt(currentQuestionIndex)));

                boolean currentOpponentQuestionIsNormal = currentOpponentQuestionTypeIndex != 1;

                if (currentOpponentQuestionIsNormal) {
                    currentQuestion = ((QkImageQuestion) currentQuestion).getBackupQuestion();
                }
            }
        }

        return currentQuestion;
    }

    @Override
    public void startingFlip() {
        if (viewIsActive())
            startFlipAction();
    }

    @Override
    public void cardHasFlewnOut(final ViewGroup card) {
        // Posted to the handler so that card removal and the next step run after the current
        // animation callback returns.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (viewIsActive()) {
                        clearTapTheCard();

                        if (hasMoreQuestions()) {
                            // remove the old card
                            cardFrameLayout.removeView(card);

                            // After a failed lifeline purchase followed by a wrong answer, the
                            // reminder replaces the next flip, and its close button performs the
                            // flip.
                            if (remindBuyCoinsView != null && shouldShowRemindPopup()) {
                                feoPopupHandler.setNormalDarkenViewBackground();
                                remindBuyCoinsView.show();
                            } else {
                                // show the next one and flip
                                currentQuestionCard.flipCard();
                            }
                        } else {
                            offScreenAnimationListner.viewAnimatedOffScreen(getView());
                        }
                    }
                }
            });
        }
    }

    /**
     * True only when no lifeline was used anywhere in the game, the current answer is wrong and no
     * popup is shown.
     */
    private boolean shouldShowNeedHelp() {
        ArrayList<ArrayList<QkLifeline>> myLifelines = game.getMyLifelines();

        int nUsed = 0;
        for (ArrayList<QkLifeline> qkLifelines : myLifelines) {
            nUsed += qkLifelines.size();
        }

        Question currentQuestion = questionSet.getQuestions().get(currentQuestionIndex);

        return nUsed == 0 && currentQuestion.getMyAnswer().isWrong() && !feoPopupHandler.hasPopup();
    }

    private boolean shouldShowRemindPopup() {

        // Called after moveToNextQuestion, so index - 1 is the question just answered. For
        // example, after answering question 2 the index is 3 and question 2 is read.
        Question previousQuestion = questionSet.getQuestions().get(currentQuestionIndex - 1);

        return (lifelineTriedToUseButFailed && previousQuestion.getMyAnswer().isWrong());
    }

    private void cardWillFlyOutAction() {

        Context context = getContext();
        SoundHandler.getInstance(context).playSound(context, 3);

        if (opponentAnsTextView != null) {
            opponentAnsTextView.clearAnimation();
            opponentAnsTextView.setVisibility(View.GONE);
        }

        // we will have one card less
        moveToNextQuestion();

        // remove them
        alternativeButtons.animateButtonsOut();
        // The bank leaves on every card exit in mode 1 without ProductHelper.isFulmium, whether or
        // not a lifeline was used.
        if (mode == 1 && !ProductHelper.isFulmium(getContext())) {
            // we remove this round no matter if the user has used lifleines or not
            lifelineIngameBank.animateOut();
        }

        // hide the timer
        timerView.hideTimerView(ANIMATION_DURATION);

        // if there are more cards, show the next one
        if (hasMoreQuestions()) {
            int questionCardIndex = questionsLeft - 1;

            currentQuestionCard = questionCards.get(questionCardIndex);
            currentQuestionCard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void cardWillFlyOut() {
        if (viewIsActive())
            cardWillFlyOutAction();
    }

    @Override
    public void timerHasTimedOut() {
        // While a popup is open the timeout is only noted, and checkIfTimerTimedOut replays it
        // when that popup hides.
        if (feoPopupHandler != null && feoPopupHandler.hasPopup()) {
            timedOutWhilePopupWasOpen = true;
        } else {
            // With exactly one pick made under the guard lifeline, that pick is submitted.
            // Resetting the set and the limit to 1 first makes the replayed onClick add the pick
            // and judge it at once.
            if (lifelineGuardedButtons.size() == 1) {
                // pick guarded button and simulate giving an answer
                AlternativeButton altBtnSelected = null;
                for (AlternativeButton btn : alternativeButtons.getButtons()) {
                    int btnId = btn.getId();

                    if (lifelineGuardedButtons.contains(btnId)) {
                        altBtnSelected = btn;
                        break;
                    }
                }

                if (altBtnSelected != null) {
                    lifelineGuardedButtons.clear();
                    maxNumberOfAlternativeGuesses = 1;

                    onClick(altBtnSelected.getAlternativeBackgroundView());
                    return;
                }
            }

            // Otherwise the question is a timeout: it is recorded as TIMED_OUT, the status bar
            // shows a wrong result through the handler, and the correct button blinks.
            timedOut = true;

            timerView.doOutOfTimeAnimation();

            setCurrentQuestionAsTimedOut();

            // play a "funny" sound
            playWrong();

            handler.post(new Runnable() {

                @Override
                public void run() {
                    roundStatusView.setWrongResult();
                }
            });

            alternativeButtons.resetActiveLifelines();

            // make correct button blink
            alternativeButtons.getCorrectButton().startBlinking();

            if (game.shouldAlwaysShowStats()) {
                alternativeButtons.showStats(questionSet.getQuestions().get(currentQuestionIndex).getStats());
            }
        }

    }

    public void setCurrentQuestionAsTimedOut() {
        // Records the timeout through setQuestionAsAnswered, so the card becomes swipeable exactly
        // as after a real answer.
        setQuestionAsAnswered(questionSet.getQuestions().get(currentQuestionIndex), new QkUserAnswer(QkUserAnswerState.TIMED_OUT));
    }

    @Override
    public void cardHasAnimatedIn() {
        // Schedules the arrow while the tap-the-card tutorial is unseen, the same check
        // setQuestionAsAnswered makes.
        if ((handler != null && showTapTheCardToProceed != null)) {
            if (TutorialSeenStore.getTutorialSeen(getContext(), TAP_THE_CARD_ID) <= 0) {
                handler.postDelayed(showTapTheCardToProceed, TAP_CARD_TO_CONTINUE_TIME);
            }
        }
    }

    /**
     * Teardown. isDone is set first so callbacks already queued become no-ops. The timer's
     * listener is removed before it is stopped, and the handler is emptied before it is nulled.
     * Nearly every field is nulled afterwards, so no other method may run after this.
     */
    public void clearView() {

        // clear android objects
        isDone = true;

        timerView.removeListner();
        timerView.stopTimer();

        for (QuestionCard qc : questionCards) {
            qc.clearAnimation();
        }

        // set all helpers to null
        alternativeButtons.clearView();

        if (mode == QkGame.GAME_MODE_LIFELINES) {
            if (lifelineSideButtons != null) {
                for (LifelineSideButton lifelineSideButton : lifelineSideButtons) {
                    lifelineSideButton.setOnClickListener(null);
                }
            }

            if (lifelineAnswerButton != null) {
                lifelineAnswerButton.setOnClickListener(null);
                lifelineAnswerButton = null;
            }

            if (lifelineConfirmWrapper != null) {
                lifelineConfirmWrapper.clearView();
                lifelineConfirmWrapper = null;
            }

            tutorialLifelines1 = null;
            tutorialLifelines2 = null;
            tutorialLifelines3 = null;
            tutorialLifelines4 = null;
            qkLifelineHelper = null;
            lifelineConfirmWrapper = null;
            lifelineCoinsStoreWrapper = null;
            feoPopupHandler = null;
        }

        feoPopupHandler = null;
        qkIapHelper = null;

        handler.removeCallbacksAndMessages(null);
        handler = null;

        showTapTheCardToProceed = null;

        cardFrameLayout = null;
        alternativeButtons = null;
        lifelineSideButtons = null;
        timerView = null;
        questionCards = null;
        currentQuestionCard = null;
        offScreenAnimationListner = null;

        game = null;
        user = null;
        opponent = null;
        qkSettingsHelper = null;
        dbHandler = null;

        // Only a request for garbage collection; the runtime may ignore it.
        System.gc();
    }

    /* shows the "tap the card to continue" arrow */
    private Runnable showTapTheCardToProceed = new Runnable() {

        @Override
        public void run() {
            // Records the tutorial as seen in TutorialSeenStore, the value both scheduling checks
            // read, then fades the arrow in.
            TutorialSeenStore.setTutorialSeen(getContext(), TAP_THE_CARD_ID);
            tapTheCardAnimation(gamePressCardArrow);
            doFadeout = true;
        }
    };

    private void tapTheCardAnimation(View animateFrom) {
        animateFrom.setVisibility(VISIBLE);
        // Fades from fully transparent to 0.95 alpha over ANIMATION_DURATION using the
        // nineoldandroids animator.
        ViewHelper.setAlpha(animateFrom, 0.0f);

        ViewPropertyAnimator animator = ViewPropertyAnimator.animate(animateFrom);
        animator.setDuration(ANIMATION_DURATION);
        animator.alpha(0.95f);
    }

    public boolean onBackPressed() {

        // stop tutorial backpress
        if (mode == QkGame.GAME_MODE_LIFELINES && ((tutorialLifelines1 != null && tutorialLifelines1.isActive()) || (tutorialLifelines2 != null && tutorialLifelines2.isActive()) || (tutorialLifelines3 != null && tutorialLifelines3.isActive()) || (tutorialLifelines4 != null && tutorialLifelines4.isActive()))) {
            return true;
        } else if (mode == QkGame.GAME_MODE_LIFELINES && isLifelinePopupViewAnimating()) {
            return true;
        } else if (mode == QkGame.GAME_MODE_LIFELINES && feoPopupHandler != null) {
            return feoPopupHandler.onBackPressed();
        } else {
            return false;
        }
    }

    public void doLifeline5050() {
        // The shake is delegated to the alternative buttons, which decide what the 50/50 effect
        // removes.
        alternativeButtons.showShake();

        SoundHandler.getInstance(getContext()).playSound(getContext(), 11);
    }

    public void doLifelineStats() {
        SoundHandler.getInstance(getContext()).playSound(getContext(), 15);
        // Shows the current question's answer statistics on the buttons.
        alternativeButtons.showStats(questionSet.getQuestions().get(currentQuestionIndex).getStats());
    }

    public void doLifelineTime() {
        timerView.doLifelineTime();
    }

    public void doLifelineGuard() {
        // Takes effect only once per card, by raising the pick limit to two and showing the guard
        // state.
        if (maxNumberOfAlternativeGuesses == 1) {
            maxNumberOfAlternativeGuesses = MAX_LIFELINE_GUARD_ALTERNATIVES;

            SoundHandler.getInstance(getContext()).playSound(getContext(), 14);

            alternativeButtons.showGuard();
        }
    }

    private final TutorialLifelines4.TutCoinsListener tutCoinsListener = new TutorialLifelines4.TutCoinsListener() {

        @Override
        public void getCoins(long coinsStart, long coinsEnd) {
            // Animates the bank from the tutorial's start to end balance after the coins tutorial
            // grants coins.
            SoundHandler.getInstance(getContext()).playSound(getContext(), 25);
            lifelineIngameBank.doCoinRazzle(4100, coinsStart, coinsEnd);
        }
    };

    private void checkIfTimerTimedOut(boolean popupWasActive) {
        // Replays a deferred timeout once a popup that was active has closed, unless a lifeline
        // was bought in that popup.
        if (popupWasActive && timedOutWhilePopupWasOpen && !lifelinePopupBoughtLifeline) {
            timerHasTimedOut();
        }
    }
}
