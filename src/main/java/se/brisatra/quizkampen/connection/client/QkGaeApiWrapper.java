/*
 * Wraps the game server's Retrofit service so that each request method shows a progress dialog and
 * returns an unexecuted Call from mService. Most methods first turn their arguments into strings
 * and pass those same strings, in the same order, both to generateBaseAuthString and to the
 * service method. The result goes into the static QkAbstractApiClient.AUTH_BASE. That field is
 * shared by every request, so it always holds the value from the most recently built call.
 * getInstance keeps one lazily built wrapper and, on every call, also updates the Activity used
 * for dialogs.
 */
package se.brisatra.quizkampen.connection.client;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Call;

import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.billing.Purchase;

final class QkGaeApiWrapper extends QkApiWrapper {

	/**
	 * Volatile so the unlocked read in getInstance sees a fully constructed wrapper, which
	 * double-checked locking needs.
	 */
	private static volatile QkGaeApiWrapper instance;
	private static final Object LOCK = new Object();

	/**
	 * Private so instances are created only through getInstance; the service comes from the
	 * QkGaeApiClient singleton for the same context.
	 */
	private QkGaeApiWrapper (@NonNull Context context) {
		super(QkGaeApiClient.getInstance(context).getService(context));
	}

	/**
	 *
	 * @param preferActivity Activity one would prefer to have as the context, to be used for
	 *                       dialogs etc. if possible.
	 * @return The instance of QkApiWrapper, or null if it is not initialized and no context was given
	 */
	public static QkGaeApiWrapper getInstance(Context preferActivity) {
		// Fast path: once an initialized instance exists, the lock is never taken.
		QkGaeApiWrapper ret = instance;
		if (!QkApiWrapper.isInitialized(ret)) {
			synchronized (LOCK) {
				// Re-read under the lock, because another thread may have created the instance
				// between the first check and entering the block.
				ret = instance;
				// With a null context nothing is built, so an uninitialized wrapper yields null
				// (or the uninitialized instance) to the caller.
				if (!QkApiWrapper.isInitialized(ret) && preferActivity != null) {
					instance = new QkGaeApiWrapper(preferActivity);
					ret = instance;
				}
			}
		}

		// Runs even when the instance already existed, so the most recent Activity passed in
		// becomes the dialog host; a plain non-Activity Context leaves the previous one in place.
		if (instance != null && preferActivity != null && preferActivity instanceof Activity) {
			instance.setActivityForDialog((Activity) preferActivity);
		}

		return ret;
	}

	@Override
	public Call<JSONObject> getTopListLifelines() {
		// Sends no arguments and does not touch AUTH_BASE, which keeps whatever the previous
		// request set.
		showProgressDialog();

		return mService.getTopListLifelines();
	}

	@Override
	public Call<JSONObject> removeFacebookId() {
		showProgressDialog();

		return mService.removeFacebookId();
	}
	@Override
	public Call<JSONObject> removeVkId() {
		showProgressDialog();
		return mService.removeVkId();
	}


	@Override
	public Call<JSONObject> createUser(@NonNull Context context, @NonNull String userName,
	                                  String email, String facebookId, String password, String accessToken) {
		// The password is transformed with a string from getRandomString before use. The
		// transformed value is both hashed into AUTH_BASE and sent, so the two always match.
		String securedPassword = QkHelper.generatePseudoEncryption(password, getRandomString(context));
		showProgressDialog();

		// Argument order here mirrors the service call below; when changing either call, keep both
		// lists in the same order.
		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(userName, email, facebookId, securedPassword, accessToken);

		return mService.createUser(userName, email, facebookId, securedPassword, accessToken);

	}

	@Override
	public Call<JSONObject> createUserByVkId(@NonNull Context context, @NonNull String userName,
											String email, String vkId, String password, String accessToken) {
		String securedPassword = QkHelper.generatePseudoEncryption(password, getRandomString(context));
		showProgressDialog();

		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(userName, email, vkId, securedPassword, accessToken);

		return mService.createUserByVkId(userName, email, vkId, securedPassword, accessToken);

	}


	@Override
	public Call<JSONObject> createUser(@NonNull Context context, @NonNull String userName,
	                                  String email, @NonNull String password) {
		// Delegates to the six-argument overload with no Facebook id and no access token.
		return createUser(context, userName, email, null, password, null);
	}

	@Override
	public Call<JSONObject> createTvUser() {
		showProgressDialog();

		return mService.createTvUser();
	}

	@Override
	public Call<JSONObject> addCoins(@NonNull Purchase purchase) {
		// The purchase's raw original JSON and signature are forwarded unchanged.
		String data = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		showProgressDialog();

		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(data, signature);

		return mService.addCoins(data, signature);
	}

	@Override
	public Call<JSONObject> cancelSubmittedQuestion(long questionId) {
		// Converted once so the identical string is hashed and sent, e.g. 42 becomes "42".
		String id = String.valueOf(questionId);
		showProgressDialog();

		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(id);

		return mService.cancelSubmittedQuestion(id);
	}

	@Override
	public Call<JSONObject> getCrowdApprovedQuestions(int page) {
		String pageString = String.valueOf(page);

		showProgressDialog();
		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(pageString);

		return mService.getCrowdApprovedQuestions(pageString);
	}

