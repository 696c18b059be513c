/*
 * Holds the display text and coin cost for one lifeline type, and maps type codes to drawable
 * resources. setData fills only the text fields and coins from a JSON object, so the type must be
 * set separately through setType before the instance image getters are used. Each static mapper
 * gives LIFELINE_5050 its first icon and LIFELINE_STATS its second, and sends every other code to
 * the third.
 */
package se.brisatra.quizkampen.models;

import android.support.annotation.DrawableRes;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkJson;

public class QkLifelineViewData {
    public String name, description, button;
    public long coins;
    public int type;
    public String i;

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The three strings come from QkJson.getString. Coins uses optLong, so a missing or
     * non-numeric value becomes 0. The type field is left unchanged.
     */
    public void setData(JSONObject d) {
        name = QkJson.getString(d, "name");
        description = QkJson.getString(d, "description");
        coins = d.optLong("coins");
        button = QkJson.getString(d, "button");
    }

    /**
     * Only LIFELINE_5050 and LIFELINE_STATS have their own icons. LIFELINE_GUARD, LIFELINE_TIME,
     * FREE_LIFELINE_WILDCARD and any unknown code all fall through to icon 3.
     */
    @DrawableRes
    public static int getNormalImage(int type) {
        int result;
        switch (type) {
            case QkLifeline.LIFELINE_5050: {
                result = R.drawable.powerup_icon_1;
                break;
            }
            case QkLifeline.LIFELINE_STATS: {
                result = R.drawable.powerup_icon_2;
                break;
            }
            default: {
                result = R.drawable.powerup_icon_3;
                break;
            }
        }
        return result;
    }
    @DrawableRes
    public int getNormalImage() {
        return getNormalImage(type);
    }

    /**
     * Pressed variant of the icons, with the same fallback to icon 3 for every code other than
     * 5050 and stats.
     */
    @DrawableRes
    public static int getPressedImage(int type) {
        int result;
        switch (type) {
            case QkLifeline.LIFELINE_5050: {
                result = R.drawable.powerup_icon_1_down;
                break;
            }
            case QkLifeline.LIFELINE_STATS: {
                result = R.drawable.powerup_icon_2_down;
                break;
            }
            default: {
                result = R.drawable.powerup_icon_3_down;
                break;
            }
        }
        return result;
    }
    @DrawableRes
    public int getPressedImage() {
        return getPressedImage(type);
    }

    /**
     * Active trimmed variant, mapped the same way. Unlike the normal and pressed icons, it has no
     * instance overload that reads the type field.
     */
    @DrawableRes
    public static int getActiveTrimmedImage(int type) {
        int result;
        switch (type) {
            case QkLifeline.LIFELINE_5050: {
                result = R.drawable.game_powerups_1_active;
                break;
            }
            case QkLifeline.LIFELINE_STATS: {
                result = R.drawable.game_powerups_2_active;
                break;
            }
            default: {
                result = R.drawable.game_powerups_3_active;
                break;
            }
        }
        return result;
    }

    /**
     * Inactive counterpart of getActiveTrimmedImage, with the same three-way mapping.
     */
    @DrawableRes
    public static int getInactiveTrimmedImage(int type) {
        int result;
        switch (type) {
            case QkLifeline.LIFELINE_5050: {
                result = R.drawable.game_powerups_1;
                break;
            }
            case QkLifeline.LIFELINE_STATS: {
                result = R.drawable.game_powerups_2;
                break;
            }
            default: {
                result = R.drawable.game_powerups_3;
                break;
            }
        }
        return result;
    }
}
