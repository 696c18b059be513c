/*
 * Builds a vertical card for another user in code: the avatar at the styled avatar size, the name
 * in bold, and the tagline only when it is non-empty. An add-friend button is added only when the
 * current user is found in the local database, differs from the shown user and the shown user is
 * human. A press hands the request to the permissions helper and then notifies the listener set
 * through setOnActionFinishListener, if there is one.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

/*
 * A user's details card (avatar, name, tagline) with an "add friend" button, shown as a dialog body.
 */
public class AddFriendLinearLayout extends LinearLayout
{
	public interface ActionFinishListener
	{
		void addFriendButtonActionFinish();
	}

	private ActionFinishListener actionFinishListener;

	public AddFriendLinearLayout(final Context context, final User friend)
	{
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int size = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.avatar_size);
		// Padding, button margin and button width all derive from the avatar size; e.g. a 120 px
		// avatar gives 30 px padding on each side, a 30 px top margin and a 240 px wide button.
		setPadding(size / 4, size / 4, size / 4, size / 4);

		ImageView avatar = new ImageView(context);
		AvatarFactory.setAvatarForUser(context, avatar, friend, false);
		addView(avatar, new LayoutParams(size, size));

		TextView name = new TextView(context);
		name.setTypeface(FeoGraphicsHelper.getBoldFont(context));
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_large));
		name.setGravity(Gravity.CENTER);
		name.setText(friend.getName());
		FeoGraphicsHelper.addGameCellStyle1(name);
		addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		if (!TextUtils.isEmpty(friend.getTagLine()))
		{
			TextView tagline = new TextView(context);
			tagline.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
			tagline.setGravity(Gravity.CENTER);
			tagline.setText(friend.getTagLine());
			FeoGraphicsHelper.addGameCellStyle2(tagline);
			addView(tagline, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		// The handler and the current user are loaded once, here, and captured by the click
		// listener, so a press acts on the user as read when the card was built.
		final DatabaseHandler db = new DatabaseHandler(context);
		final User me = db.getUser(QkSettingsHelper.getCurrentUserId(context));
		if (me != null && me.getId() != friend.getId() && !friend.isNotHuman())
		{
			int width = size * 2;
			ImageShrinkTitleButton2 add = new ImageShrinkTitleButton2(context, context.getString(R.string.wp_game_plus_friend), null,
					width, R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, true);
			add.addBlueStyle();
			add.setContentDescription(context.getString(R.string.add_friend_desc));
			add.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The cast requires the context to be an Activity; any other Context throws
					// ClassCastException on the press. The listener is notified right after this
					// call returns, whatever the helper did.
					QkPermissionsHelper.checkAddFriendPermissions(db, me, friend, (Activity) context);
					if (actionFinishListener != null)
						actionFinishListener.addFriendButtonActionFinish();
				}
			});
			LayoutParams lp = new LayoutParams(width, add.height);
			lp.topMargin = size / 4;
			addView(add, lp);
		}
	}

	public void setOnActionFinishListener(ActionFinishListener listener)
	{
		actionFinishListener = listener;
	}
}