	@Override
	public Call<JSONObject> getEditorApprovedQuestions(int page) {
		String pageString = String.valueOf(page);

		showProgressDialog();
		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(pageString);

		return mService.getEditorApprovedQuestions(pageString);
	}

	@Override
	public Call<JSONObject> getComplaintTypes() {
		showProgressDialog();

		return mService.getComplaintTypes();
	}

	@Override
	public Call<JSONObject> addFacebookId(@NonNull Context context, @NonNull String facebookId, @NonNull String accessToken) {

		// Goes through the settings-update path with every field null except the Facebook id and
		// access token.
		return updateUserSettings(context, null, null,
				facebookId, null, accessToken, null);
	}

	@Override
	public Call<JSONObject> addVkId(@NonNull Context context, @NonNull String vkId, @NonNull String accessToken) {

		return updateUserSettingsVk(context, null, null,
				vkId, null, accessToken, null);
	}


	@Override
	public Call<JSONObject> searchForFacebookUsers(@NonNull String facebookAccessToken, @NonNull List<String> facebookIds) {
		// The ids are serialized as a JSON array string, e.g. ["12","34"]; an empty list yields
		// "[]".
		JSONArray jsonFbIds = new JSONArray();

		for (String fId : facebookIds) {
			jsonFbIds.put(fId);
		}

		String paramsString = jsonFbIds.toString();
		showProgressDialog();

		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(paramsString, facebookAccessToken);

		return mService.searchForFacebookUsers(paramsString, facebookAccessToken);
	}

	@Override
	public Call<JSONObject> searchForVkUsers(@NonNull String vkAccessToken, @NonNull String vkId) {
		showProgressDialog();
		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(vkId, vkAccessToken);
		return mService.searchForVkUsers(vkId, vkAccessToken);
	}

	@Override
	public Call<JSONObject> canGivePremium(long userId) {
		String userIdString = String.valueOf(userId);
		showProgressDialog();

		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(userIdString);

		return mService.canGivePremium(userIdString);

	}

	@Override
	public Call<JSONObject> loginUsingFacebook(@NonNull String facebookId, @NonNull String accessToken) {
		showProgressDialog();

		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(facebookId, accessToken);

		return mService.loginUsingFacebook(facebookId, accessToken);
	}

	@Override
	public Call<JSONObject> loginUsingVk(@NonNull String vkId, @NonNull String accessToken) {
		showProgressDialog();

		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(vkId, accessToken);

		return mService.loginUsingVk(vkId, accessToken);
	}


	@Override
	public Call<JSONObject> givePremium(long userId, @NonNull Purchase purchase) {
		String userIdString = String.valueOf(userId);

		String receipt = purchase.getToken();
		String data = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		showProgressDialog();

		// Four-part auth string, in the same order as the service arguments: user id, token, JSON
		// and signature.
		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(userIdString, receipt, data, signature);

		return mService.givePremium(userIdString, receipt, data, signature);
	}

	@Override
	public Call<JSONObject> getUnratedQuestions(int page) {
		String pageString = String.valueOf(page);
		showProgressDialog();
		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(pageString);

		return mService.getUnratedQuestions(pageString);
	}

	@Override
	public Call<JSONObject> getDeclinedQuestions(int page) {
		String pageString = String.valueOf(page);
		showProgressDialog();
		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(pageString);

		return mService.getDeclinedQuestions(pageString);
	}

	@Override
	public Call<JSONObject> postCqmVote(long id, int stars, float time, int answer,
	                                   ArrayList<String> complaints, ArrayList<String> noComplaints) {
		showProgressDialog();

		String idS = String.valueOf(id);

		String starsS = String.valueOf(stars);
		// String.valueOf on a float gives the shortest decimal form, e.g. 2.5f becomes "2.5".
		String timeS = String.valueOf(time);
		String answerS = String.valueOf(answer);

		JSONArray jsonComplaints = new JSONArray();
		// A null complaints or noComplaints list throws NullPointerException here, because neither
		// parameter is null-checked.
		for (String complaint : complaints) {
			jsonComplaints.put(complaint);
		}
		String complaintsS = jsonComplaints.toString();

		JSONArray jsonNoComplaints = new JSONArray();
		for (String noComplaint : noComplaints) {
			jsonNoComplaints.put(noComplaint);
		}
		String noComplaintsS = jsonNoComplaints.toString();

		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(idS, starsS, timeS, answerS,
				complaintsS, noComplaintsS);

		return mService.postCqmVote(idS, starsS, timeS, answerS, complaintsS, noComplaintsS);
	}

	@Override
	public Call<JSONObject> getQuestionsToRate() {
		showProgressDialog();

		return mService.getQuestionsToRate();
	}

	@Override
	public Call<JSONObject> postPromotionalCode(@NonNull CharSequence code) {
		// Converted once so the hashed value and the sent value are the same String.
		String codeString = code.toString();
		showProgressDialog();

		QkAbstractApiClient.AUTH_BASE = generateBaseAuthString(codeString);

		return mService.postPromotionalCode(codeString);
	}

}
