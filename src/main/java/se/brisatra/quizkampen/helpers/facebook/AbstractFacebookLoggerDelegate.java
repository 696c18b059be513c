/*
 * Declares the Facebook app event calls the app makes, so callers hold only this type; the
 * package-private constructor keeps subclasses inside this package.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.os.Bundle;

import java.util.Currency;

/**
 * Interface for Facebook's app event logging.
 */
public abstract class AbstractFacebookLoggerDelegate {

    AbstractFacebookLoggerDelegate() {
    }

    public abstract void logEvent(String eventName);

    public abstract void logEvent(String eventName, Bundle parameters);

    public abstract void logPurchase(float price, String sku, Currency currency);
}
