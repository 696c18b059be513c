/*
 * Shows a yes/no upsell dialog. The yes button launches the premium purchase intent and then tells
 * the optional listener; the no button only reports the cancel. The dialog is built once in the
 * constructor and shown on demand.
 */
package se.brisatra.quizkampen.dialogs;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.views.PremiumPlayIntent;

public class BuyPremiumDialog {
	private final CustomDialog mDialog;

	public BuyPremiumDialog(
			final Context context,
			final BuyPremiumDialogListener listener,
			final String title,
			final String message
	) {
		mDialog = init(context, title, message, listener);
	}

	private CustomDialog init(
			@NonNull final Context context,
			final @NonNull CharSequence title,
			final @NonNull CharSequence body,
			final @Nullable BuyPremiumDialogListener listener
	) {
		return new CustomDialog.Builder(context)
				.withTitle(title)
				.withText(body)
				.addButton(CustomDialog.Builder.ACTION_NEGATIVE, context.getString(android.R.string.no),
						listener == null ? null : new View.OnClickListener() {
					@Override
					public void onClick(final @NonNull View v) {
						listener.canceledDialog();
					}
				}, true, false)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, context.getString(android.R.string.yes), new View.OnClickListener() {
					@Override
					public void onClick(final @NonNull View v) {
						// The purchase intent starts whether or not a listener was given, and the
						// listener is told only after it has been started.
						final Intent intent = new PremiumPlayIntent(context);
						context.startActivity(intent);
						if (listener != null) listener.openedGooglePlay();
					}
				}, true, false)
				.build();
	}

	public void show() {
		mDialog.show();
	}
}
