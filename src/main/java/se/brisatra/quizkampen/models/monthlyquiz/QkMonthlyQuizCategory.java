/*
 * Adapts a monthly quiz's category, read by Gson from the name and color keys, to the app's
 * Category interface. The owning quiz is transient, so Java serialization drops it, and setQuiz
 * must run before setQuestionCardBack, which reads the quiz id and card image URLs.
 * setQuestionCardBack shows a cached bitmap at once, then loads the density-matched image in the
 * background and caches it under the same key.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Category;

/**
 * Category model for a monthly quiz.
 *
 */
public class QkMonthlyQuizCategory implements Category, Serializable {

    private static final String FILE_PREFIX = "question_card_image";

    public static final long serialVersionUID = 2L;

    @SerializedName("name")
    private String name;
    @SerializedName("color")
    private String color;

    private transient QkMonthlyQuiz quiz;

    public void setQuiz(@NonNull QkMonthlyQuiz quiz) {
        this.quiz = quiz;
    }

    @Override
    public String getName(@Nullable Context context) {
        return name;
    }

    @Override
    public int getColor() {
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, such as an
        // unknown colour name.
        return Color.parseColor(color);
    }

    @Override
    public int getColorFromPredefinedDefinition(Context context) {
        return 0;
    }

    @Override
    public int getCakePieceLbl() {
        return 0;
    }

    @Override
    public void setQuestionCardBack(@NonNull final Context context, @NonNull final ImageView imageView) {
        // The cache key holds only the quiz id, not the density, so every density shares one
        // entry; a hit is shown at once while the fresh load still runs.
        final Bitmap b = FeoGraphicsHelper.getBitmapFromCache("MQ_" + quiz.getId());
        if (b != null) {
            imageView.setImageBitmap(b);
        }

        new AsyncTask<Void, Void, BitmapDrawable>() {

            @Override
            protected BitmapDrawable doInBackground(Void... voids) {
                Bitmap ret;
                // Low, medium and high densities use their own URL and file name; every other
                // value, such as 480 dpi, falls to the xhdpi image.
                switch (context.getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_low_" + QkMonthlyQuizCategory.this.quiz.getId(), quiz.getCardImage().getUrlLdpi());
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_medium_" + quiz.getId(), quiz.getCardImage().getUrlMdpi());
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_high_" + quiz.getId(), quiz.getCardImage().getUrlHdpi());
                        break;
                    default:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_xhigh_" + quiz.getId(), quiz.getCardImage().getUrlXhdpi());
                        break;
                }
                FeoGraphicsHelper.cacheBitmap("MQ_" + quiz.getId(), ret);
                // A null result leaves the image view unchanged in onPostExecute.
                return ret == null ? null : new BitmapDrawable(context.getResources(), ret);
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }.execute();
    }
}
