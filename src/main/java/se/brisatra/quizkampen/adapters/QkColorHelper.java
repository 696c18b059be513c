/*
 * Maps a numeric theme index to one of ten themed color resources for five UI roles (background,
 * action bar, and normal or pressed fills for active and inactive cells), then resolves the chosen
 * id to a packed ARGB int through the given Context. Every role method runs the same switch:
 * indices 1 through 9 pick the matching numbered resource, and any other value, including 0,
 * negatives and 10 or more, falls through to the resource numbered 0. The shared resolution step
 * is colorFromResource, so each lookup reads from the context's current Resources. darker is
 * separate from the themes and scales a color that has already been resolved.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.Color;

import se.brisatra.quizkampen.base.R;

public class QkColorHelper {

    /**
     * Turns a color resource id into a packed ARGB int from the context's Resources; an id with no
     * matching color resource makes getColor throw Resources.NotFoundException instead of
     * returning a default.
     */
    public static int colorFromResource(Context context, int id) {
        return context.getResources().getColor(id);
    }

    /**
     * Screen background color for a theme; for example themeIndex 3 yields background3, while 0
     * and 12 both yield background0.
     */
    public static int getBackgroundColor(int themeIndex, Context context) {
        int id;
        switch(themeIndex) {
            case 1:
                id = R.color.background1;
                break;
            case 2:
                id = R.color.background2;
                break;
            case 3:
                id = R.color.background3;
                break;
            case 4:
                id = R.color.background4;
                break;
            case 5:
                id = R.color.background5;
                break;
            case 6:
                id = R.color.background6;
                break;
            case 7:
               id = R.color.background7;
               break;
            case 8:
               id = R.color.background8;
               break;
            case 9:
               id = R.color.background9;
               break;
            // Any index outside 1 to 9 lands here, so an unset or out-of-range theme still
            // resolves to a real color.
            default:
                id = R.color.background0;
        }
        return colorFromResource(context, id);
    }

    /**
     * Action bar color for a theme, chosen with the same 1 to 9 mapping and fallback to index 0 as
     * the background lookup.
     */
    public static int getActionbarColor(int themeIndex, Context context) {
        int id;
        switch(themeIndex) {
            case 1:
                id = R.color.actionbar1;
                break;
            case 2:
                id = R.color.actionbar2;
                break;
            case 3:
                id = R.color.actionbar3;
                break;
            case 4:
                id = R.color.actionbar4;
                break;
            case 5:
                id = R.color.actionbar5;
                break;
            case 6:
                id = R.color.actionbar6;
                break;
            case 7:
               id = R.color.actionbar7;
               break;
            case 8:
               id = R.color.actionbar8;
               break;
            case 9:
               id = R.color.actionbar9;
               break;
            default:
                id = R.color.actionbar0;
        }
        return colorFromResource(context, id);
    }


    /**
     * Unpressed fill for cells in the active state; out-of-range indices use activeCellNormal0.
     */
    public static int getActiveCellNormalColor(int themeIndex, Context context) {
        int id;
        switch(themeIndex) {
            case 1:
                id = R.color.activeCellNormal1;
                break;
            case 2:
                id = R.color.activeCellNormal2;
                break;
            case 3:
                id = R.color.activeCellNormal3;
                break;
            case 4:
                id = R.color.activeCellNormal4;
                break;
               case 5:
                   id = R.color.activeCellNormal5;
                   break;
               case 6:
                   id = R.color.activeCellNormal6;
                   break;
               case 7:
                  id = R.color.activeCellNormal7;
                  break;
               case 8:
                  id = R.color.activeCellNormal8;
                  break;
               case 9:
                  id = R.color.activeCellNormal9;
                  break;
               default:
                id = R.color.activeCellNormal0;
        }
        return colorFromResource(context, id);
    }
    /**
     * Pressed fill for active cells, chosen by the same theme index as getActiveCellNormalColor so
     * the two states stay paired.
     */
    public static int getActiveCellPressedColor(int themeIndex, Context context) {
        int id;
        switch(themeIndex) {
            case 1:
                id = R.color.activeCellPressed1;
                break;
            case 2:
                id = R.color.activeCellPressed2;
                   break;
               case 3:
                id = R.color.activeCellPressed3;
                   break;
               case 4:
                id = R.color.activeCellPressed4;
                break;
               case 5:
                   id = R.color.activeCellPressed5;
                   break;
               case 6:
                   id = R.color.activeCellPressed6;
                   break;
               case 7:
                  id = R.color.activeCellPressed7;
                  break;
               case 8:
                  id = R.color.activeCellPressed8;
                  break;
               case 9:
                  id = R.color.activeCellPressed9;
                  break;
               default:
                id = R.color.activeCellPressed0;
        }
        return colorFromResource(context, id);
    }

    /**
     * Unpressed fill for inactive cells; the resources use the inActive spelling, so adding a
     * theme means adding both a case here and a resource named inActiveCellNormalN.
     */
    public static int getInactiveCellNormalColor(int themeIndex, Context context) {
        int id;
        switch(themeIndex) {
            case 1:
                id = R.color.inActiveCellNormal1;
                break;
            case 2:
                id = R.color.inActiveCellNormal2;
                   break;
               case 3:
                id = R.color.inActiveCellNormal3;
                   break;
               case 4:
                id = R.color.inActiveCellNormal4;
                break;
               case 5:
                   id = R.color.inActiveCellNormal5;
                   break;
               case 6:
                   id = R.color.inActiveCellNormal6;
                   break;
               case 7:
                  id = R.color.inActiveCellNormal7;
                  break;
               case 8:
                  id = R.color.inActiveCellNormal8;
                  break;
               case 9:
                  id = R.color.inActiveCellNormal9;
                  break;
               default:
                id = R.color.inActiveCellNormal0;
        }
        return colorFromResource(context, id);
    }
    /**
     * Pressed fill for inactive cells, with the same 1 to 9 mapping and fallback.
     */
    public static int getInactiveCellPressedColor(int themeIndex, Context context) {
        int id;
        switch(themeIndex) {
            case 1:
                id = R.color.inActiveCellPressed1;
                break;
            case 2:
                id = R.color.inActiveCellPressed2;
                   break;
               case 3:
                id = R.color.inActiveCellPressed3;
                   break;
               case 4:
                id = R.color.inActiveCellPressed4;
                break;
               case 5:
                   id = R.color.inActiveCellPressed5;
                   break;
               case 6:
                   id = R.color.inActiveCellPressed6;
                   break;
               case 7:
                  id = R.color.inActiveCellPressed7;
                  break;
               case 8:
                  id = R.color.inActiveCellPressed8;
                  break;
               case 9:
                  id = R.color.inActiveCellPressed9;
                  break;
               default:
                id = R.color.inActiveCellPressed0;
        }
        return colorFromResource(context, id);
    }

    /**
     * This helper returns a darker version of the given color. You can
     * adjust how much darker the color should be by changing the scale
     * factor.
     *
     * @param color  Color to adjust
     * @param factor The scale factor (0.0 - 1.0) for adjusting the color.
     * @return darker version of the color.
     */
    public static int darker(int color, float factor) {
        // Alpha is read separately and passed back unchanged, so only the RGB channels are scaled
        // and transparency is kept.
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Each channel is multiplied by factor and truncated toward zero by the int cast; for
        // example red 201 with factor 0.5 gives 100.5, stored as 100. The max with 0 keeps any
        // result below zero at 0.
        return Color.argb(a,
                Math.max((int) (r * factor), 0),
                Math.max((int) (g * factor), 0),
                Math.max((int) (b * factor), 0));
    }
}
