/*
 * Routes game, user, quiz and editor requests to an IQkApiService and returns the Retrofit Call
 * for the caller to run, showing a loading dialog first for most of them. getInstance picks the
 * enterprise or the GAE subclass from the product of the last non-null context. Most request
 * methods follow one order: build string parameters, call showProgressDialog, store the sorted
 * concatenation of those parameters in the static QkAbstractApiClient.AUTH_BASE, then call
 * mService. Loading dialogs are queued per instance and removed by cancelProgressDialog or by a
 * 45-second timer. Requests this class cannot serve throw UnsupportedOperationException unless a
 * subclass overrides them.
 */
package se.brisatra.quizkampen.connection.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.stats.TopListItem;
import se.brisatra.quizkampen.act.stats.TopListValueComparator;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizAnswers;

/**
 * Base for the server-specific wrappers; subclasses supply the IQkApiService through the
 * constructor and may override the non-final methods that otherwise throw.
 */
@SuppressWarnings({"WeakerAccess"})
public abstract class QkApiWrapper {
    // JSON keys read from each entry of the users array in handleTopListRequest.
    private static final String KEY_USERS = "users";
    private static final String KEY_NAME = "name";
    private static final String KEY_AVATAR_CODE = "avatar_code";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TAGLINE = "tagline";
    // Reload reasons passed through unchanged as the reloadType of getActiveGames and loadGame;
    // the ReloadType annotation limits callers to these five values.
    public static final String RELOAD_FIRST = "_f";
    public static final String RELOAD_MANUAL = "_m";
    public static final String RELOAD_PUSH = "_p";
    public static final String RELOAD_PUSH_TIME_OUT = "_pt";
    public static final String RELOAD_TIME_OUT = "_t";
    // Question type codes, limited by the QuestionType annotation below.
    static final String QUESTION_TYPE_IMAGE = "1";
    static final String QUESTION_TYPE_TEXT = "0";
    // Static, so it is shared by all instances and keeps the product seen by the last getInstance
    // call that had a context; it starts false, and login reads it to pick the login endpoint.
    private static boolean isEnterprise;

