/*
 * Turns game actions into Facebook app events. Each public method fixes the event name, and three
 * of the four also pass a "from" value, taken from an enum name or the sharer string. All of them
 * go through log, which checks the settings and sends the event through the logger handed in.
 */
package se.brisatra.quizkampen.helpers;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.Locale;

import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;

/**
 * Facebook app events of the game. Logged unless the server's settings turn Facebook analytics off
 * (fba_enabled); with no settings yet they are logged.
 */
public class FbEventsHelper {
    private static final String PARAM_FROM = "from";

    public enum StartedGameValues {FACEBOOK_FRIEND, REMATCH, ENTERPRISE_BOT, RANDOM, FRIEND, FIND_OPPONENT}

    public enum AddedFriendValues {SCOREBOARD, FIND_OPPONENT_ASK, FIND_OPPONENT}

    public static void startedGame(AbstractFacebookLoggerDelegate logger, @Nullable QkSettingsHelper settings, StartedGameValues value) {
        log(logger, settings, "EVENT_STARTED_GAME", value.name());
    }

    public static void addedFriend(AbstractFacebookLoggerDelegate logger, @Nullable QkSettingsHelper settings, AddedFriendValues value) {
        log(logger, settings, "EVENT_ADDED_FRIEND", value.name());
    }

    public static void shared(AbstractFacebookLoggerDelegate logger, @Nullable QkSettingsHelper settings, String sharer) {
        log(logger, settings, "EVENT_SHARED", sharer);
    }

    public static void facebookOnLoginPopupClosed(AbstractFacebookLoggerDelegate logger, @Nullable QkSettingsHelper settings) {
        log(logger, settings, "EVENT_FACEBOOK_ON_LOGIN_POPUP_CLOSED", null);
    }

    private static void log(AbstractFacebookLoggerDelegate logger, @Nullable QkSettingsHelper settings, String event, @Nullable String from) {
        if (settings != null && !settings.isFbAnalyticsEnabled()) {
            return;
        }
        Bundle parameters = new Bundle();
        if (from != null) {
            // Lowercased with the English locale so the value doesn't depend on the device
            // language, e.g. FIND_OPPONENT becomes find_opponent; with no value the event goes out
            // with an empty Bundle.
            parameters.putString(PARAM_FROM, from.toLowerCase(Locale.ENGLISH));
        }
        logger.logEvent(event, parameters);
    }
}
