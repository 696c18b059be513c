/*
 * Contract for a question category: display name, cake-piece label resource, color, and drawing
 * its card back into a given ImageView.
 */
package se.brisatra.quizkampen.modelinterfaces;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

public interface Category {

    String getName(@SuppressWarnings("UnusedParameters") @Nullable Context context);

    int getCakePieceLbl();

    int getColor();

    int getColorFromPredefinedDefinition(@NonNull Context c);

    void setQuestionCardBack(@NonNull Context context, @NonNull ImageView imageView);
}
