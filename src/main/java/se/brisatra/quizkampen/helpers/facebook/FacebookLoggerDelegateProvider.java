/*
 * Wraps Facebook's AppEventsLogger in the app's AbstractFacebookLoggerDelegate, so callers depend
 * only on that abstract type. Each newLogger call builds a fresh AppEventsLogger for the given
 * context.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Hands out loggers of Facebook app events (AppEventsLogger).
 */
public class FacebookLoggerDelegateProvider {

    public static AbstractFacebookLoggerDelegate newLogger(Context context) {
        return new FacebookLoggerDelegate(AppEventsLogger.newLogger(context));
    }

    private static final class FacebookLoggerDelegate extends AbstractFacebookLoggerDelegate {
        private final AppEventsLogger mLogger;

        FacebookLoggerDelegate(AppEventsLogger logger) {
            mLogger = logger;
        }

        @Override
        public void logEvent(String eventName) {
            mLogger.logEvent(eventName);
        }

        @Override
        public void logEvent(String eventName, Bundle parameters) {
            mLogger.logEvent(eventName, parameters);
        }

        @Override
        public void logPurchase(float price, String sku, Currency currency) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, sku);
            // Going through Float.toString keeps the shown decimal, so 0.99f becomes 0.99, where
            // new BigDecimal(0.99f) would carry the float's full binary expansion; the SKU is sent
            // as the content id parameter.
            mLogger.logPurchase(new BigDecimal(Float.toString(price)), currency, parameters);
        }
    }
}
