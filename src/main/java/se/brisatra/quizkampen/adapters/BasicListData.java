/*
 * Describes one list row: an icon as a resource id or Drawable, one or two lines of text, an
 * Action run on tap and an optional attached item. The constructor used sets the Type: SINGLE for
 * one line and DOUBLE when a subText is given. Int text arguments are string resource ids,
 * resolved through the Context once at construction.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class BasicListData {

    /**
     * Resource id; it stays 0 when a Drawable constructor is used.
     */
    public int image;
    public Drawable drawableImage;
    public String text;
    public String subText;
    /**
     * Only the String constructor sets this; a non-null item makes the adapter consider showing
     * the monthly-quiz badge.
     */
    public Object item;
    public Action action;
    public Type type;

    public BasicListData(Drawable drawableImage, int text, Action action, Context context) {
        this.drawableImage = drawableImage;
        this.text = context.getString(text);
        this.action = action;
        type = Type.SINGLE;
    }

    public BasicListData(Drawable drawableImage, int text, int subText, Action action, Context context) {
        this.drawableImage = drawableImage;
        this.text = context.getString(text);
        this.subText = context.getString(subText);
        this.action = action;
        type = Type.DOUBLE;
    }

    public BasicListData(int image, int text, Action action, Context context) {
        this.image = image;
        this.text = context.getString(text);
        this.action = action;
        type = Type.SINGLE;
    }

    public BasicListData(int image, int text, int subText, Action action, Context context) {
        this.image = image;
        this.text = context.getString(text);
        this.subText = context.getString(subText);
        this.action = action;
        type = Type.DOUBLE;
    }

    /**
     * Takes text that is already resolved, with no Context needed, and is always DOUBLE even if
     * subText is null.
     */
    public BasicListData(int image, String text, String subText, Action action, Object item) {
        this.image = image;
        this.text = text;
        this.subText = subText;
        this.action = action;
        type = Type.DOUBLE;
        this.item = item;
    }

    /**
     * Called from the row's click listener.
     */
    public interface Action {
        void go();
    }

    public enum Type {
        SINGLE, DOUBLE;
    }
}
