/*
 * Turns a list of UserListData rows into list cells through QkListAdapter's hooks, with one view
 * type per UserListType. Each cell view caches a ViewHolder in its tag: the holder's constructor
 * styles the cell once for its row type and, if an edit-click listener is set at that moment, adds
 * edit buttons to the cell's edit frame; render then fills avatar and text and shows whichever
 * edit button matches the current edit mode. A tap on a cell reports its row data to
 * OnUserListClickListener, while a tap on an edit button climbs to the cell for its position and
 * goes to EditUserModeClick according to the button's mode tag. Set the edit listener before cells
 * are first built, because reused holders never add buttons again.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.util.List;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.game.GameStatusHeaderView;
import se.brisatra.quizkampen.adapters.UserListData.UserListType;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.GiftPremiumButton;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

public class UserListAdapter extends QkListAdapter<UserListData>
{
	/**
	 * Every lookup by position indexes into this reference, so item count, view type, id and click
	 * handling all read the same list.
	 */
	private List<UserListData> data;
	private OnUserListClickListener onUserListClickListener;
	/**
	 * Compared only against EditUserModeClick.UNTOGGLED_MODE in renderEditMode; any other value
	 * shows the toggled buttons.
	 */
	private int editMode;
	private EditUserModeClick editUserModeClickListener;

	public UserListAdapter(Context context, List<UserListData> data, OnUserListClickListener onUserListClickListener)
	{
		super(context, 0, data);
		this.data = data;
		this.onUserListClickListener = onUserListClickListener;
	}

	/**
	 * Shared by every cell root; the position comes from the tag that render refreshes on each
	 * bind, so a recycled cell reports the row it currently shows.
	 */
	private OnClickListener onClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(onUserListClickListener != null)
			{
				int position = (Integer)v.getTag(R.id.TAG_POSITION);
				onUserListClickListener.onUserListClick(data.get(position));
			}
		}
	};

	private OnClickListener onEditClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Assumes the button's grandparent is the cell root carrying TAG_POSITION, i.e. button
			// inside the edit frame inside the root.
			if(editUserModeClickListener != null)
			{
				// "Go up" to cell to get position
				int position = (Integer)((View)v.getParent().getParent()).getTag(R.id.TAG_POSITION);

				// The mode tag is set by initEditModeButton or initGiftPremiumButton; TOGGLED_MODE
				// goes to onToggledButtonClick and any other value to onUnToggledButtonClick.
				int mode = (Integer)v.getTag(R.id.TAG_MODE);
				if(mode == EditUserModeClick.TOGGLED_MODE)
					editUserModeClickListener.onToggledButtonClick(v, data.get(position).user);
				else
					editUserModeClickListener.onUnToggledButtonClick(v, data.get(position).user);
			}
		}
	};

	/**
	 * Only stores the listener and does not refresh; it is read in renderQkListView when a new
	 * ViewHolder is created, so cells that already have a holder keep the buttons they were built
	 * with.
	 */
	public void setEditMode(EditUserModeClick editUserModeClickListener)
	{
		this.editUserModeClickListener = editUserModeClickListener;
	}

	/**
	 * Refreshing the data set makes every visible cell run render again, which swaps edit-button
	 * visibility in renderEditMode.
	 */
	public void setEditMode(int editMode)
	{
		this.editMode = editMode;
		notifyDataSetChanged();
	}

	@Override
	public View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent)
	{
		// attachToRoot is false so the parent only supplies layout params; the list attaches the
		// view itself.
		return layoutInflater.inflate(R.layout.qk_list_user_item, parent, false);
	}

	@Override
	public void renderQkListView(int position, View convertView, ViewGroup parent)
	{
		UserListData item = data.get(position);
		// The type and listeners are used only when the view has no holder yet; a reused view
		// keeps the setup it was built with, which matches because view types keep each type's
		// cells apart.
		ViewHolder.from(convertView, item.type, onClickListener, editUserModeClickListener != null ? onEditClickListener : null).render(item, position, editMode);
	}

	@Override
	public int getQkItemViewType(int position)
	{
		// Ordinal gives view types 0 to 6, matching getQkViewTypeCount's seven enum values;
		// reordering the enum changes these numbers.
		return data.get(position).type.ordinal();
	}

	@Override
	public int getQkViewTypeCount()
	{
		return UserListData.UserListType.values().length;
	}

	@Override
	public int getQkCount()
	{
		return data.size();
	}

	@Override
	public long getQkItemId(int position)
	{
		UserListData cell = data.get(position);

		// The two button rows get fixed ids near Long.MAX_VALUE, so they stay distinct from each
		// other; every other type needs a non-null user, whose id is used.
		return cell.type == UserListType.SHARE_BUTTON ? 0x7ffffffffffffffdL : (cell.type == UserListType.BLOCK_BUTTON ? 0x7ffffffffffffffcL : cell.user.getId());
	}

	/**
	 * Holds a cell's subviews; built once per cell view by from, with type-specific styling and
	 * edit buttons added at construction and per-row content filled by render.
	 */
	public static class ViewHolder
	{
		public View root;
		public TextView centerText;
		public TextView bottomText;
		public ImageView avatarImage;
		public FrameLayout edit;
		private ImageView backgroundImg;

		/**
		 * Both texts and the edit frame start hidden so each init method only shows what its type
		 * uses.
		 */
		public ViewHolder(View v, UserListData.UserListType type, OnClickListener onClickListener, OnClickListener onEditClickListener)
		{
			root = v;
			backgroundImg = (ImageView)root.findViewById(R.id.bg_img);
			centerText = (TextView)v.findViewById(R.id.centerText);
			bottomText = (TextView)v.findViewById(R.id.bottomText);
			avatarImage = (ImageView)v.findViewById(R.id.avatarImage);
			edit = (FrameLayout)v.findViewById(R.id.edit);

			centerText.setVisibility(View.GONE);
			bottomText.setVisibility(View.GONE);

			if(edit != null)
				edit.setVisibility(View.GONE);

			// Only FRIEND, BLOCKED and SEARCH get edit buttons, and each of their edit init
			// methods returns early when no edit listener was passed.
			switch(type)
			{
				case FRIEND:
					initFriend();
					initFriendEditMode(onEditClickListener);
					break;

				case FB_FRIEND:
					initFbFriend();
					break;

				case FB_FRIEND_ON_POPUP:
					initFbFriendOnPopup();
					break;

				case BLOCKED:
					initBlocked();
					initBlockEditMode(onEditClickListener);
					break;

				case SEARCH:
					initSearch();
					initSearchEditMode(onEditClickListener);
					break;

				case SHARE_BUTTON:
					initShareButton();
					break;

				case BLOCK_BUTTON:
					initBlockButton();
					break;
			}

			// Set for every type, including the share and block buttons, so all taps reach the
			// adapter's row listener.
			root.setOnClickListener(onClickListener);
		}

		public static ViewHolder from(View view, UserListData.UserListType type, OnClickListener onClickListener, OnClickListener onEditClickListener)
		{
			// A view already carrying a holder under TAG_VIEWHOLDER is reused as is; otherwise a
			// new holder is built and stored on the view.
			Object object = view.getTag(R.id.TAG_VIEWHOLDER);

			if(object instanceof ViewHolder)
				return (ViewHolder)object;
			else
			{
				ViewHolder viewHolder = new ViewHolder(view, type, onClickListener, onEditClickListener);
				view.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
				return viewHolder;
			}
		}

		public View render(UserListData item, int position, int editMode)
		{
			// Read by both click listeners to map a tap back to its row.
			root.setTag(R.id.TAG_POSITION, position);
			switch(item.type)
			{
				case FRIEND:
					renderFriend(item);
					renderEditMode(item, editMode);
					break;

				case FB_FRIEND:
					renderFbFriend(item);
					break;

				case FB_FRIEND_ON_POPUP:
					renderFbFriendOnPopup(item);
					break;

				case BLOCKED:
					renderBlocked(item);
					renderEditMode(item, editMode);
					break;

				case SEARCH:
					renderSearch(item);
					renderEditMode(item, editMode);
					break;

				// Button rows have icon and text fixed in their init methods, so nothing changes
				// per row.
				case SHARE_BUTTON:
					break;

				case BLOCK_BUTTON:
					break;
			}

			return root;
		}

		public void initFriend()
		{
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			centerText.setVisibility(View.VISIBLE);
		}

		public void initFbFriend()
		{
			centerText.setVisibility(View.VISIBLE);
			bottomText.setVisibility(View.VISIBLE);
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			FeoGraphicsHelper.addGameCellStyle2(bottomText);
		}

		public void initFbFriendOnPopup()
		{
			// The same context is captured for the aspect-ratio lookup in the deferred layout
			// callback.
			final Context context = root.getContext();
			centerText.setVisibility(View.VISIBLE);
			bottomText.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams backgroundImgLayoutParamsOut = backgroundImg.getLayoutParams();
			// A zero width means the background has not been sized yet, so sizing waits for the
			// first layout pass when root's width is known.
			if(backgroundImgLayoutParamsOut.width == 0)
			{
				root.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// The observer is fetched again and checked isAlive before removal so the
						// listener fires once; the pre-Jelly Bean branch uses the older removal
						// method name.
						ViewTreeObserver liveObserver = root.getViewTreeObserver();
						if(liveObserver.isAlive())
						{
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
								liveObserver.removeGlobalOnLayoutListener(this);
							else
								liveObserver.removeOnGlobalLayoutListener(this);
						}

						ViewGroup.LayoutParams backgroundImgLayoutParamsIn = backgroundImg.getLayoutParams();
						backgroundImgLayoutParamsIn.width = root.getWidth();
						// Height is root width divided by the drawable's aspect ratio, times 1.25,
						// truncated to int: a width of 800 with ratio 2 gives 800 / 2 * 1.25 =
						// 500.
						backgroundImgLayoutParamsIn.height = (int)(backgroundImgLayoutParamsIn.width / FeoGraphicsHelper.getAspectRatio(context, R.drawable.popup_challenge_fb_up) * 1.25);

						backgroundImg.setLayoutParams(backgroundImgLayoutParamsIn);

						// Root takes the background's size so the cell is exactly as tall as the
						// scaled image.
						ViewGroup.LayoutParams rootLayoutParams = root.getLayoutParams();
						rootLayoutParams.width = backgroundImgLayoutParamsIn.width;
						rootLayoutParams.height = backgroundImgLayoutParamsIn.height;
						root.setLayoutParams(rootLayoutParams);
					}
				});
			}

			FeoGraphicsHelper.addFacebookOnLoginPopupUsernameStyle(centerText);
			FeoGraphicsHelper.addFacebookOnLoginPopupRealNameStyle(bottomText);
		}

		public void initBlocked()
		{
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			centerText.setVisibility(View.VISIBLE);
		}

		public void initSearch()
		{
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			centerText.setVisibility(View.VISIBLE);
		}

		public void initShareButton()
		{
			centerText.setVisibility(View.VISIBLE);
			bottomText.setVisibility(View.VISIBLE);
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			FeoGraphicsHelper.addGameCellStyle2(bottomText);

			setIconSize();
			avatarImage.setImageResource(R.drawable.users_invite_friends);
			centerText.setText(R.string.share_invite_friends);
			bottomText.setText(R.string.share_invite_friends_sub);
		}

		public void initBlockButton()
		{
			centerText.setVisibility(View.VISIBLE);
			FeoGraphicsHelper.addGameCellStyle1(centerText);

			setIconSize();
			avatarImage.setImageResource(R.drawable.block_player_avatar);
			centerText.setText(R.string.search_block_player);
		}

		/**
		 * Casts to FrameLayout.LayoutParams, so avatarImage must sit directly in a FrameLayout;
		 * both sides are set to the icon_size theme attribute.
		 */
		private void setIconSize()
		{
			// Update icon size
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)avatarImage.getLayoutParams();
			int iconSize = FeoGraphicsHelper.getStyledAttributePixelSize(root.getContext(), R.attr.icon_size);
			lp.width = iconSize;
			lp.height = iconSize;
			avatarImage.setLayoutParams(lp);
		}

		public void renderFriend(UserListData item)
		{
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.user, false);
			centerText.setText(item.user.getName());
		}

		public void renderFbFriend(UserListData item)
		{
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.user, false);
			centerText.setText(item.user.getName());
			bottomText.setText(item.user.getRealName());
		}

		/**
		 * Popup rows show the same avatar, username and real name as FB_FRIEND; only their init
		 * styling differs.
		 */
		private void renderFbFriendOnPopup(UserListData item)
		{
			renderFbFriend(item);
		}

		public void renderBlocked(UserListData item)
		{
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.user, false);
			centerText.setText(item.user.getName());
		}

		public void renderSearch(UserListData item)
		{
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.user, false);
			centerText.setText(item.user.getName());
		}

		/**
		 * Friend rows get two children in the edit frame: the gift button tagged UNTOGGLED_MODE
		 * and the delete button tagged with the mode passed here, and renderEditMode picks between
		 * them by those tags.
		 */
		public void initFriendEditMode(OnClickListener onClickListener)
		{
			if(onClickListener == null)
				return;

			initGiftPremiumButton(onClickListener);

			ImageShrinkTitleButton2 initEditModeButton = initEditModeButton(R.string.general_delete, R.string.delete_friend_desc,
					R.drawable.users_delete_selector, R.drawable.game_red_button_small_up, 1, onClickListener);

			initEditModeButton.addRedStyle();
		}

		/**
		 * Search rows get a single add-friend button and no gift button.
		 */
		public void initSearchEditMode(OnClickListener onClickListener)
		{
			if(onClickListener == null)
				return;

			ImageShrinkTitleButton2 initEditModeButton = initEditModeButton(R.string.wp_game_plus_friend, R.string.add_friend_desc,
					R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, 0, onClickListener);

			initEditModeButton.addBlueStyle();
		}

		public void initBlockEditMode(OnClickListener onClickListener)
		{
			if(onClickListener == null)
				return;

			ImageShrinkTitleButton2 initEditModeButton = initEditModeButton(R.string.general_delete, R.string.unblock_player_desc,
					R.drawable.users_delete_selector, R.drawable.game_red_button_small_up, 1, onClickListener);

			initEditModeButton.addRedStyle();
		}

		/**
		 * Casts the context to QkActivity for its screen width, so cells must be inflated in a
		 * QkActivity; the button is 20% of that width, e.g. 1080 gives 216, and is centered in the
		 * edit frame, which this call makes visible.
		 */
		public ImageShrinkTitleButton2 initEditModeButton(int titleId, int descId, int drawableId, int aspectId, int mode, OnClickListener onClickListener)
		{
			final int cellWidth = ((QkActivity)root.getContext()).screenWidth;
			String title = root.getContext().getString(titleId);
			String desc = root.getContext().getResources().getString(descId);
			int buttonWidth = (int)(cellWidth * 0.2f);
			ImageShrinkTitleButton2 editButton = new ImageShrinkTitleButton2(root.getContext(), title,
					null, buttonWidth, drawableId, aspectId, false);

			editButton.setContentDescription(desc);
			editButton.setOnClickListener(onClickListener);
			editButton.setTag(R.id.TAG_MODE, mode);

			edit.setVisibility(View.VISIBLE);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			edit.addView(editButton, lp);

			return editButton;
		}

		/**
		 * Picks the edit frame's children by mode tag, a later child replacing an earlier one with
		 * the same tag, and shows the untoggled one only in UNTOGGLED_MODE and the toggled one
		 * otherwise; a row lacking either view skips it.
		 */
		public void renderEditMode(UserListData item, int editMode)
		{
			View toggledView = null;
			View unToggledView = null;

			for(int i = 0; i < edit.getChildCount(); i++)
			{
				View v = edit.getChildAt(i);
				// Every child of the edit frame must carry an Integer TAG_MODE for this unboxing;
				// both button builders set it.
				int tag = (Integer)v.getTag(R.id.TAG_MODE);
				if(tag == EditUserModeClick.UNTOGGLED_MODE)
					unToggledView = v;
				else if(tag == EditUserModeClick.TOGGLED_MODE)
					toggledView = v;
			}

			int toggledVisibility;
			int unToggledVisibility;

			if(editMode == EditUserModeClick.UNTOGGLED_MODE)
			{
				toggledVisibility = View.GONE;
				unToggledVisibility = View.VISIBLE;
			}
			else
			{
				toggledVisibility = View.VISIBLE;
				unToggledVisibility = View.GONE;
			}

			if(toggledView != null)
				toggledView.setVisibility(toggledVisibility);

			if(unToggledView != null)
			{
				// The gift button is rebound to this row's user on every render so a recycled cell
				// never keeps the previous friend; in untoggled mode it shows only when the user
				// is human and showGift is true.
				if(unToggledView instanceof GiftPremiumButton)
				{
					User friend = item.user;
					((GiftPremiumButton)unToggledView).setUser(friend);

					if(editMode == EditUserModeClick.UNTOGGLED_MODE)
					{
						if(!friend.isNotHuman() && friend.showGift())
							unToggledVisibility = View.VISIBLE;
						else
							unToggledVisibility = View.GONE;
					}
				}

				unToggledView.setVisibility(unToggledVisibility);
			}
		}

		public void initGiftPremiumButton(OnClickListener onClickListener)
		{
			// Tagged UNTOGGLED_MODE so edit clicks go to onUnToggledButtonClick; MATCH_PARENT lets
			// it fill the edit frame, unlike the fixed-width edit buttons.
			GiftPremiumButton giftPremiumView = GameStatusHeaderView.getGiftPremiumView(root.getContext(), null);
			giftPremiumView.setScaleType(ScaleType.FIT_CENTER);
			giftPremiumView.setTag(R.id.TAG_MODE, EditUserModeClick.UNTOGGLED_MODE);
			giftPremiumView.setOnClickListener(onClickListener);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			edit.addView(giftPremiumView, lp);
		}
	}

	/**
	 * Receives the whole row, including share and block button rows, so callers dispatch on
	 * item.type.
	 */
	public interface OnUserListClickListener
	{
		public void onUserListClick(UserListData item);
	}
}
