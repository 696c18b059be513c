/*
 * A callback for user rows: two mode constants and one click method per mode, each given the view
 * and User.
 */
package se.brisatra.quizkampen.adapters;

import android.view.View;

import se.brisatra.quizkampen.models.User;

public interface EditUserModeClick {

	public static final int UNTOGGLED_MODE = 0;
	public static final int TOGGLED_MODE = 1;

	public void onUnToggledButtonClick(View view, User v);
	public void onToggledButtonClick(View view, User v);

}
