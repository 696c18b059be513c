/*
 * Converts the game server's JSON replies into the app's user, game, question, message, coin,
 * settings and stats models, and writes much of the result through DatabaseHandler. The user-reply
 * path reads the "user" and "settings" objects. It prunes and rebuilds stored games, blocked
 * users, friends and monthly quizzes, then saves the user and the settings. Per-game parsing first
 * flattens JSON int arrays into compact strings kept in QkGameAttributes, and
 * fromServerFormatToQkGame rebuilds rounds and question sets from strings of that form by
 * position. Monthly quizzes are saved on a background task guarded by one shared static flag,
 * while jsonFromGame goes the other way and builds a game update body.
 */
package se.brisatra.quizkampen.connection.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.GsonModel;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkStats;
import se.brisatra.quizkampen.models.SQLiteModel;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

/**
 * Every member is static: the class holds the key names used for reading and writing server JSON,
 * plus one flag shared by the quiz-saving tasks.
 */
public class QkGaeJsonHelper {

    //region Key Variables
    // region user info
    public static final String KEY_USER_INFO = "user";
    /**
     * Holds the same "user_id" text as KEY_USER_ID; this private copy is used when reading users
     * and when writing a game body.
     */
    private static final String KEY_USER_USERID = "user_id";
    public static final String KEY_USER_ID = "user_id";

    private static final String KEY_USER_BOARD_GAME_PLAYER = "board_game_player";
    private static final String KEY_USER_EMAIL = "email";
    public static final String KEY_USER_FEO = "feo";
    public static final String KEY_USER_FULMIUM = "fulmium";
    public static final String KEY_USER_NAME = "name";
    private static final String KEY_USER_COINS = "coins";
    private static final String KEY_USER_SHOW_GIFT = "show_gift";
    private static final String KEY_USER_GENDER = "gender";
    public static final String KEY_TAGLINE = "tagline";
    private static final String KEY_USER_FACEBOOK_ID = "facebook_id";
    private static final String KEY_USER_VK_ID = "vk_id";
    private static final String KEY_USER_QUESTION_CONTRIBUTOR = "qc";
    private static final String KEY_USER_FRIENDS = "friends";
    public static final String KEY_USER_AVATAR_CODE = "avatar_code";
    // endregion

    // region settings
    public static final String KEY_USER_SETTINGS = "settings";
    public static final String KEY_SHOW_FACEBOOK_ON_LOGIN_POPUP = "show_fb_popup";
    private static final String KEY_TT2 = "tt2";//tv token
    private static final String KEY_FULL_REFRESH_FREQUENCY = "refresh_table_freq";
    private static final String KEY_REFRESH_FREQUENCY = "refresh_frequency";
    private static final String KEY_LIFELINES_ENABLED = "lifelines_enabled";
    private static final String KEY_AD_FREQUENCY_FOR_LIFELINES = "ad_frequency_for_lifelines";
    private static final String KEY_SPLASH_FREQUENCY = "splash_freq";
    private static final String KEY_AD_PROVIDER = "ad_provider";
    private static final String KEY_PREMIUM_POPUP_FREQUENCY = "ppf";
    private static final String KEY_FEO_SECONDS = "feos";
    private static final String KEY_MAX_N_FREE_GAMES = "max_free_games";
    private static final String KEY_GIVE_UP_POINT_LOSS = "give_up_point_loss";
    private static final String KEY_OVERRIDE_DICT = "override";
    private static final String KEY_SETTINGS_LIFELINES = "lifelines";
    private static final String KEY_SETTINGS_COIN_BUNDLES = "coin_bundles";
    private static final String KEY_SETTINGS_FREE_COIN_GENERATION_TIME = "free_coin_generation_time";
    private static final String KEY_SETTINGS_FREE_COIN_AMOUNT = "n_free_coins_per_generation";
    private static final String KEY_SETTINGS_STARTING_COINS = "n_starting_coins";
    private static final String KEY_IMAGE_QUESTIONS = "image_questions";
    private static final String KEY_IS_IMAGE_QUESTION_DISABLED = "is_image_question_disabled";
    private static final String KEY_IMAGE_QUESTION_RETRIES = "n_image_question_retries";
    //TV Dict
    private static final String KEY_TV_DICT = "corner";
    /**
     * Keys inside the "corner" object that createSettings reads.
     */
    private static final String KEY_TV_IMG_URL = "image";
    private static final String KEY_TV_URL = "url";
    private static final String KEY_TV_ACTION = "action";
    // endregion settings

    // region active games
    private static final String KEY_UPDATE_GAME = "game";
    /**
     * Array of active games inside the user object; removeOldGames keeps only the ids listed here.
     */
    private static final String KEY_ACTIVE_GAMES = "games";
    // endregion active games

    // region message
    private static final String KEY_FB_ANALYTICS_ENABLED = "fba_enabled";
    private static final String KEY_CQM_ENABLED = "cqm_enabled";
    private static final String KEY_REVIEW_POPUP_ENABLED = "review_popup_enabled";
    private static final String KEY_WIQ_ENABLED = "wiq_enabled";
    private static final String KEY_PROMO_CODE_ENABLED = "promo_code_enabled";
    /**
     * Per-game messages array; saveMessages reads a different key, "m", from its own reply.
     */
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_ID = "id";
    private static final String KEY_TEXT = "text";
    private static final String KEY_TO_ID = "to";
    private static final String KEY_FROM_ID = "from";
    private static final String KEY_DATE_TIME = "created_at";
    private static final String KEY_RUBY_ID = "ruby_id";
    // endregion message

    // region question stats
    private static final String KEY_QUESTION_CORRECT = "correct";
    /**
     * Used as a prefix: the wrong alternatives are read from "wrong1" to "wrong3", and the stats
     * keys add a digit and "_answer_percent".
     */
    private static final String KEY_ALTERNATIVE_X = "wrong";
    private static final String KEY_CATEGORY_CHOICES = "cat_choices";
    private static final String KEY_IS_MY_TURN = "your_turn";
    private static final String KEY_QUESTIONS = "questions";
    private static final String KEY_CATEGORY = "cat_name";
    private static final String KEY_CATEGORY_ID = "cat_id";
    private static final String KEY_QUESTION = "question";
    private static final String KEY_INDEX = "index";
    private static final String KEY_QUESTION_ID = "q_id";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_COPYRIGHT = "image_copyright";
    private static final String KEY_CENTER = "image_center";
    private static final String KEY_PROFILE = "image_profilepic";
    private static final String KEY_LOGO = "image_logotype";
    private static final String KEY_QUESTION_TIMESTAMP = "timestamp";
    private static final String KEY_QUESTION_STATS = "stats";
    private static final String KEY_CATEGORY_OBJECT = "category";
    /**
     * Same "cat_id" text as KEY_CATEGORY_ID, but this one is read from the nested category object,
     * not from the question itself.
     */
    private static final String KEY_CATEGORY_ID_INSIDE_OBJECT = "cat_id";
    private static final String KEY_CATEGORY_NAME_INSIDE_OBJECT = "name";
    private static final String KEY_CATEGORY_COLOR_INSIDE_OBJECT = "color";
    private static final String KEY_EXPLANATION = "extra_explanation";
    /**
     * These public keys name fields of the "extra_explanation" object, whose images and videos are
     * arrays of objects holding "url" and "youtube_id".
     */
    public static final String KEY_EXPLANATION_TEXT = "text";
    public static final String KEY_EXPLANATION_IMAGES = "images";
    public static final String KEY_EXPLANATION_IMAGE_URL = "url";
    public static final String KEY_EXPLANATION_VIDEOS = "videos";
    public static final String KEY_EXPLANATION_YOUTUBE_ID = "youtube_id";
    // endregion question stats

