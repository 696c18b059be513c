/*
 * Holds one quiz category: id, name, an ARGB color int and drawable ids for its cake-piece label
 * and card back. Instances come from the public constructor, which parses a color string and
 * borrows drawables from the matching PredefinedQkCategory, or from fromPredefined, which resolves
 * the predefined color resource through a Context. An empty name is looked up lazily from the
 * database in getName.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.database.QkDatabaseCompatible;
import se.brisatra.quizkampen.modelinterfaces.Category;

/**
 * The categories
 */
public class QkCategory implements QkDatabaseCompatible, Category {
    /**
     * Resolved ARGB color int, or 0 (transparent) when parsing fails or no Context was given.
     */
    private int mColor;
    private long mCategoryId;
    private int mQuestionCardBack;
    /**
     * Null for instances built by fromPredefined until getName fills it from the database.
     */
    private String mName;
    private int mCakePieceLbl;

    @Override
    public long getId() {
        return mCategoryId;
    }

    @Override
    public String getStringId() {
        return String.valueOf(mCategoryId);
    }

    public String getColorAsString() {
        // Masking with 0xFFFFFF drops alpha, so 0xFF336699 formats as "#336699" and the result is
        // always six hex digits.
        return String.format("#%06X", 0xFFFFFF & mColor);
    }

    /**
     * Linear scan of the predefined table; returns the first entry whose id matches, built with
     * the given Context, or null when no entry has that id.
     */
    public static QkCategory fromPredefinedWithId(@NonNull Context context, long categoryId) {
        QkCategory ret = null;
        for(PredefinedQkCategory x : PredefinedQkCategory.values()){
            if(x.mCategoryId == categoryId){
                ret = fromPredefined(context, x);
                break;
            }
        }
        return ret;
    }

    //region equality

    public boolean valueEquals(@Nullable QkCategory other) {
        // True only when other is non-null and color, cake label, card back and name contents all
        // match; the category id is not compared, and if either name is null the result is false.
        return other != null &&
                mColor == other.mColor &&
                (mName != null || other.mName == null) &&
                other.mName != null &&
                mName.contentEquals(other.mName) &&
                mCakePieceLbl == other.mCakePieceLbl &&
                mQuestionCardBack == other.mQuestionCardBack;
    }

    //endregion

    public QkCategory(long categoryId, @NonNull String name, @NonNull String backgroundColorCode) {
        // Predefined entry with the same id, if any, used only for its drawables; unknown ids fall
        // back to game_cat_name_1 and backsidecard_3_1. It is built without a Context, so its
        // color is never taken.
        QkCategory predefinedFallback = null;

        for(PredefinedQkCategory x : PredefinedQkCategory.values()){
            if(x.mCategoryId == categoryId){
                predefinedFallback = fromPredefined(null, x);
                break;
            }
        }

        this.mCakePieceLbl = predefinedFallback == null ? R.drawable.game_cat_name_1 : predefinedFallback.mCakePieceLbl;
        try {
            // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB", so "#FF0000" gives
            // 0xFFFF0000. An unparseable string throws IllegalArgumentException, and the catch
            // stores 0 (fully transparent).
            this.mColor = Color.parseColor(backgroundColorCode);
        }
        catch(IllegalArgumentException e) {
            this.mColor = Color.parseColor("#00000000");
        }
        this.mQuestionCardBack = predefinedFallback == null ? R.drawable.backsidecard_3_1 : predefinedFallback.mQuestionCardBack;

        this.mCategoryId = categoryId;
        this.mName = name;
    }

    /**
     * Used by fromPredefined; leaves mName null so the name comes from the database on the first
     * getName call with a Context.
     */
    private QkCategory(int categoryId, int cakePieceLbl, int colorInt, int questionCardBack) {
        this.mCakePieceLbl = cakePieceLbl;
        this.mColor = colorInt;
        this.mCategoryId = categoryId;
        this.mQuestionCardBack = questionCardBack;
    }

    @Contract(pure = true, value = "_, null -> null")
    public static QkCategory fromPredefined(@Nullable Context context, PredefinedQkCategory model){
        // With a Context the color resource resolves to its ARGB value; without one the color is
        // 0. A null model yields null.
        return model == null ? null : new QkCategory(model.mCategoryId, model.mCakePieceLbl, context != null ? context.getResources().getColor(model.mColor) : Color.parseColor("#00000000"), model.mQuestionCardBack);
    }

    public long getCategoryId() {
        return mCategoryId;
    }

