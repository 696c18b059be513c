/*
 * Shows the bundle's languages in a ViewPager carousel whose adapter is given this activity as
 * listener. onItemSelcted keeps the choice and shows its name. The carousel opens at the currently
 * selected language, or at the first one if that language is not in the list. The confirm button
 * saves whatever is selected at that moment, answers RESULT_OK and finishes. The extras only
 * change the button label and the visibility of the new-account view.
 */
package se.brisatra.quizkampen.act.login;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Language picker: a carousel of the language bundle's flags. The confirm button stores the language in the
 * middle as the selected one and answers RESULT_OK. Started by QkActivity.startSelectLanguageActivity.
 */
public class SelectLanguageActivity extends QkActivity implements CarouselListner, View.OnClickListener {
    public static final String KEY_BUTTON_TEXT = "KEY_BUTTON_TEXT";
    public static final String KEY_NEW_ACCOUNT = "KEY_NEW_ACCOUNT";

    private static final float SMALL_SCALE = 0.6f;

    private QkLanguage mSelected;
    private TextView mNameText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QkBackgroundActivity.setBackgroundWithPattern(this);

        setContentView(R.layout.activity_select_language);

        // Copied into an ArrayList so indexOf can find the start item; an empty bundle makes
        // langs.get(start) throw.
        ArrayList<QkLanguage> langs = new ArrayList<>(Arrays.asList(QkLanguageHelper.getLanguageBundle(this).getLanguages()));

        mNameText = (TextView) findViewById(R.id.select_language_name);
        findViewById(R.id.select_language_new_account).setVisibility(
                getIntent().getBooleanExtra(KEY_NEW_ACCOUNT, false) ? View.VISIBLE : View.GONE);

        TextView button = (TextView) findViewById(R.id.select_language_button);
        String buttonText = getIntent().getStringExtra(KEY_BUTTON_TEXT);
        if (buttonText != null) {
            button.setText(buttonText);
        }
        button.setOnClickListener(this);

        // Start at the language of the device's locale, if the bundle has it.
        int start = Math.max(0, langs.indexOf(QkSettingsHelper.getSelectedLanguage(this)));
        // indexOf gives -1 for a missing language, which the max above raises to 0. onItemSelcted
        // is called directly, so the name and mSelected are set before the pager reports anything.
        onItemSelcted(langs.get(start));

        ViewPager pager = (ViewPager) findViewById(R.id.select_language_carousel);
        CarouselAdapter adapter = new CarouselAdapter(this, getSupportFragmentManager(), pager.getId(), langs, SMALL_SCALE, screenWidth, this);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(adapter);
        // Called after setAdapter, because the pager has no pages before that.
        pager.setCurrentItem(start);
    }

    @Override
    public void onItemSelcted(QkLanguage lang) {
        mSelected = lang;
        mNameText.setText(lang.getLanguage());
    }

    @Override
    public void onClick(View v) {
        // mSelected holds the start language until another item is selected.
        QkSettingsHelper.setSelectedLanguage(this, mSelected);
        setResult(RESULT_OK);
        finish();
    }
}
