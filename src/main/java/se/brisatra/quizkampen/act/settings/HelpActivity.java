/*
 * Shows the help layout; all other behaviour comes from the shared background activity.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;

/**
 * Help and answers to common questions.
 */
public class HelpActivity extends QkBackgroundActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
    }
}