    @Override
    public void setQuestionCardBack(@NonNull Context context, @NonNull ImageView imageView) {
        imageView.setImageResource(mQuestionCardBack);
    }

    @Override
    public String getName(@Nullable Context context) {
        // Fills an empty name once from DatabaseHandler by category id and caches it; with a null
        // Context an empty name is returned as is.
        if (TextUtils.isEmpty(mName) && context != null) {
            mName = new DatabaseHandler(context).getLegacyCategoryName(mCategoryId);
        }

        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public int getCakePieceLbl() {
        return mCakePieceLbl;
    }

    @Override
    public int getColorFromPredefinedDefinition(@NonNull Context c){
        int color;
        try {
            // mColor is passed to the resource lookup as a color resource id; if no resource has
            // that id, the NotFoundException path returns mColor unchanged.
            color = c.getResources().getColor(mColor);
        }
        catch (Resources.NotFoundException e){
            color = getColor();
        }

        return color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    /**
     * Fixed table of 24 built-in categories with ids 1 to 24; each row gives id, cake-piece label
     * drawable, color resource and card-back drawable. QkCategory reads these private fields
     * directly.
     */
    public enum PredefinedQkCategory {
        TECH(1, R.drawable.game_cat_name_1, R.color.category1, R.drawable.backsidecard_1_1),
        LITTERATUR(2, R.drawable.game_cat_name_2, R.color.category2, R.drawable.backsidecard_2_1),
        FOOD(3, R.drawable.game_cat_name_3, R.color.category3, R.drawable.backsidecard_3_1),
        RELIGON(4, R.drawable.game_cat_name_4, R.color.category4, R.drawable.backsidecard_4_1),
        GEOGRAPHY(5, R.drawable.game_cat_name_5, R.color.category5, R.drawable.backsidecard_5_1),
        HISTORY(6, R.drawable.game_cat_name_6, R.color.category6, R.drawable.backsidecard_6_1),
        SCIENCE(7, R.drawable.game_cat_name_7, R.color.category7, R.drawable.backsidecard_7_1),
        CARTOONS(8, R.drawable.game_cat_name_8, R.color.category8, R.drawable.backsidecard_8_1),
        NATURE(9, R.drawable.game_cat_name_9, R.color.category9, R.drawable.backsidecard_9_1),
        ANATOMY(10, R.drawable.game_cat_name_10, R.color.category10, R.drawable.backsidecard_10_1),
        SPORTS(11, R.drawable.game_cat_name_11, R.color.category11, R.drawable.backsidecard_11_1),
        MUSIC(12, R.drawable.game_cat_name_12, R.color.category12, R.drawable.backsidecard_12_1),
        ECONOMY(13, R.drawable.game_cat_name_13, R.color.category13, R.drawable.backsidecard_13_1),
        VIDEOGAMES(14, R.drawable.game_cat_name_14, R.color.category14, R.drawable.backsidecard_14_1),
        TWENTYFIRSTCENTURY(15, R.drawable.game_cat_name_15, R.color.category15, R.drawable.backsidecard_15_1),
        MOVIES(16, R.drawable.game_cat_name_16, R.color.category16, R.drawable.backsidecard_16_1),
        TV(17, R.drawable.game_cat_name_17, R.color.category17, R.drawable.backsidecard_17_1),
        VEHICLES(18, R.drawable.game_cat_name_18, R.color.category18, R.drawable.backsidecard_18_1),
        ENTERTAINMENT(19, R.drawable.game_cat_name_19, R.color.category19, R.drawable.backsidecard_19_1),
        ART(20, R.drawable.game_cat_name_20, R.color.category20, R.drawable.backsidecard_20_1),
        MIXED(21, R.drawable.game_cat_name_21, R.color.category21, R.drawable.backsidecard_21_1),
        FASHION(22, R.drawable.game_cat_name_22, R.color.category22, R.drawable.backsidecard_22_1),
        LOGOS(23, R.drawable.game_cat_name_23, R.color.category23, R.drawable.backsidecard_23_1),
        CANDY(24, R.drawable.game_cat_name_24, R.color.category24, R.drawable.backsidecard_24_1);

        private int mCakePieceLbl;
        private int mColor;
        private int mCategoryId;
        private int mQuestionCardBack;

        PredefinedQkCategory(@ColorRes int categoryId, int cakePieceLbl, int colorInt, int questionCardBack) {
            this.mCakePieceLbl = cakePieceLbl;
            this.mColor = colorInt;
            this.mCategoryId = categoryId;
            this.mQuestionCardBack = questionCardBack;
        }
    }
}