    // region game info
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_GAME_STATE = "state";
    private static final String KEY_OPPONENT_HASH = "opponent";
    private static final String KEY_QUESTION_ANSWER_TIME = "answer_time";
    private static final String KEY_OPPONENT_ANSWERS = "opponent_answers";
    private static final String KEY_MY_ANSWERS = "your_answers";
    private static final String KEY_GAME_POINTS = "rating_bonus";
    private static final String KEY_OPPONENT_LIFELINES = "opponent_lifelines";
    private static final String KEY_MY_LIFELINES = "your_lifelines";
    private static final String KEY_GAME_ELAPSED_MINUTES = "elapsed_min";
    private static final String KEY_GAME_MODE = "mode";
    private static final String KEY_YOU_GAVE_UP = "you_gave_up";
    private static final String KEY_MY_FREE_LIFELINES = "your_lifelines_left";
    private static final String KEY_OPPONENT_FREE_LIFELINES = "opponent_lifelines_left";
    private static final String KEY_MY_USED_QUESTION_TYPES = "your_question_types";
    private static final String KEY_OPPONENT_USED_QUESTION_TYPES = "opponent_question_types";
    // endregion game info

    public static final String KEY_POTENTIAL_OPPONENTS = "opponents";

    /**
     * Key of the monthly quiz array inside the user object.
     */
    private static final String KEY_QUIZZES = "quizzes";
    //endregion

    private static volatile boolean mIsAsyncRunning;

    /**
     * Builds a QkGame by laying the flat question list over a grid of rounds × category sets ×
     * questions and decoding answers, used question types and lifelines from position-indexed
     * strings. Only the chosen set of each round receives answer data; the other sets keep their
     * questions untouched. When the question count does not match the grid, every slot gets a new
     * empty QkQuestion and the game is marked as lacking questions.
     */
    public static QkGame fromServerFormatToQkGame(long pHash,
                                                  int n_cat_alt,
                                                  int n_rounds,
                                                  int n_questions,
                                                  String choosenCategories,
                                                  String opponentAnswers,
                                                  String myAnswers,
                                                  int gameStatus,
                                                  boolean isMyTurn,
                                                  List<QkQuestion> allQuestions,
                                                  int elapsedMinutes,
                                                  User opponent,
                                                  Boolean isRandomGame,
                                                  int myPoints,
                                                  long myUserId,
                                                  boolean haveUnreadMessages,
                                                  Boolean youGaveUp,
                                                  int gameMode,
                                                  String myLifelines,
                                                  String opponentLifelines,
                                                  long unsyncedCoins,
                                                  String myFreeLifelines,
                                                  String opponentFreeLifelines,
                                                  String myQuestionTypes,
                                                  String opponentQuestionTypes,
                                                  boolean isImageQuestionDisabled) {

        ArrayList<QkRound> rounds = new ArrayList<>();
        // A zero category count is treated as 3, so the index arithmetic below never multiplies by
        // zero.
        if (n_cat_alt == 0)
            n_cat_alt = 3;

        // Example: 6 rounds, 3 sets and 3 questions need exactly 54 questions. Any other size
        // drops the whole list, so each slot below gets a new QkQuestion and setHaveQuestions
        // receives false.
        if (allQuestions != null) {
            int nQuestions = allQuestions.size();
            int expectedNQuestions = n_questions * n_rounds * n_cat_alt;
            if (nQuestions != expectedNQuestions)
                allQuestions = null;
        }

        JSONArray myLifelinesJsonArray = null;

        // mode 1 is a lifelines game
        if (gameMode == QkGame.GAME_MODE_LIFELINES) {
            // Only lifelines games parse this JSON. A parse failure leaves the array null, and
            // getLifelines then returns empty lists for every question.
            if (myLifelines != null) {
                try {
                    myLifelinesJsonArray = new JSONArray(myLifelines);
                } catch (JSONException e) {
                    myLifelinesJsonArray = null;
                }
            }
            if (opponentLifelines != null) {
                try {
                    new JSONArray(opponentLifelines);
                } catch (JSONException e) {
                }
            }
        }

        for (int iRound = 0; iRound < n_rounds; iRound++) {

            // Offset of this round's first question in the flat list; with 3 sets of 3 questions,
            // round index 1 starts at 9.
            int startRoundIndex = iRound * n_cat_alt * n_questions;

            ArrayList<QkQuestionSet> sets = new ArrayList<>();
            QkRound round = new QkRound(sets);
            round.setRoundNbr(iRound + 1);

            rounds.add(round);
            int choosenQuestionSet = -1;

            // choosenCategories holds one digit per round, the index of the chosen set. Rounds
            // past its length keep -1, so no set matches and no answers are applied. Example: "12"
            // picks set 1 in the first round and set 2 in the second.
            if (choosenCategories.length() > iRound) {
                String substring = choosenCategories.substring(iRound, iRound + 1);
                int i = Integer.parseInt(substring);
                choosenQuestionSet = i;
            }

            for (int iCat = 0; iCat < n_cat_alt; iCat++) {
                List<Question> questions = new ArrayList<Question>();

                // Example: set 2 of round index 1 with 3 questions starts at 9 + 6 = 15 and covers
                // slots 15 to 17.
                int starSetIndex = startRoundIndex + iCat * n_questions;

                QkQuestionSet set = new QkQuestionSet(questions, iCat);

                sets.add(set);

                boolean currentSetWasChoosen = false;

                if (iCat == choosenQuestionSet) {
                    currentSetWasChoosen = true;

                    round.setChosenQuestionSet(set);
                }

                for (int iQuestion = 0; iQuestion < n_questions; iQuestion++) {
                    int index = starSetIndex + iQuestion;
                    QkQuestion question;

                    if (allQuestions != null) {
                        // The cast expects each list element to be a QkQuestion or a subclass of
                        // it.
                        question = (QkQuestion) allQuestions.get(index);
                    } else {
                        question = new QkQuestion();
                    }
                    questions.add(question);

                    // Answer, type and lifeline strings are indexed per round without the set, as
                    // round * n_questions + question, because only one set per round is played;
                    // round index 1, question 2 reads position 5.
                    if (currentSetWasChoosen) {
                        int opponentChoice = getChoosenAlternative(opponentAnswers, n_questions, iRound, iQuestion);
                        int myChoice = getChoosenAlternative(myAnswers, n_questions, iRound, iQuestion);
                        question.setMyAnswerByIndex(myChoice);
                        question.setOpponentAnswerByIndex(opponentChoice);

                        int type = getImageTypeAnswered(myQuestionTypes, n_questions, iRound, iQuestion);
                        question.setMyUsedType(type);

                        int opponentType = getImageTypeAnswered(opponentQuestionTypes, n_questions, iRound, iQuestion);
                        question.setOpponentUsedType(opponentType);

                        if (gameMode == QkGame.GAME_MODE_LIFELINES) {
                            ArrayList<QkLifeline> myLifelinesList =
                                    getLifelines(myLifelinesJsonArray, n_questions, iRound, iQuestion);
                            question.setMyLifelines(myLifelinesList);
                        }
                    }

                }
            }
        }

        // Free-lifeline strings are comma lists such as "1,0,3", unlike the digit strings above; a
        // null string stays null.
        ArrayList<Integer> myFreeLifelinesObject =
                getFreeLifelinesOnClientFromServerFormat(myFreeLifelines);

        ArrayList<Integer> opponentFreeLifelinesObject =
                getFreeLifelinesOnClientFromServerFormat(opponentFreeLifelines);

        QkGame game = new QkGame(pHash, rounds, opponent, isMyTurn, n_rounds, myPoints,
                isRandomGame, elapsedMinutes, myUserId, youGaveUp, gameMode,
                myLifelines, opponentLifelines, unsyncedCoins, myFreeLifelinesObject,
                opponentFreeLifelinesObject, isImageQuestionDisabled);
        game.setnQuestionsPerRound(n_questions);
        game.setnCategoryAlt(n_cat_alt);
        // The game converts the server state code itself; setHaveQuestions records whether the
        // real question list survived the size check.
        game.setGameStateFromServerFormat(gameStatus);
        game.setHaveQuestions(allQuestions != null);
        game.setHaveUnreadMessages(haveUnreadMessages);
        return game;
    }

