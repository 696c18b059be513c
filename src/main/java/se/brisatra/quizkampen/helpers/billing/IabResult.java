// Stand-in for the app store's billing service (Google Play In-app Billing, the host), which is not rebuilt here.
// It answers unpaid: setup finds no store and a purchase does not go through; only a test's own call to
// IabHelper.setStoreForTest makes it answer paid.
package se.brisatra.quizkampen.helpers.billing;

/**
 * The outcome of a billing operation: the store's response code and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /** The store never shows its purchase screen, so the user never cancels one. */
    public boolean isUserCanceled() {
        return false;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
