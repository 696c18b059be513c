/*
 * Builds one tappable colour strip per background theme and dims all but the chosen one. A tap
 * saves the index in settings and moves the highlight. It also recolours this screen's background
 * and action bar at once, so the choice is visible before leaving.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * Lets the user choose one of the background colour themes. SettingsActivity notices the change in onResume.
 */
public class ColorPaletteActivity extends QkBackgroundActivity implements View.OnClickListener {
    /**
     * Themes are indexed 0 to 9, and each strip stores its index as its view tag.
     */
    private static final int NUMBER_OF_BACKGROUNDS = 10;

    private LinearLayout mColorList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_palette);

        mColorList = (LinearLayout) findViewById(R.id.colorList);
        // 56 dp in pixels, e.g. 112 px at density 2, where the bottom margin below each strip is
        // an eighth of that, 14 px.
        int height = (int) (getResources().getDisplayMetrics().density * 56);
        for (int i = 0; i < NUMBER_OF_BACKGROUNDS; i++) {
            View colorView = new View(this);
            colorView.setBackgroundColor(QkColorHelper.getBackgroundColor(i, this));
            colorView.setTag(i);
            colorView.setOnClickListener(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            lp.setMargins(0, 0, 0, height / 8);
            mColorList.addView(colorView, lp);
        }
        // markSelected matches child position to theme index, which holds while the strips are the
        // list's only children, in the order added.
        markSelected(QkSettingsHelper.getBackgroundInt(this));
    }

    private void markSelected(int index) {
        for (int i = 0; i < mColorList.getChildCount(); i++) {
            // The selected strip is fully opaque and the others are drawn at 60 percent alpha.
            mColorList.getChildAt(i).setAlpha(i == index ? 1f : 0.6f);
        }
    }

    @Override
    public void onClick(View v) {
        SoundHandler.getInstance(this).playSound(this, 2);

        // The tag was set from an int in onCreate, so it is boxed as an Integer and the cast
        // matches.
        int index = (Integer) v.getTag();
        QkSettingsHelper.saveNewBg(this, index);
        markSelected(index);
        setBackgroundWithoutPattern(index);
        setActionbarBG(QkColorHelper.getActionbarColor(index, this));
    }
}