    /**
     * Parses each array element into attributes, skips null results, and hands the whole list to
     * QkCommonJsonHelper.createGames with the database handler.
     */
    private static ArrayList<Game> gamesFromJson(@NonNull Context context, JSONArray jsonGames,
                                                 DatabaseHandler dbHandler, User user) {
        ArrayList<QkGameAttributes> gameAttributes = new ArrayList<>();

        for (int index = 0; index < jsonGames.length(); index++) {

            JSONObject jsonGame = jsonGames.optJSONObject(index);
            QkGameAttributes ga = fromJsonHelper(context, jsonGame, user);
            if(ga != null)
                gameAttributes.add(ga);
        }

        return QkCommonJsonHelper.createGames(gameAttributes, dbHandler);
    }

    public static QkGame gameFromJson(@NonNull Context context, JSONObject obj,
                                      DatabaseHandler dbHandler, User user) {
        QkGameAttributes ga = fromJsonHelper(context, obj, user);
        return QkCommonJsonHelper.createGame(ga, dbHandler);
    }

    /**
     * Joins the ints with no separator, so [1,0,2] gives "102"; a null array gives null and an
     * empty one gives "". Readers take one character per position, so a value keeps its slot only
     * when it is a single digit from 0 to 9. optInt yields 0 for elements that are not numbers.
     */
    private static String jsonIntArrayToCompactString (JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < jsonArray.length(); i++) {
            int x = jsonArray.optInt(i);
            sb.append(x);
        }
        return sb.toString();
    }

    /**
     * Reads one game object into QkGameAttributes. The grid is fixed at 3 sets, 6 rounds and 3
     * questions per set instead of being read from the JSON. Unread messages start as false and
     * unsynced coins as 0.
     */
    private static QkGameAttributes fromJsonHelper(@NonNull Context context, JSONObject obj, User user) {
        long id = obj.optLong(KEY_GAME_ID);

        int nCategoryAlt = 3;
        int nRounds = 6;
        int nQuestionsPerRound = 3;


        // A missing answer array gives a null string, and a present one becomes a digit string in
        // answer order.
        JSONArray jsonAnswers = obj.optJSONArray(KEY_MY_ANSWERS);
        String myAnswers = jsonIntArrayToCompactString(jsonAnswers);

        JSONArray jsonOpponentAnswers = obj.optJSONArray(KEY_OPPONENT_ANSWERS);
        String opponentAnswers = jsonIntArrayToCompactString(jsonOpponentAnswers);

        JSONArray jsonCategories = obj.optJSONArray(KEY_CATEGORY_CHOICES);

        String choosenCategories = jsonIntArrayToCompactString(jsonCategories);
        if(TextUtils.isEmpty(choosenCategories))
        {
        }

        JSONArray jsonMyQuestionTypes = obj.optJSONArray(KEY_MY_USED_QUESTION_TYPES);
        String myUsedQuestionTypes = jsonIntArrayToCompactString(jsonMyQuestionTypes);

        JSONArray jsonOpponentQuestionTypes = obj.optJSONArray(KEY_OPPONENT_USED_QUESTION_TYPES);
        String opponentUsedQuestionTypes = jsonIntArrayToCompactString(jsonOpponentQuestionTypes);

        // The opponent is parsed with the same reader as the logged-in user, and its show_gift
        // flag is later copied into the attributes.
        JSONObject jsonOpponent = obj.optJSONObject(KEY_OPPONENT_HASH);
        User opponent = userFromJson(jsonOpponent);

        boolean isMyTurn = obj.optBoolean(KEY_IS_MY_TURN);
        JSONArray jsonQuestions = obj.optJSONArray(KEY_QUESTIONS);

        int myPoints = obj.optInt(KEY_GAME_POINTS);
        int elapsedMinutes = obj.optInt(KEY_GAME_ELAPSED_MINUTES);
        Boolean haveUnreadMessages = false;
        // optInt gives 0 for a missing state or mode.
        int gameStatus = obj.optInt(KEY_GAME_STATE);
        int mode = obj.optInt(KEY_GAME_MODE);

        String myLifelines = null;
        String opponentLifelines = null;
        // Lifelines are kept as raw JSON array text, and only when both players' arrays are
        // present, so both stay null rather than one being set alone.
        if (obj.has(KEY_MY_LIFELINES) && obj.has(KEY_OPPONENT_LIFELINES)) {
            JSONArray myLifelinesJson = obj.optJSONArray(KEY_MY_LIFELINES);
            JSONArray opponentLifelinesJson = obj.optJSONArray(KEY_OPPONENT_LIFELINES);
            if (myLifelinesJson != null && opponentLifelinesJson != null) {
                myLifelines = myLifelinesJson.toString();
                opponentLifelines = opponentLifelinesJson.toString();
            }
        }

        // Stays null when the game has no "questions" array, which later code can tell apart from
        // an empty list.
        ArrayList<QkQuestion> questions = null;

        boolean youGaveUp = obj.optBoolean(KEY_YOU_GAVE_UP);
        List<QkCategory> categoryList = new ArrayList<>();

        if (jsonQuestions != null) {
            questions = new ArrayList<>();
            for (int index = 0; index < jsonQuestions.length(); index++) {
                JSONObject jsonQuestion = jsonQuestions.optJSONObject(index);

                // Each question's list position becomes its index. Categories carried on questions
                // are collected separately, in order of appearance.
                QkQuestion question = questionFromJson(context, jsonQuestion, index);
                QkCategory maybeCurrent = customCategoryFromJson(jsonQuestion);

                if(maybeCurrent != null)
                {
                    categoryList.add(maybeCurrent);
                }

                questions.add(question);
            }

            //Image Questions!
            JSONArray jsonImageQuestions = obj.optJSONArray(KEY_IMAGE_QUESTIONS);
            // Image questions are read only when regular questions exist, and they are appended
            // after them. Their own index comes from the wrapper object, not from list position.
            if (jsonImageQuestions != null) {
                for (int index = 0; index < jsonImageQuestions.length(); index++) {
                    JSONObject jsonImageQuestion = jsonImageQuestions.optJSONObject(index);
                    QkQuestion question = imageQuestionFromJson(context, jsonImageQuestion);
                    questions.add(question);
                }
            }
            //End of Image Questions

        }

        JSONArray messagesJson = obj.optJSONArray(KEY_MESSAGES);
        ArrayList<QkMessage> messages = new ArrayList<>();
        for (int index = 0; index < messagesJson.length(); index++) {
            JSONObject jsonMessage = messagesJson.optJSONObject(index);
            QkMessage message = messageFromJSON(jsonMessage);
            messages.add(message);
        }

        boolean showGift = opponent.showGift();
        int unsyncedCoins = 0;

        // # Lifelines
        String myFreeLifelinesString =
                getFreeLifelinesOnServerFormat(obj.optJSONArray(KEY_MY_FREE_LIFELINES));
        // Free-lifeline arrays become comma lists, so [1,0,3] turns into "1,0,3".
        String opponentFreeLifelinesString =
                getFreeLifelinesOnServerFormat(obj.optJSONArray(KEY_OPPONENT_FREE_LIFELINES));

        boolean isImageQuestionDisabled = obj.optBoolean(KEY_IS_IMAGE_QUESTION_DISABLED);

        QkGameAttributes ga=new QkGameAttributes(
                questions,
                messages,
                id,
                nCategoryAlt,
                nRounds,
                nQuestionsPerRound,
                choosenCategories,
                categoryList,
                opponentAnswers,
                myAnswers,
                gameStatus,
                isMyTurn,
                elapsedMinutes,
                opponent,
                myPoints,
                user.getId(),
                haveUnreadMessages,
                youGaveUp,
                showGift,
                mode,
                myLifelines,
                opponentLifelines,
                unsyncedCoins,
                myFreeLifelinesString,
                opponentFreeLifelinesString,
                myUsedQuestionTypes,
                opponentUsedQuestionTypes,
                isImageQuestionDisabled);

        return ga;
    }


    /**
     * Reads the one digit at round * nQuestionsRound + question; round 2, question 1 with 3 per
     * round reads position 7. A position past the end of the string gives -1, meaning no answer
     * recorded yet.
     */
    private static int getChoosenAlternative(String answerString, int nQuestionsRound, int round,
                                             int question) {
        int index = round * nQuestionsRound + question;
        int choosenAlt = -1;
        if (answerString.length() > index) {
            String substring = answerString.substring(index, index + 1);
            int i = Integer.parseInt(substring);
            choosenAlt = i;
        }
        return choosenAlt;
    }

    /**
     * Splits a comma list back into integers, so "1,0,3" gives [1, 0, 3]; null gives null.
     */
    private static ArrayList<Integer> getFreeLifelinesOnClientFromServerFormat(String freeLifelines) {
        ArrayList<Integer> freeLifelinesResult = null;
        if (freeLifelines == null)
            return null;
        else {
            String[] freeLifelinesSplit = freeLifelines.split(",");
            freeLifelinesResult = new ArrayList<>();
            for (String freeLifeline : freeLifelinesSplit) {
                freeLifelinesResult.add(Integer.valueOf(freeLifeline));
            }
        }
        return freeLifelinesResult;
    }

    /**
     * Returns like 1,0,3
     * @param freeLifelinesJson JSONArray
     * @return String
     */
    private static String getFreeLifelinesOnServerFormat(JSONArray freeLifelinesJson) {

        // A null array yields null, an empty array yields "", and non-numeric elements become 0
        // through optInt.
        String result = null;

        if (freeLifelinesJson == null) {
            result =  null;
        } else {
            StringBuilder sb = new StringBuilder();

            for(int i = 0; i < freeLifelinesJson.length(); i++) {
                int value = freeLifelinesJson.optInt(i);
                sb.append(value);
                if (i != freeLifelinesJson.length() - 1)    // Do not add a comma at the last index
                    sb.append(",");
            }
            result = sb.toString();
        }

        return result;
    }


    /**
     * The entry at nQuestionsRound * round + question is the array of lifeline objects used on
     * that question, and each one becomes a QkLifeline. A null outer array or an index past its
     * end gives an empty list, never null.
     */
    private static ArrayList<QkLifeline> getLifelines(JSONArray jsonLifelines, int nQuestionsRound, int round, int question) {
        ArrayList<QkLifeline> qkLifelines = new ArrayList<>();
        if (jsonLifelines != null) {
            int index = nQuestionsRound * round + question;
            if (index < jsonLifelines.length()) {
                JSONArray jsonQuestionLifelines = jsonLifelines.optJSONArray(index);
                if (jsonQuestionLifelines.length() == 0) {
                    // Got an empty array. Do nothing.
                } else {
                    for (int i = 0; i < jsonQuestionLifelines.length(); i++) {
                        JSONObject jsonLifeline = jsonQuestionLifelines.optJSONObject(i);
                        QkLifeline qkLifeline = QkLifeline.fromServerFormat(jsonLifeline);
                        qkLifelines.add(qkLifeline);
                    }
                }
            }
        }
        return qkLifelines;
    }


    /**
     * Uses the same position rule as getChoosenAlternative, but also accepts a null string.
     */
    private static int getImageTypeAnswered(String typeString, int nQuestionsRound, int round, int qIndex) {
        int index = round * nQuestionsRound + qIndex;
        // 9 when no type is known for the question
        int type = 9;
        if (typeString != null && typeString.length() > index) {
            String substring = typeString.substring(index, index + 1);
            int i = Integer.parseInt(substring);
            type = i;
        }
        return type;
    }

    /**
     * Builds coins from n_coins, n_coins_to_generate and the seconds until next_coin_generation; a
     * null object gives null.
     */
    private static QkCoins coinsObjectFromJson(JSONObject obj) {
        QkCoins qkCoins = null;
        if (obj != null) {
            qkCoins = new QkCoins();
            qkCoins.nCoins = obj.optLong("n_coins");
            qkCoins.nCoinsToGenerate = obj.optLong("n_coins_to_generate");
            Double nextCoinsGenerationSeconds = obj.optDouble("next_coin_generation");
            // optDouble returns NaN for a missing key, so an absent value is replaced by 0 seconds
            // before it is turned into a future generation time.
            if (!obj.has("next_coin_generation"))
                nextCoinsGenerationSeconds = 0.0;
            qkCoins.nextCoinGenerationTime =
                    QkCoins.generateFutureCoinsGenerationTime(nextCoinsGenerationSeconds);
        }
        return qkCoins;
    }

    /**
     * Pulls the identifying fields into QkCommonJsonHelper.createUser, then sets the flags, tv
     * token and coins on the result. Missing booleans and ids come back as false and 0, and a
     * missing tagline as an empty string from optString.
     */
    public static User userFromJson(JSONObject obj) {
        String name = QkJson.getString(obj, KEY_USER_NAME);
        String gender = QkJson.getString(obj, KEY_USER_GENDER);
        long userId = obj.optLong(KEY_USER_USERID);
        String facebookId = QkJson.getString(obj, KEY_USER_FACEBOOK_ID);
        String vkId = QkJson.getString(obj, KEY_USER_VK_ID);
        String email = QkJson.getString(obj, KEY_USER_EMAIL);
        String avatarCode = QkJson.getString(obj, KEY_USER_AVATAR_CODE);
        boolean isOef = obj.optBoolean(KEY_USER_FEO);
        boolean isFulmium = obj.optBoolean(KEY_USER_FULMIUM);
        boolean isQC = obj.optBoolean(KEY_USER_QUESTION_CONTRIBUTOR);
        boolean isBGP = obj.optBoolean(KEY_USER_BOARD_GAME_PLAYER);
        boolean showGift = obj.optBoolean(KEY_USER_SHOW_GIFT);
        String tagLine = obj.optString(KEY_TAGLINE);

        String tvToken = QkJson.getString(obj, KEY_TT2);

        User u = QkCommonJsonHelper.createUser(
                userId, name, email, facebookId, avatarCode,
                isQC, isOef, gender, tagLine, vkId
        );

        u.setFulmium(isFulmium);
        u.setTvToken(tvToken);
        u.setBoardGamePlayer(isBGP);
        u.setShowGift(showGift);

        // Coins are set only when the object is present, so a user without them keeps whatever
        // createUser gave it.
        JSONObject coinsJson = obj.optJSONObject(KEY_USER_COINS);
        QkCoins qkCoins = coinsObjectFromJson(coinsJson);
        if (qkCoins != null) {
            u.setCoins(qkCoins);
        }

        return u;
    }

    /**
     * Builds a text question. Alternative 0 always comes from "correct" and 1 to 3 from "wrong1"
     * to "wrong3", so index 0 marks the right answer.
     */
    public static QkQuestion questionFromJson(@NonNull Context context, JSONObject obj, int index) {
        long questionId = obj.optLong(KEY_QUESTION_ID);
        String questionString = QkJson.getString(obj, KEY_QUESTION);
        String categoryName = QkJson.getString(obj, KEY_CATEGORY);
        int categoryId = obj.optInt(KEY_CATEGORY_ID);
        String timestamp = QkJson.getString(obj, KEY_QUESTION_TIMESTAMP);

        ArrayList<Alternative> alternatives = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String alternative = null;
            if (i == 0) {
                //This alternative is correct
                alternative = QkJson.getString(obj, KEY_QUESTION_CORRECT);
            } else {
                //This alternative is wrong
                alternative = QkJson.getString(obj, KEY_ALTERNATIVE_X + i);
            }
            QuestionAlternative alt = new QuestionAlternative(alternative, i);
            alternatives.add(alt);
        }

        // Stats are kept as raw JSON text, which questionStatsFromJSON can parse later.
        JSONObject statsObject = obj.optJSONObject(KEY_QUESTION_STATS);
        String stats = null;
        if (statsObject != null) {
            stats = statsObject.toString();
        }

        // optDouble yields NaN when the key is absent, so has() decides between the real value and
        // null.
        Double answerTimeDouble = obj.optDouble(KEY_QUESTION_ANSWER_TIME);
        Float answerTime = obj.has(KEY_QUESTION_ANSWER_TIME)
                ? answerTimeDouble.floatValue()
                : null;

        QkCategory maybeCategory = customCategoryFromJson(obj);
        QkQuestion.AnswerExplanation explanation = QkGaeJsonHelper.explanationFromJson(obj.optJSONObject(KEY_EXPLANATION));

        return new QkQuestion(context, questionString, alternatives, categoryName, categoryId,
                questionId, timestamp, index, stats, answerTime, maybeCategory, explanation);
    }


    /**
     * Returns null for a null object; otherwise builds the text plus arrays of image urls and
     * video ids. A missing images or videos array gives null rather than an empty array, and a
     * missing text becomes empty through optString.
     */
    @Nullable
    public static QkQuestion.AnswerExplanation explanationFromJson(@Nullable JSONObject explanationObject) {
        QkQuestion.AnswerExplanation explanation;
        if (explanationObject != null) {
            JSONArray jsonImages = explanationObject.optJSONArray(KEY_EXPLANATION_IMAGES);
            JSONArray jsonVideos = explanationObject.optJSONArray(KEY_EXPLANATION_VIDEOS);
            String[] images;
            if (jsonImages != null) {
                images = new String[jsonImages.length()];
                for (int i = 0; i < images.length; i++) {
                    images[i] =  jsonImages.optJSONObject(i).optString(KEY_EXPLANATION_IMAGE_URL);
                }
            } else {
                images = null;
            }
            String[] videos;
            if (jsonVideos != null) {
                videos = new String[jsonVideos.length()];
                for (int i = 0; i < videos.length; i++) {
                    videos[i] = jsonVideos.optJSONObject(i).optString(KEY_EXPLANATION_YOUTUBE_ID);
                }
            } else {
                videos = null;
            }
            explanation = new QkQuestion.AnswerExplanation(explanationObject.optString(KEY_EXPLANATION_TEXT), images, videos);

        }
        else {
            explanation = null;
        }
        return explanation;
    }


    private static QkImageQuestion imageQuestionFromJson(@NonNull Context context, JSONObject wrapperObj) {

        JSONObject obj = wrapperObj.optJSONObject(KEY_QUESTION);
        int index = wrapperObj.optInt(KEY_INDEX);

        long questionId = obj.optLong(KEY_QUESTION_ID);
        String questionString = QkJson.getString(obj, KEY_QUESTION);
        String categoryName = QkJson.getString(obj, KEY_CATEGORY);
        int categoryId = obj.optInt(KEY_CATEGORY_ID);
        String timestamp = QkJson.getString(obj, KEY_QUESTION_TIMESTAMP);

        ArrayList<Alternative> alternatives = new ArrayList<>();

        String url = QkJson.getString(obj, KEY_IMAGE_URL);
        String copyright = QkJson.getString(obj, KEY_COPYRIGHT);
        boolean isCenter = obj.optBoolean(KEY_CENTER);
        boolean isProfile = obj.optBoolean(KEY_PROFILE);
        boolean isLogo = obj.optBoolean(KEY_LOGO);

        for (int i = 0; i < 4; i++) {
            String alternative = null;
            if (i == 0) {
                //This alternative is correct
                alternative = QkJson.getString(obj, KEY_QUESTION_CORRECT);
            } else {
                //This alternative is wrong
                alternative = QkJson.getString(obj, KEY_ALTERNATIVE_X + i);
            }
            QuestionAlternative alt = new QuestionAlternative(alternative, i);
            alternatives.add(alt);
        }

        JSONObject statsObject = obj.optJSONObject(KEY_QUESTION_STATS);
        String stats = null;
        if (statsObject != null) {
            stats = statsObject.toString();
        }

        Double answerTimeDouble = obj.optDouble(KEY_QUESTION_ANSWER_TIME);
        Float answerTime = obj.has(KEY_QUESTION_ANSWER_TIME)
                ? answerTimeDouble.floatValue()
                : null;

        QkCategory maybeCategory = customCategoryFromJson(wrapperObj);
        QkQuestion.AnswerExplanation explanation = QkGaeJsonHelper.explanationFromJson(obj.optJSONObject(KEY_EXPLANATION));

        return new QkImageQuestion(context, questionString, alternatives, categoryName, categoryId, questionId, timestamp, index,
                url, copyright, null, isProfile, isLogo, isCenter, stats, answerTime, maybeCategory,
                explanation);
    }

    /**
     * Writes the user id, answers, category choices and state in the game's server formats into a
     * JSON string. A failed put is swallowed, and the string keeps the keys added before it.
     */
    public static String jsonFromGame(QkGame game, User user) {
        JSONObject jsonGame = new JSONObject();
        try {
            jsonGame.put(KEY_USER_USERID, user.getId());
            jsonGame.put(KEY_MY_ANSWERS, game.getMyanswersOnServerFormat());
            jsonGame.put(KEY_CATEGORY_CHOICES, game.getCategoryChoicesOnServerFormat());
            // Same text as KEY_GAME_STATE.
            jsonGame.put("state", game.getGameStateOnServerFormat());
        } catch (JSONException ignored) { }
        return jsonGame.toString();
    }

    /**
     * Replaces the stored friend list: every friend of the user is deleted first, then each entry
     * is parsed and added, so friends missing from the reply disappear.
     */
    private static void handleFriends(JSONArray friendsJson, DatabaseHandler dbHandler, User user) {
        dbHandler.removeAllFriends(user.getId());
        for (int index = 0; index < friendsJson.length(); index++) {
            JSONObject friendJson = friendsJson.optJSONObject(index);
            User friend = userFromJson(friendJson);
            dbHandler.addFriend(user, friend);
        }
    }

    /**
     * Copies server settings into a QkSettingsHelper tied to currentUserID. The nested override,
     * coin bundle and lifeline objects are kept as JSON text or null, and the corner object
     * supplies an image, url and action.
     */
    public static QkSettingsHelper createSettings(@NonNull Context context, JSONObject settingsJson,
                                                  long currentUserID) {
        // Missing double keys come back as NaN from optDouble, and missing ints as 0.
        double feoSeconds = settingsJson.optDouble(KEY_FEO_SECONDS);
        int maxFreeGames = settingsJson.optInt(KEY_MAX_N_FREE_GAMES);
        int giveUpPointLoss = settingsJson.optInt(KEY_GIVE_UP_POINT_LOSS);
        double premiumPopupFrequency = settingsJson.optDouble(KEY_PREMIUM_POPUP_FREQUENCY);
        double splashFrequency = settingsJson.optDouble(KEY_SPLASH_FREQUENCY);
        String adProvider = QkJson.getString(settingsJson, KEY_AD_PROVIDER);
        double lifelineAdFrequency = settingsJson.optDouble(KEY_AD_FREQUENCY_FOR_LIFELINES);
        int refreshFrequency = settingsJson.optInt(KEY_REFRESH_FREQUENCY);
        int fullRefreshFrequency = settingsJson.optInt(KEY_FULL_REFRESH_FREQUENCY);
        JSONObject overrideJson = settingsJson.optJSONObject(KEY_OVERRIDE_DICT);
        JSONObject coinBundlesJson = settingsJson.optJSONObject(KEY_SETTINGS_COIN_BUNDLES);
        JSONObject lifelinesJson = settingsJson.optJSONObject(KEY_SETTINGS_LIFELINES);

        String overrideJsonString = null;
        String coinBundlesJsonString = null;
        String lifelinesJsonString = null;
        if (overrideJson != null)
            overrideJsonString = overrideJson.toString();
        if (coinBundlesJson != null)
            coinBundlesJsonString = coinBundlesJson.toString();
        if (lifelinesJson != null)
            lifelinesJsonString = lifelinesJson.toString();

        boolean isUsingLifeLines = settingsJson.optBoolean(KEY_LIFELINES_ENABLED);

        JSONObject tvDict = settingsJson.optJSONObject(KEY_TV_DICT);
        String imageURL = null;
        String URL = null;
        String action = null;
        if (tvDict != null) {
            imageURL = QkJson.getString(tvDict, KEY_TV_IMG_URL);
            URL = QkJson.getString(tvDict, KEY_TV_URL);
            action = QkJson.getString(tvDict, KEY_TV_ACTION);
        }

        double freeCoinGenerationTimeSeconds =
                settingsJson.optDouble(KEY_SETTINGS_FREE_COIN_GENERATION_TIME);
        // Seconds become milliseconds, so 90.5 gives 90500. A missing key gives NaN, which Java
        // casts to 0.
        long freeCoinGenerationTime = (long) (1000 * freeCoinGenerationTimeSeconds);

        long freeCoinsPerGeneration = settingsJson.optLong(KEY_SETTINGS_FREE_COIN_AMOUNT);

        long nStartingCoins = settingsJson.optLong(QkGaeJsonHelper.KEY_SETTINGS_STARTING_COINS);

        int nImageQuestionRetries = settingsJson.optInt(KEY_IMAGE_QUESTION_RETRIES);

        // Explicit defaults apply when keys are absent: this analytics flag is on and the next
        // three flags are off.
        boolean isFbAnalyticsEnabled = settingsJson.optBoolean(KEY_FB_ANALYTICS_ENABLED, true);

        boolean isCqmEnabled = settingsJson.optBoolean(KEY_CQM_ENABLED, false);

        boolean isWiqEnabled = settingsJson.optBoolean(KEY_WIQ_ENABLED, false);

        boolean isPromoCodeEnabled = settingsJson.optBoolean(KEY_PROMO_CODE_ENABLED, false);

        // Without the key, the review popup is on for every product except
        // PRODUCT_QUIZKAMPEN_ENTERPRISE.
        boolean isReviewPopupEnabled = settingsJson.optBoolean(KEY_REVIEW_POPUP_ENABLED,
                ProductHelper.getProduct(context) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE);


        return new QkSettingsHelper(feoSeconds, maxFreeGames, giveUpPointLoss, premiumPopupFrequency,
                splashFrequency, adProvider, currentUserID, refreshFrequency, fullRefreshFrequency,
                imageURL, URL, action, overrideJsonString, coinBundlesJsonString, lifelinesJsonString,
                freeCoinGenerationTime, freeCoinsPerGeneration, lifelineAdFrequency, isUsingLifeLines,
                nStartingCoins, nImageQuestionRetries, isFbAnalyticsEnabled, isCqmEnabled,
                isReviewPopupEnabled, isWiqEnabled, isPromoCodeEnabled);
    }

    /**
     * Runs each element through gameFromJson and discards the returned game, so any effect comes
     * from QkCommonJsonHelper.createGame with the given handler. A null array does nothing.
     */
    public static void saveGames(@NonNull Context context, JSONArray games, User user, DatabaseHandler dbHandler) {
        if (games != null) {
            for (int index = 0; index < games.length(); index++) {
                JSONObject jsonGame = games.optJSONObject(index);
                QkGaeJsonHelper.gameFromJson(context, jsonGame, dbHandler, user);
            }
        }
    }

    /**
     * Updates both the in-memory user and the stored coins; a null object leaves both untouched.
     */
    public static void saveCoins(JSONObject obj, User user, DatabaseHandler dbHandler) {
        if (obj != null) {
            QkCoins qkCoins = QkGaeJsonHelper.coinsObjectFromJson(obj);
            user.setCoins(qkCoins);
            dbHandler.setUserCoins(user.getId(), qkCoins);
        }
    }

    /**
     * Overload for when only the id is at hand, so only the database is updated.
     */
    public static void saveCoins(JSONObject obj, long userId, DatabaseHandler dbHandler) {
        if (obj != null) {
            QkCoins qkCoins = QkGaeJsonHelper.coinsObjectFromJson(obj);
            dbHandler.setUserCoins(userId, qkCoins);
        }
    }

    /**
     * Handles a full user reply. It returns null when the reply or its "user" object is missing.
     * Otherwise it stores the user, blocked users, friends, games, quizzes and settings, and
     * returns the games together with the user's id.
     */
    private static QkGameIdTuple saveUserRequestHelper(@NonNull Context context, JSONObject obj, DatabaseHandler dbHandler) {
        if (obj == null)
            return null;

        JSONObject userJson = obj.optJSONObject(QkGaeJsonHelper.KEY_USER_INFO);

        if (userJson == null)
            return null;

        JSONArray activeGames = userJson.optJSONArray(KEY_ACTIVE_GAMES);
        JSONArray quizzes = userJson.optJSONArray(KEY_QUIZZES);
        JSONObject settingsJson = obj.optJSONObject(QkGaeJsonHelper.KEY_USER_SETTINGS);
        // feo and fulmium are copied from settings into the user object before userFromJson runs,
        // so the parsed user takes the settings' values. A failed put is ignored, and the user
        // keeps its own values.
        if (settingsJson != null) {
            boolean oef = settingsJson.optBoolean(KEY_USER_FEO);
            boolean fulmium = settingsJson.optBoolean(KEY_USER_FULMIUM);
            try {
                userJson.put(KEY_USER_FEO, oef);
                userJson.put(KEY_USER_FULMIUM, fulmium);
            } catch (Exception ignored) { }
        }
        JSONArray friendsJson = userJson.optJSONArray(KEY_USER_FRIENDS);

        // Stored games whose ids are absent from the reply are deleted before the new games are
        // parsed, so only the server's active set remains.
        if (activeGames != null)
            removeOldGames(activeGames, dbHandler);

        User user = QkGaeJsonHelper.userFromJson(userJson);

        //Save all the blocked users
        JSONArray blockedPlayers = userJson.optJSONArray("blocked");
        // Blocked users are replaced only when the array is present; an absent key leaves the
        // stored list as it was.
        if (blockedPlayers != null) {

            dbHandler.removeAllBlockedUsers(user.getId());

            for (int index = 0; index < blockedPlayers.length(); index++) {
                JSONObject objUser = blockedPlayers.optJSONObject(index);
                User blockedUser = QkGaeJsonHelper.userFromJson(objUser);
                dbHandler.addBlockedUser(user, blockedUser);
            }
        }

        ArrayList<Game> games = new ArrayList<>();
        if (activeGames != null)
            games = QkGaeJsonHelper.gamesFromJson(context, activeGames, dbHandler, user);

        // Server quizzes are merged with stored copies by id, added to the returned list when they
        // qualify, and saved.
        if (quizzes != null) {
            final Map<QkMonthlyQuiz, Boolean> quizzesToSave = new HashMap<>();
            List<QkMonthlyQuiz> dbQuizzes = SQLiteModel.getAll(context, QkMonthlyQuiz.class);
            for (int i = 0; i < quizzes.length(); i++) {
                // Each quiz object is turned back into text and deserialized through GsonModel.
                QkMonthlyQuiz quiz = GsonModel.deserialize(quizzes.optJSONObject(i).toString(), QkMonthlyQuiz.class);
                QkMonthlyQuiz dbQuiz = null;
                // Linear search by id. Stored quizzes missing from the reply are neither listed
                // nor removed here.
                for (QkMonthlyQuiz q : dbQuizzes) {
                    if (q.getId() == quiz.getId()) {
                        dbQuiz = q;
                        break;
                    }
                }
                if (dbQuiz != null) {
                    // Patch download by using database answers if they are more.
                    if (dbQuiz.getMonthlyQuizAnswers().size() > quiz.getMonthlyQuizAnswers().size())
                        quiz.getAnswers().setAnswers(dbQuiz.getMonthlyQuizAnswers());
                    // Clear the quiz if it was cleared locally
                    if (dbQuiz.isCleared()) {
                        quiz.clear();
                    }
                }
                // Add the quiz if
                // 1. it was not given up locally
                // 2. it is open for voting or has answers either locally or remotely
                // 3. if it not cleared
                if (quiz.getAnswers() == null || !quiz.getAnswers().didGiveUp()) {
                    // A quiz counts as open while the current time is at or before the upper end
                    // of its published range. A closed quiz is still listed when it has a
                    // non-empty answer list.
                    if (Calendar.getInstance().getTime().compareTo(quiz.getPublishedDaterange().getUpper()) <= 0
                            || (quiz.getAnswers() != null && quiz.getAnswers().getAnswers() != null && quiz.getAnswers().getAnswers().size() != 0))
                        if (!quiz.isCleared()) {
                            games.add(quiz);
                        }
                }

                // Every parsed quiz gets the localized country name as its opponent name and goes
                // into the save map, whether or not it was listed.
                quiz.setOpponentName(context.getString(R.string.monthly_quiz_country));

                // The value records whether a stored copy existed and is passed on to save.
                quizzesToSave.put(quiz, dbQuiz != null);
            }

            // Saving runs off the calling thread, so the returned list can be used before the
            // quizzes are written.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    // The shared volatile flag skips this whole batch while another batch is
                    // marked running. Completion or cancellation clears it.
                    if (!mIsAsyncRunning) {
                        mIsAsyncRunning = true;
                        for (Map.Entry<QkMonthlyQuiz, Boolean> entry : quizzesToSave.entrySet()) {
                            entry.getKey().save(context, entry.getValue().booleanValue());
                        }
                    }

                    return null;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    mIsAsyncRunning = false;
                }

                @Override
                protected void onCancelled(Void aVoid) {
                    super.onCancelled(aVoid);
                    mIsAsyncRunning = false;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    mIsAsyncRunning = false;
                }

            }.execute();
        }

        // Friends are replaced only when the array is present.
        if (friendsJson != null) {
            handleFriends(friendsJson, dbHandler, user);
        }

        // The user is saved after games and lists and is marked as coming from the server.
        // Settings are then saved under the same user id.
        user.fromServer = true;
        dbHandler.saveUser(user);
        if (settingsJson != null) {
            QkSettingsHelper settings = QkGaeJsonHelper.createSettings(context, settingsJson, user.getId());
            dbHandler.saveSettings(settings);
        }

        return new QkGameIdTuple(games, user.getId());
    }

    public static QkGameIdTuple saveUserRequestActiveGames(@NonNull Context context, JSONObject obj, DatabaseHandler dbHandler) {
        return saveUserRequestHelper(context, obj, dbHandler);
    }

    /**
     * Same processing as saveUserRequestActiveGames, keeping only the user id from the result.
     */
    public static long saveUserRequest(@NonNull Context context, JSONObject obj, DatabaseHandler dbHandler) {
        QkGameIdTuple gt = QkGaeJsonHelper.saveUserRequestHelper(context, obj, dbHandler);
        return gt.getUid();
    }


    /**
     * Reads the "game" object of an update reply, parses it, clears its needs-syncing flag and
     * saves it. Returns null when the object is absent.
     */
    public static QkGame gameFromUpdateGameRequest(@NonNull Context context, JSONObject obj, DatabaseHandler dbHandler, User user) {
        JSONObject jsonGame = obj.optJSONObject(KEY_UPDATE_GAME);
        QkGame game =  null;
        if (jsonGame != null) {
            game = gameFromJson(context, jsonGame, dbHandler, user);
            if (game != null) {
                game.setNeedsSyncing(false);
                dbHandler.saveGame(game);
            }
        }
        return game;
    }

    /**
     * Collects every id in the reply and deletes stored games not among them; an empty array
     * passes an empty id list.
     */
    private static void removeOldGames(JSONArray jsonGames, DatabaseHandler dbHandler) {
        ArrayList<Long> ids = new ArrayList<>();
        for (int index=0;index<jsonGames.length();index++) {
            long id =jsonGames.optJSONObject(index).optLong(KEY_GAME_ID);
            ids.add(id);
        }
        dbHandler.deleteGamesNotIn(ids);
    }

    /**
     * The ruby id is set only when present, so messages without it keep the constructor's value.
     */
    private static QkMessage messageFromJSON(JSONObject messageJson) {
        String messageText = QkJson.getString(messageJson, KEY_TEXT);
        String id = QkJson.getString(messageJson, KEY_ID);
        long toId = messageJson.optLong(KEY_TO_ID);
        long fromId = messageJson.optLong(KEY_FROM_ID);
        String sentDate = QkJson.getString(messageJson, KEY_DATE_TIME);

        QkMessage message = new QkMessage(""+id, messageText, toId, fromId, sentDate);
        if (messageJson.has(KEY_RUBY_ID)) {
            long rubyId = messageJson.optLong(KEY_RUBY_ID);
            message.setRubyId(rubyId);
        }
        return message;
    }

    /**
     * Each message from the "m" array is marked read and saved, unless its sent date starts with
     * the latest stored date for the user. When no latest date is stored, every message is saved.
     */
    public static void saveMessages(long userId, JSONObject obj, DatabaseHandler dbHandler) {
        JSONArray jsonMessages = obj.optJSONArray("m");

        String latestDate = dbHandler.getLatestMessage(userId);

        for (int index = 0; index < jsonMessages.length(); index++) {
            JSONObject jsonMessage = jsonMessages.optJSONObject(index);
            QkMessage message = messageFromJSON(jsonMessage);
            message.setRead(true);
            String messageDate = message.getSentDate();

            // && binds tighter than ||, so this reads as (latest known and not matching) or latest
            // unknown. Example: with latest "X", a message dated "X..." is skipped and any other
            // message is saved.
            if (latestDate != null && !messageDate.startsWith(latestDate) || latestDate == null) {
                dbHandler.saveMessage(message);
            }
        }
    }

    /**
     * A null or unparsable string gives null stats instead of throwing.
     */
    public static QkStats questionStatsFromJSON(String json) {
        JSONObject jsonObject = null;
        if (json != null) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                jsonObject = null;
            }
        }
        return questionStatsFromJSON(jsonObject);
    }

    /**
     * Reads the four answer percentages from keys such as "correct_answer_percent" and
     * "wrong2_answer_percent"; missing keys give 0.
     */
    private static QkStats questionStatsFromJSON(JSONObject json) {
        QkStats qkStats = null;
        if (json == null) {
            qkStats = null;
        } else {
            qkStats = new QkStats();
            qkStats.correctAnswerPercent = json.optInt(QkGaeJsonHelper.KEY_QUESTION_CORRECT + "_answer_percent");
            qkStats.wrong1AnswerPercent = json.optInt(QkGaeJsonHelper.KEY_ALTERNATIVE_X + "1_answer_percent");
            qkStats.wrong2AnswerPercent = json.optInt(QkGaeJsonHelper.KEY_ALTERNATIVE_X + "2_answer_percent");
            qkStats.wrong3AnswerPercent = json.optInt(QkGaeJsonHelper.KEY_ALTERNATIVE_X + "3_answer_percent");
        }
        return qkStats;
    }

    /**
     * Checks whether the response body holds more than just a popup title and message.
     *
     * @return boolean
     */
    public static boolean hasMoreThanPopUp(JSONObject responseBody) {

        // Example: a body holding only popup_title and popup_mess has length 2 and gives false,
        // and a popup_title without popup_mess also gives false. Adding any third key, or having
        // no popup_title at all, gives true.
        return !TextUtils.isEmpty(responseBody.toString()) &&
                (!responseBody.has("popup_title")
                        || (responseBody.has("popup_title") && responseBody.has("popup_mess") && responseBody.length() > 2));

    }

    /**
     * @param object containing a CATEGORY_OBJECT or a Question_object containing a CATEGORY_OBJECT
     * @return the QkCategory, null if it doesn't exist
     */
    @Nullable
    @Contract(pure = true, value = "null -> null")
    public static QkCategory customCategoryFromJson(JSONObject object) {
        // Uses the object's own "category" if it has one, else the one nested in "question". If
        // neither exists, getJSONObject throws, which is logged and gives null.
        try {
            return customCategoryFromInsideJson(
                    object.has(KEY_CATEGORY_OBJECT)
                            ? object.getJSONObject(KEY_CATEGORY_OBJECT)
                            : object.getJSONObject(KEY_QUESTION).getJSONObject(KEY_CATEGORY_OBJECT));
        } catch (JSONException e) {
            Log.e(QkGaeJsonHelper.class.getName(), e.getClass().getName(), e);
            return null;
        }
    }

    /**
     * @param object a JsonObject containing Category info, that should be built into a QkCategory
     * @return the QkCategory, null if it doesn't exist
     */
    @Nullable
    @Contract(pure = true, value = "null -> null")
    public static QkCategory customCategoryFromInsideJson(JSONObject object) {
        // The id, name and color are all required; if one is missing, the error is logged and the
        // result is null.
        QkCategory category = null;
        if (object != null) {
            try {
                category = new QkCategory(object.getInt(KEY_CATEGORY_ID_INSIDE_OBJECT),
                        object.getString(KEY_CATEGORY_NAME_INSIDE_OBJECT),
                        object.getString(KEY_CATEGORY_COLOR_INSIDE_OBJECT));
            } catch (JSONException e) {
                Log.d(QkGaeJsonHelper.class.getName(), e.getClass().getName(), e);
            } catch (IllegalArgumentException e) {
                // If the constructor rejects the values with IllegalArgumentException, the
                // category is rebuilt with the color "#000000".
                try {
                    category = new QkCategory(object.getInt(KEY_CATEGORY_ID_INSIDE_OBJECT),
                            object.getString(KEY_CATEGORY_NAME_INSIDE_OBJECT),
                            "#000000");
                } catch (JSONException e1) {
                    Log.d(QkGaeJsonHelper.class.getName(), e1.getClass().getName(), e1);
                }
            }
        }
        return category;
    }
}
