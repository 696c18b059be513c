/*
 * Shows a user's avatar in an image view.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;

public class AvatarView extends ImageView {
	public AvatarView(@NonNull Context context, @NonNull User user) {
		super(context);
		// The avatar is filled in once here, scaled to fit and centred.
		AvatarFactory.setAvatarForUser(context, this, user, false);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