    // Source-only retention: the check is done by lint and the annotation is gone at run time.
    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {RELOAD_FIRST, RELOAD_MANUAL, RELOAD_PUSH, RELOAD_PUSH_TIME_OUT, RELOAD_TIME_OUT})
    public @interface ReloadType {}

    @StringDef(value = {QUESTION_TYPE_IMAGE, QUESTION_TYPE_TEXT})
    @interface QuestionType {}

    // Activity used to show loading dialogs and to run work on its UI thread; while it is null,
    // showProgressDialog shows nothing and removeProgressDialog removes nothing.
    private Activity mActivityForDialog;
    // Dialogs in the order they were shown; each removeProgressDialog takes the oldest one off the
    // head, so every show is paired with one removal.
    private Queue<ProgressDialog> mProgressDialogs = new ArrayDeque<>();
    // Timer of the most recent showProgressDialog; each show replaces it, so cancelProgressDialog
    // can only cancel the latest one.
    private Timer mTimer;
    // Null after invalidateService, which is what isInitialized checks.
    IQkApiService mService;

    QkApiWrapper(@NonNull IQkApiService service) {
        mService = service;
    }

    // With a null context the previous isEnterprise value decides, so a caller without a context
    // gets whichever subclass was last chosen, or the GAE one if none was chosen with a context
    // yet.
    @Contract("!null -> !null")
    public static QkApiWrapper getInstance(@Nullable Context preferActivity) {
        if (preferActivity != null) {
            isEnterprise = ProductHelper.getProduct(preferActivity) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
        }
        return isEnterprise ? QkEnterpriseApiWrapper.getInstance(preferActivity)
                : QkGaeApiWrapper.getInstance(preferActivity);
    }

    // Nulls the service so isInitialized reports false for this instance until a new service is
    // set.
    static void invalidateService(QkApiWrapper instance) {
        instance.mService = null;
    }

    void setActivityForDialog(@NonNull Activity newActivityForDialog) {
        mActivityForDialog = newActivityForDialog;
    }

    // Does nothing until setActivityForDialog has been called; the dialog is built inside
    // runOnUiThread because dialogs must be created on the UI thread.
    void showProgressDialog() {
        if (mActivityForDialog != null) {
            mActivityForDialog.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the Runnable because the activity may have started
                    // finishing between posting and running; showing a dialog on a finishing
                    // activity fails.
                    if (mActivityForDialog != null && !mActivityForDialog.isFinishing()) {
                        // A new Timer per dialog: after 45000 ms, that is 45 seconds, it removes
                        // one dialog even if no response ever cancels it.
                        mTimer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's background thread, which is why
                                // removeProgressDialog posts its work to the main looper.
                                removeProgressDialog();
                            }
                        };
                        mTimer.schedule(task, 45000);
                        String loading = mActivityForDialog.getResources()
                                .getString(R.string.general_loading);
                        if (mProgressDialogs != null && mActivityForDialog != null) {
                            // Empty title and the general_loading text; the dialog is queued so a
                            // later removal can cancel it.
                            mProgressDialogs.add(ProgressDialog.show(mActivityForDialog, "", loading));
                        }
                    }
                }
            });
        }
    }

    // Posts to the main looper so it can be called from the timer thread as well as the UI thread;
    // with an empty queue or no activity nothing happens.
    private synchronized void removeProgressDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mActivityForDialog != null && !mProgressDialogs.isEmpty()) {
                    ProgressDialog progressDialog = mProgressDialogs.remove();
                    try {
                        // Any exception from cancel, for example when the dialog's window has
                        // already gone, is swallowed so the queue keeps draining.
                        progressDialog.cancel();
                    } catch (Exception ignored) {
                        // Ignored.
                    }
                }
            }
        });
    }

    // Removes the oldest queued dialog and stops the pending timeout of the most recent show so it
    // does not remove another dialog later.
    public void cancelProgressDialog() {
        removeProgressDialog();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    // Salt given to QkHelper.generatePseudoEncryption by login and both updateUserSettings
    // methods; it starts from the password_salt string resource and is replaced by a fixed literal
    // when QkHelper reports Sweden or Norway.
    static String getRandomString(@NonNull Context context) {
        String base = context.getString(R.string.password_salt);
        if (QkHelper.isSwedenOrNorway(context)) {
            base = "SALT_PLACEHOLDER";
        } else if (ProductHelper.getProduct(context) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            if (QkGaeApiClient.getInstance(context)
                    .isDevelopmentServer()) {
            }
        }
        return base;
    }

    // Builds the value stored in AUTH_BASE: null values are dropped, the rest are sorted in
    // natural String order and joined with no separator. Example: ("b", null, "a", "c") gives
    // "abc". Because of the sort the result does not depend on argument order, and with no
    // non-null values it is "".
    String generateBaseAuthString(@NonNull String... paramValues) {
        List<String> mutableParams = new ArrayList<>();

        StringBuilder ret = new StringBuilder();

        for (String value : paramValues) {
            if (value != null) {
                mutableParams.add(value);
            }
        }
        // Sorting compares Unicode values, so "10" sorts before "9", and upper case before lower
        // case.
        Collections.sort(mutableParams);
        for (String v : mutableParams) {
            ret.append(v);
        }
        return ret.toString();
    }

    // The game ids are sent as one JSON array string such as "[12,34]", and that same string is
    // the only auth value.
    public final Call<JSONObject> getGames(@NonNull JSONArray gameIds) {
        final String paramsString = gameIds.toString();

        showProgressDialog();

        // AUTH_BASE is a static field, so each request overwrites it just before its service call;
        // it then holds the values of the most recent request.
        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(paramsString);
        return mService.getGames(paramsString);
    }

    // No AUTH_BASE update here, so it keeps the value stored by the previous request; the same
    // holds for getGameStats, getCategories and getTopList.
    public final Call<JSONObject> getActiveGames(@ReloadType String reloadType) {
        showProgressDialog();

        return mService.getActiveGames(reloadType);
    }

    public final Call<JSONObject> getGameStats() {
        showProgressDialog();
        return mService.getGameStats();
    }

    public final Call<JSONObject> getCategories() {
        showProgressDialog();

        return mService.getCategories();
    }

    public final Call<JSONObject> getTopList() {
        showProgressDialog();

        return mService.getTopList();
    }

    // Unlike the other stats calls this shows no loading dialog and leaves AUTH_BASE unchanged.
    public final Call<JSONObject> getUserStats() {
        return mService.getUserStats();
    }

    public final Call<JSONObject> reportQuestion(@NonNull QkQuestion question, @NonNull User user,
                                                 @NonNull String comment, boolean factualError, boolean spellingError,
                                                 boolean categoryError, boolean inappropriateError) {
        final String userId = user.getStringId();
        final String userName = user.getName();
        final String timestamp = question.getTimestamp();
        final String questionId = question.getStringId();

        // Each flag is sent as "1" or "0"; for example factualError true and the others false give
        // "1", "0", "0", "0".
        String factual = factualError ? "1" : "0";
        String spelling = spellingError ? "1" : "0";
        String category = categoryError ? "1" : "0";
        String inappropriate = inappropriateError ? "1" : "0";
        String type = String.valueOf(question.getType());

        showProgressDialog();

        // All ten request values go into the auth string; any null id, name or timestamp is simply
        // left out of it.
        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(
                userId,
                userName,
                comment,
                timestamp,
                questionId,
                factual,
                spelling,
                category,
                inappropriate,
                type);

        return mService.reportQuestion(userId, userName, comment, timestamp, questionId, factual, spelling, category,
                inappropriate, type);
    }

    public final Call<JSONObject> updateRegistrationId(String newRegistrationId) {
        // Device type is always "1" for this client and is part of both the request and the auth
        // string.
        final String deviceType = "1";

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(newRegistrationId, deviceType);
        return mService.updateRegistrationId(newRegistrationId, deviceType);
    }

    public final Call<JSONObject> login(@NonNull Context context, @NonNull String name, @NonNull String password) {
        // The password is transformed with the salt before it is used anywhere, so neither the
        // request nor AUTH_BASE holds the plain text.
        password = QkHelper.generatePseudoEncryption(password, getRandomString(context));

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(name, password);

        // Enterprise builds log in with the name as an email through a separate endpoint; both
        // take the same two values.
        return isEnterprise ? mService.loginUsingEmail(name, password) : mService.login(name, password);
    }

    public final Call<JSONObject> startNewGame(@NonNull User opponent, int mode) {
        String opponentId = opponent.getStringId();
        String modeAsString = String.valueOf(mode);

        showProgressDialog();

        // The inner call already returns the joined sorted string, and sorting a single string
        // changes nothing, so the result equals generateBaseAuthString(opponentId, modeAsString);
        // for id "42" and mode "1" both give "142".
        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(generateBaseAuthString(opponentId, modeAsString));
        return mService.startNewGame(opponentId, modeAsString);
    }

    public final Call<JSONObject> startNewRandomGame(int mode) {
        String modeAsString = String.valueOf(mode);

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(modeAsString);
        return mService.startNewRandomGame(modeAsString);
    }

    public final Call<JSONObject> resetPassword(@NonNull String email) {
        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(email);
        return mService.resetPassword(email);
    }

    public final Call<JSONObject> autoLogin(@NonNull Context context, long userId) {
        // The stored push registration id for this user; when there is none the user id is sent as
        // null too, so both are left out and AUTH_BASE becomes "".
        String deviceToken = QkSettingsHelper.getRegId(context, userId);
        String userIdString = (deviceToken != null) ? String.valueOf(userId) : null;

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(deviceToken, userIdString);

        return mService.autoLogin(deviceToken, userIdString);
    }

    public final Call<JSONObject> addBlockedUser(@NonNull User user) {
        String userId = user.getStringId();

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(userId);
        return mService.addBlockedUser(userId);
    }

    public final Call<JSONObject> removeBlockedUser(@NonNull User user) {
        String userId = user.getStringId();

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(userId);
        return mService.removeBlockedUser(userId);
    }

    public final Call<JSONObject> updateAvatarCode(@NonNull String newAvatarCode) {

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(newAvatarCode);
        return mService.updateAvatarCode(newAvatarCode);
    }

    public final Call<JSONObject> addFriend(@NonNull User friend) {
        String friendId = friend.getStringId();

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(friendId);
        return mService.addFriend(friendId);
    }

    public final Call<JSONObject> removeFriend(@NonNull User friend) {
        String friendId = friend.getStringId();

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(friendId);
        return mService.removeFriend(friendId);
    }

    // The game's local state is changed before the request is built; the request then sends status
    // "0" through processGameRequest.
    public Call<JSONObject> declineInvitation(@NonNull Game game) {
        game.declineInvitation();

        return processGameRequest(false, game.getStringId());
    }

    public final Call<JSONObject> acceptInvitation(@NonNull QkGame game) {
        // Only the local game object is updated. The returned Call makes no request and shows no
        // dialog, so callers may use only enqueue; execute, cancel and clone throw
        // UnsupportedOperationException.
        game.acceptInvitation();
        // Local stand-in call that answers with an empty JSON object.
        //noinspection unchecked
        return new Call<JSONObject>() {
            @Override
            public Response<JSONObject> execute() throws IOException {
                throw new UnsupportedOperationException("Unimplemented: Synchronous execution of this mockup");
            }

            @Override
            public void enqueue(Callback<JSONObject> callback) {
                // The callback runs at once on the calling thread with a successful response
                // wrapping {} and a null Retrofit instance; a null callback is ignored.
                if (callback != null) {
                    try {
                        callback.onResponse(retrofit.Response.success(new JSONObject("{}")), null);
                    } catch (JSONException ignored) {
                        // Ignored.
                    }
                }
            }

            @Override
            public void cancel() {
                throw new UnsupportedOperationException("Unimplemented: Cancellation of execution of this mockup");
            }

            @Override
            public Call<JSONObject> clone() {
                throw new UnsupportedOperationException("Unimplemented: Cloning of this mockup");
            }
        };
    }

    // isAccept true sends status "1", false sends "0"; in this class it is only called from
    // declineInvitation.
    private Call<JSONObject> processGameRequest(boolean isAccept, @NonNull String gameId) {
        String status = String.valueOf((isAccept) ? 1 : 0);

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(status, gameId);
        return mService.processGameRequest(status, gameId);
    }

    public Call<JSONObject> giveUpGame(@NonNull Game game) {
        String gameId = game.getStringId();

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(gameId);
        return mService.giveUpGame(gameId);
    }

    public final Call<JSONObject> uploadRound(@NonNull QkGame game, @NonNull User user) {
        // Both lists are copied in order into JSON arrays, so an answer list [1, 0, 3] is sent as
        // the string "[1,0,3]".
        List<Integer> answerList = game.getMyanswers();        // QkQuestion user answers.
        List<Integer> questionTypeList = game.getMyQuestionTypes();    // QkQuestion types for user.

        JSONArray jsonAnswerArray = new JSONArray();
        JSONArray jsonQuestionTypesArray = new JSONArray();

        for (int answer : answerList) {
            jsonAnswerArray.put(answer);
        }
        for (int questionType : questionTypeList) {
            jsonQuestionTypesArray.put(questionType);
        }

        String categoryChoices = game.getCategoryChoicesOnServerFormat();
        String logData = null;
        // A non-empty choice string is cut to its last character, for example "213" becomes "3".
        // Only when there is no choice is the full game and user JSON built and sent as logData,
        // so at most one of the two is non-null.
        if (categoryChoices != null && categoryChoices.length() > 0) {
            categoryChoices = categoryChoices.substring(categoryChoices.length() - 1);
        } else {
            categoryChoices = null;
            logData = QkGaeJsonHelper.jsonFromGame(game, user);
        }

        String answers = jsonAnswerArray.toString();
        String questionTypes = jsonQuestionTypesArray.toString();
        String imagesDisabled = game.isImageQuestionDisabled() ? "1" : "0";
        // Lifelines are sent only in GAME_MODE_LIFELINES; otherwise null, which the auth string
        // skips.
        String lifelines = (game.getMode() == QkGame.GAME_MODE_LIFELINES)
                ? game.getMyLifelinesOnServerFormat()
                : null;
        String gameId = game.getStringId();

        showProgressDialog();

        // The null values among these seven are left out of AUTH_BASE but are still passed to the
        // service as null.
        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(
                answers, questionTypes, imagesDisabled, lifelines, gameId, categoryChoices, logData);
        return mService.uploadRound(answers, questionTypes, imagesDisabled, lifelines, gameId, categoryChoices, logData);
    }

    public final Call<JSONObject> loadGame(long gameId,
                                           @ReloadType String reloadType) {
        // Only the game id goes into AUTH_BASE; reloadType is sent but not part of it.
        final String id = String.valueOf(gameId);

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(id);
        return mService.loadGame(id, reloadType);
    }

    public Call<JSONObject> getQuiz(@NonNull String quizId) {
        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(quizId);
        return mService.getQuiz(quizId);
    }

    public Call<JSONObject> getGlobalQuizTopList(@NonNull String quizId) {
        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(quizId);
        return mService.getGlobalQuizTopList(quizId);
    }

    public Call<JSONObject> getFriendsQuizTopList(@NonNull String quizId, @NonNull List<Long> userIds) {
        showProgressDialog();

        // Gson writes the id list as a JSON array, for example [12, 34] becomes "[12,34]", and
        // that string is both sent and used for the auth string.
        String ids = new GsonBuilder().create().toJson(userIds);

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(quizId, ids);
        return mService.getFriendsQuizTopList(quizId, ids);
    }

    public Call<JSONObject> getYearlyFriendsQuizTopLost(@NonNull List<Long> userIds) {
        showProgressDialog();
        // The year comes from the device clock in the default time zone, for example "2024" is
        // sent as a four-digit string; near New Year the device and server may disagree.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        String year = String.valueOf(calendar.get(Calendar.YEAR));

        String ids = new GsonBuilder().create().toJson(userIds);

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(year, ids);
        return mService.getYearlyFriendsQuizTopLost(year, ids);
    }

    public Call<JSONObject> postQuizAnswers(@NonNull String quizId, @NonNull QkMonthlyQuizAnswers answers) {
        showProgressDialog();

        // Only the answer list is serialized; the give-up flag is sent separately as "1" or "0".
        String json = new GsonBuilder().create().toJson(answers.getAnswers());
        String gaveUp = answers.didGiveUp() ? "1" : "0";

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(quizId, json, gaveUp);
        return mService.postQuizAnswers(quizId, json, gaveUp);
    }

    public Call<JSONObject> searchForUser(String searchString) {
        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(searchString);
        return mService.searchForUser(searchString);
    }

    public final Call<JSONObject> updateUserSettings(@NonNull Context context, String newUserName, String newEmail,
                                                     String newFacebookId, String newPassword, String accessToken,
                                                     String tagLine) {
        // An empty or null password becomes null, so it is neither changed on the server side by
        // this value nor included in AUTH_BASE; a non-empty one is salted and transformed like in
        // login.
        if (!TextUtils.isEmpty(newPassword)) {
            newPassword = QkHelper.generatePseudoEncryption(newPassword, getRandomString(context));
        } else {
            newPassword = null;
        }
        showProgressDialog();
        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(newUserName, newEmail, newFacebookId, newPassword,
                accessToken, tagLine);
        return mService.updateUserSettings(newUserName, newEmail, newFacebookId, newPassword, accessToken,
                tagLine);
    }

    public final Call<JSONObject> updateUserSettingsVk(@NonNull Context context, String newUserName, String newEmail,
                                                       String newVkId, String newPassword, String accessToken,
                                                       String tagLine) {
        // Same password handling as updateUserSettings; the only difference is the VK id in place
        // of the Facebook id.
        if (!TextUtils.isEmpty(newPassword)) {
            newPassword = QkHelper.generatePseudoEncryption(newPassword, getRandomString(context));
        } else {
            newPassword = null;
        }
        showProgressDialog();
        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(newUserName, newEmail, newVkId, newPassword, accessToken,
                tagLine);
        return mService.updateUserSettingsVk(newUserName, newEmail, newVkId, newPassword, accessToken,
                tagLine);
    }

    // Makes no request and shows no dialog: enqueue immediately reports a successful {} on the
    // calling thread, while execute, cancel and clone throw UnsupportedOperationException.
    public final Call<JSONObject> getMessages() {
        // Local stand-in call that answers with an empty JSON object.
        //noinspection unchecked
        return new Call<JSONObject>() {
            @Override
            public Response<JSONObject> execute() throws IOException {
                throw new UnsupportedOperationException("Unimplemented: Synchronous execution of this mockup");
            }

            @Override
            public void enqueue(Callback<JSONObject> callback) {
                if (callback != null) {
                    try {
                        callback.onResponse(retrofit.Response.success(new JSONObject("{}")), null);
                    } catch (JSONException ignored) {
                        // Ignored.
                    }
                }
            }

            @Override
            public void cancel() {
                throw new UnsupportedOperationException("Unimplemented: Cancellation of execution of this mockup");
            }

            @Override
            public Call<JSONObject> clone() {
                throw new UnsupportedOperationException("Unimplemented: Cloning of this mockup");
            }
        };
    }

    public final Call<JSONObject> postMessage(long gameId, @NonNull QkMessage message) {
        // The game id and the message text are both part of the auth string; a null message text
        // would be left out of it.
        String id = String.valueOf(gameId);
        String msg = message.getMessage();

        showProgressDialog();

        QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(id, msg);
        return mService.postMessage(id, msg);
    }

    // Throws before anything is returned, so every method that delegates here fails at the call
    // site rather than when the Call is run.
    private Call<JSONObject> unsupportedByServer() {
        throw new UnsupportedOperationException("Operation not supported by this server.");
    }
    
    // Each method below delegates to unsupportedByServer in this class; a subclass that can serve
    // one must override it.
    public Call<JSONObject> getEnterpriseSettings() {
        return unsupportedByServer();
    }

    public Call<JSONObject> startNewBotGame() {
        return unsupportedByServer();
    }

    public Call<JSONObject> getTopListLifelines() {
        return unsupportedByServer();
    }

    public Call<JSONObject> removeFacebookId() {
        return unsupportedByServer();
    }

    public Call<JSONObject> removeVkId() {
        return unsupportedByServer();
    }

    public Call<JSONObject> searchForFacebookUsers(@NonNull String accessToken, @NonNull List<String> fbIds) {
        return unsupportedByServer();
    }

    public Call<JSONObject> searchForVkUsers(@NonNull String accessToken, @NonNull String ids) {
        return unsupportedByServer();
    }

    public Call<JSONObject> canGivePremium(long receiverId) {
        return unsupportedByServer();
    }

    public Call<JSONObject> createUser(@NonNull Context context, @NonNull String name, String email,
                                       String fbId, String password, String accessToken) {
        return unsupportedByServer();
    }

    public Call<JSONObject> createUserByVkId(@NonNull Context context, @NonNull String name, String email,
                                             String vkId, String password, String accessToken) {
        return unsupportedByServer();
    }

    public Call<JSONObject> createUser(@NonNull Context context, @NonNull String name, String email,
                                       @NonNull String password) {
        return unsupportedByServer();
    }

    public Call<JSONObject> addFacebookId(@NonNull Context context, @NonNull String fbId, @NonNull String accessToken) {
        return unsupportedByServer();
    }

    public Call<JSONObject> addVkId(@NonNull Context context, @NonNull String vkId, @NonNull String accessToken) {
        return unsupportedByServer();
    }

    public Call<JSONObject> loginUsingFacebook(@NonNull String fbId, @NonNull String accessToken) {
        return unsupportedByServer();
    }

    public Call<JSONObject> loginUsingVk(@NonNull String vkId, @NonNull String accessToken) {
        return unsupportedByServer();
    }

    public Call<JSONObject> findSuggestedOpponents() {
        return unsupportedByServer();
    }

    public Call<JSONObject> createTvUser() {
        return unsupportedByServer();
    }

    public Call<JSONObject> givePremium(long receiverUserId, @NonNull Purchase purchase) {
        return unsupportedByServer();
    }

    public Call<JSONObject> addCoins(@NonNull Purchase purchase) {
        return unsupportedByServer();
    }

    ///////////////////////////////////////////////////// <Editor> //////////////////////////////////////////////////////

    public final Call<JSONObject> postQuestion(@NonNull String question, @NonNull String answ0, @NonNull String answ1,
                                               @NonNull String answ2, @NonNull String answ3, long categoryId,
                                               @NonNull String userId, @NonNull String userName) {
        // The editor requests shown here do not update AUTH_BASE.
        showProgressDialog();
        // The service receives userName before userId, and the last three arguments are null, "0"
        // and null for a plain text question.
        return mService.postQuestion(question, answ0, answ1, answ2, answ3, String.valueOf(categoryId), userName, userId,
                null, "0", null);
    }

    public final Call<JSONObject> postImageQuestion(@NonNull String question, @NonNull String answ0,
                                                    @NonNull String answ1, @NonNull String answ2,
                                                    @NonNull String answ3, long categoryId,
                                                    @NonNull String userId, @NonNull String userName,
                                                    @NonNull byte[] bytes) {
        showProgressDialog();

        // A map with one multipart part, sized for that single entry.
        Map<String, RequestBody> partWrapper = new HashMap<>(1);

        // The map key is placed into the part's Content-Disposition name by Retrofit, so the
        // embedded quotes close the name and add a filename, giving name="image_data";
        // filename="upload.png".
        String partMediaFormat = String.format(Locale.ENGLISH, "%s\"; filename=\"%s", "image_data", "upload.png");
        // The bytes are sent unchanged and labeled image/png.
        RequestBody partRequestBody = RequestBody.create(MediaType.parse("image/png"), bytes);

        partWrapper.put(partMediaFormat, partRequestBody);

        // Passes "1", the image media type and the part map where the text variant passes null,
        // "0" and null.
        return mService.postQuestion(question, answ0, answ1, answ2, answ3, String.valueOf(categoryId), userName, userId,
                "1", "image/png", partWrapper);
    }

    public final Call<JSONObject> getWritersTopList() {
        showProgressDialog();
        return mService.getWritersTopList();
    }

    public Call<JSONObject> cancelSubmittedQuestion(long id) {
        return unsupportedByServer();
    }

    public Call<JSONObject> getCrowdApprovedQuestions(int page) {
        return unsupportedByServer();
    }

    public Call<JSONObject> getEditorApprovedQuestions(int page) {
        return unsupportedByServer();
    }

    public Call<JSONObject> getUnratedQuestions(int page) {
        return unsupportedByServer();
    }

    public Call<JSONObject> getDeclinedQuestions(int page) {
        return unsupportedByServer();
    }

    public Call<JSONObject> getComplaintTypes() {
        return unsupportedByServer();
    }

    public Call<JSONObject> postCqmVote(long questionId, int stars, float score, int complained,
                                        ArrayList<String> complaintIds, ArrayList<String> complaintTitles) {
        return unsupportedByServer();
    }

    public Call<JSONObject> requestLoginPin(@NonNull String email) {
        return unsupportedByServer();
    }

    public Call<JSONObject> getQuestionsToRate() {
        return unsupportedByServer();
    }

    ///////////////////////////////////////////////////// </Editor> /////////////////////////////////////////////////////

    ///////////////////////////////////////////////////// <Promotional code> ////////////////////////////////////////////

    public Call<JSONObject> postPromotionalCode(@NonNull CharSequence promoCode) {
        // Like the other unsupported calls, this throws unless a subclass overrides it.
        return unsupportedByServer();
    }

    ///////////////////////////////////////////////////// </Promotional code> ///////////////////////////////////////////

    ///////////////////////////////////////////////////// <Helpers> /////////////////////////////////////////////////////

    public static boolean isInitialized(QkApiWrapper instance) {
        // False for a null instance or one whose service was cleared by invalidateService.
        return instance != null && instance.mService != null;
    }

    // Expects a users array in the response; each entry becomes one TopListItem whose value is
    // that user's number under valueKey.
    public final List<TopListItem> handleTopListRequest(@NonNull JSONObject jsonObject, String valueKey) {
        JSONArray users = jsonObject.optJSONArray(KEY_USERS);
        List<TopListItem> topListItems = new ArrayList<>();

        for (int i = 0; i < users.length(); i++) {
            JSONObject jsonUser = users.optJSONObject(i);
            String userId = QkJson.getString(jsonUser, KEY_USER_ID);
            String avatarCode = QkJson.getString(jsonUser, KEY_AVATAR_CODE);
            String name = QkJson.getString(jsonUser, KEY_NAME);
            String tagLine = QkJson.getString(jsonUser, KEY_TAGLINE);

            // An empty or non-numeric id becomes 0; for example "123" gives 123, while "abc" or
            // "-5" give 0, since isDigitsOnly rejects the minus sign.
            User user = new User(TextUtils.isEmpty(userId) || !TextUtils.isDigitsOnly(userId)
                    ? 0L
                    : Long.parseLong(userId), name, avatarCode, tagLine);
            // optLong yields 0 when the key is missing or not numeric, so such a user shows the
            // value "0".
            String value = String.valueOf(jsonUser.optLong(valueKey));
            TopListItem item = new TopListItem(value, user);

            topListItems.add(item);
        }

        // The list is ordered by TopListValueComparator before it is returned, so the server's
        // order is not kept.
        Collections.sort(topListItems, new TopListValueComparator());

        return topListItems;
    }

    ///////////////////////////////////////////////////// </Helpers> ////////////////////////////////////////////////////
}
