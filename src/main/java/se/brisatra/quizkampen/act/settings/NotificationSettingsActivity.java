/*
 * Mirrors three stored notification settings in checkboxes and writes each change back. The master
 * box enables or disables the sound and vibration boxes. Listeners are attached only after the
 * initial setChecked calls, so loading the stored values triggers no writes or sounds.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * The push notification toggles (on/off, sound, vibration) that QkGcmListenerService reads.
 */
public class NotificationSettingsActivity extends QkBackgroundActivity implements CompoundButton.OnCheckedChangeListener {
    private CheckBox mNotificationCheckBox;
    private CheckBox mSoundCheckBox;
    private CheckBox mVibrateCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_settings);

        mNotificationCheckBox = (CheckBox) findViewById(R.id.notificationCheckBox);
        mSoundCheckBox = (CheckBox) findViewById(R.id.notificationSoundCheckBox);
        mVibrateCheckBox = (CheckBox) findViewById(R.id.notificationVibrateCheckBox);

        mNotificationCheckBox.setChecked(QkSettingsHelper.isUsingNotification(this));
        mSoundCheckBox.setChecked(QkSettingsHelper.isUsingNotificationSound(this));
        mVibrateCheckBox.setChecked(QkSettingsHelper.isUsingNotificationVibrate(this));
        // The dependent boxes get their enabled state from the stored master value before any user
        // input.
        updateEnabled();

        mNotificationCheckBox.setOnCheckedChangeListener(this);
        mSoundCheckBox.setOnCheckedChangeListener(this);
        mVibrateCheckBox.setOnCheckedChangeListener(this);
    }

    private void updateEnabled() {
        // Disabled boxes keep their checked state; only whether they can be changed follows the
        // master box.
        mSoundCheckBox.setEnabled(mNotificationCheckBox.isChecked());
        mVibrateCheckBox.setEnabled(mNotificationCheckBox.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SoundHandler.getInstance(this).playSound(this, 2);

        if (buttonView == mNotificationCheckBox) {
            // The master value is written straight from isChecked, and the dependent boxes are
            // re-enabled or disabled to match.
            QkSettingsHelper.setNotification(this, isChecked);
            updateEnabled();
        } else if (buttonView == mSoundCheckBox) {
            // Sound and vibration are toggled rather than set from isChecked, so the stored value
            // follows the box as long as each change of the box arrives here once.
            QkSettingsHelper.toggleNotificationSound(this);
        } else if (buttonView == mVibrateCheckBox) {
            QkSettingsHelper.toggleNotificationVibrate(this);
        }
    }
}
