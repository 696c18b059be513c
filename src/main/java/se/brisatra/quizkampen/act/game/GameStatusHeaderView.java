/*
 * Builds a game header in one FrameLayout: the player's avatar column at bottom left, the
 * opponent's at bottom right when a game is given, and the score centered between them. The
 * constructor stores its arguments before calling addAvatars and addScore, because both read those
 * fields. The score is added last, so it draws above the avatar columns wherever they overlap.
 * Each column is a RelativeLayout from createAvatarView, which in one product opens an add-friend
 * dialog on click. The opponent column can also carry a gift button from addGiftPremiumView.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.GiftPremiumButton;

public class GameStatusHeaderView extends FrameLayout {

	private int headerWidth;
	private int headerHeight;
	/**
	 * These fixed ids only need to be unique within each avatar column's RelativeLayout, where the
	 * gift button is placed above NAME_ID.
	 */
	private static final int NAME_ID = 65;
	private static final int AVATAR_ID = 66;
	/**
	 * Each avatar column takes this share of the header width.
	 */
	private static final float AVATAR_TEXT_WIDTH_RATIO = 0.35f;
	private User user;
	private Game game;
	/**
	 * When true, both names and the score use the dark text color instead of the style's default.
	 */
	private final boolean isUseDarkTextEverywhere;

	public GameStatusHeaderView(Context context, int headerWidth, int headerHeight, Game game, User user, boolean shouldUseDarkTextEverywhere) {
		super(context);
		this.headerWidth = headerWidth;
		this.headerHeight = headerHeight;
		this.user = user;
		this.game = game;
		isUseDarkTextEverywhere = shouldUseDarkTextEverywhere;
		addAvatars(context);
		addScore(context);
	}

	private RelativeLayout createAvatarView(final Context context, final User user) {
		RelativeLayout avatarView = new RelativeLayout(context);
		int avatarImageSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.avatar_size);
		RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(avatarImageSize, avatarImageSize);
		avatarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		AvatarView avatar = new AvatarView(context, user);
		avatar.setId(GameStatusHeaderView.AVATAR_ID);
		avatarView.addView(avatar, avatarParams);		

		RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		nameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		String nameString = user.getName();
		TextView name = new TextView(context);
		name.setTypeface(FeoGraphicsHelper.getBoldFont(context));
		// Long names end in an ellipsis instead of wrapping, so the name keeps a single-line
		// height at the bottom of the column.
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setText(nameString);
		name.setSingleLine(true);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_medium));
		name.setGravity(Gravity.CENTER);
		FeoGraphicsHelper.addMiguelStyle1(name);

		if(isUseDarkTextEverywhere) {
			name.setTextColor(ContextCompat.getColor(context, R.color.game_finished_dialog_dark_text));
		}

		name.setId(NAME_ID);
		avatarView.addView(name, nameParams);

		// Clicks are handled only in the enterprise product. Both columns get this listener, and
		// each opens the dialog for game.getOpponent().
		if(ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			avatarView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final AddFriendLinearLayout rootLayout = new AddFriendLinearLayout(context, game.getOpponent());
					final CustomDialog addFriendCustomDialog = new CustomDialog.Builder(context)
							.withTitle(context.getText(R.string.user_details).toString().toUpperCase(Locale.ENGLISH))
							.withBody(rootLayout)
							.setCancelable(true).build();
					// The dialog closes when the add-friend layout reports that its action has
					// finished.
					rootLayout.setOnActionFinishListener(new AddFriendLinearLayout.ActionFinishListener() {
						@Override
						public void addFriendButtonActionFinish() {
							addFriendCustomDialog.dismiss(false);
						}
					});
					addFriendCustomDialog.show();
				}
			});
		}

		return avatarView;
	}

	private void addScore(Context context) {
		int myScore = game.getMyScore();
		int opponentScore = game.getOpponentScore();

		// Spaces pad both sides: scores 3 and 5 give " 3 - 5 ".
		String scoreString = " " + myScore + " - " + opponentScore + " ";

		final int avatarImageSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.avatar_size);
		FeoAutoFitTextView2 score = new FeoAutoFitTextView2(context);
		score.setText(scoreString);
		score.setSingleLine();
		score.setTypeface(FeoGraphicsHelper.getBoldFont(context));
		score.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_huge));
		score.setGravity(Gravity.CENTER);
		FeoGraphicsHelper.addMiguelStyle1(score);

		if(isUseDarkTextEverywhere) {
			score.setTextColor(ContextCompat.getColor(context, R.color.game_finished_dialog_dark_text));
		}

		// The score box is 1.35 times the avatar size wide and one avatar size tall, e.g. a 100 px
		// avatar gives 135 × 100 px, centered in the header.
		FrameLayout.LayoutParams scoreParams = new FrameLayout.LayoutParams((int)(avatarImageSize * 1.35f), avatarImageSize);
		scoreParams.gravity = Gravity.CENTER;
		addView(score, scoreParams);
	}

	private void addAvatars(final Context context) {

		// With a 1000 px header each column is 350 px wide, which leaves 300 px in the middle for
		// the score.
		final int textWidth = (int) (GameStatusHeaderView.AVATAR_TEXT_WIDTH_RATIO * headerWidth);
		FrameLayout.LayoutParams myAvatarViewParams = new FrameLayout.LayoutParams(textWidth, LayoutParams.MATCH_PARENT);
		myAvatarViewParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		View myAvatar = createAvatarView(context, user);
		addView(myAvatar, myAvatarViewParams);

		// Without a game only the player's column is built.
		if(game != null) {
			final User opponentUser = game.getOpponent();
			final RelativeLayout opponentAvatar = createAvatarView(context, opponentUser);
			FrameLayout.LayoutParams opponentAvatarViewParams = new FrameLayout.LayoutParams(textWidth, LayoutParams.MATCH_PARENT);
			opponentAvatarViewParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			addView(opponentAvatar, opponentAvatarViewParams);

			// The gift button appears only for a human opponent whose showGift is true, and only
			// when ProductHelper.isFulmium returns false.
			if(!opponentUser.isNotHuman() && opponentUser.showGift()) {

				if(!ProductHelper.isFulmium(getContext())) {
					addGiftPremiumView(context, opponentUser, opponentAvatar);
				}
			}
		}
	}

	private void addGiftPremiumView(final Context context, final User opponent, final RelativeLayout opponentAvatar) {
		final int avatarImageSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.avatar_size);
		// With a 100 px avatar the button is 45 px square and the right margin is 100 + 45 / 2 =
		// 122 px in integer math. This places it left of the column's right edge, above the name.
		int giftPremiumWidth = (int)(avatarImageSize * 0.45);
		int rightMargin = avatarImageSize + giftPremiumWidth / 2;
		final GiftPremiumButton giftPremiumView = getGiftPremiumView(context, opponent);
		giftPremiumView.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams giftParams = new RelativeLayout.LayoutParams(giftPremiumWidth, giftPremiumWidth);
		giftParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		giftParams.addRule(RelativeLayout.ABOVE, NAME_ID);
		giftParams.setMargins(0, 0, rightMargin, 0);

		giftPremiumView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires the view's context to be a QkActivity; any other context makes this
				// cast throw.
				QkActivity activity = (QkActivity) getContext();
				activity.getQkIapHelper().doGiftPremiumAction(giftPremiumView, opponent, "scoreboard");
			}
		});
		opponentAvatar.addView(giftPremiumView, giftParams);
	}

	/**
	 * Public and static, so other views can build the same transparent-background gift button for
	 * a given user. Click handling is left to the caller, as addGiftPremiumView does.
	 */
	public static GiftPremiumButton getGiftPremiumView(final Context context, final User opponent) {

		final GiftPremiumButton giftPremiumView = new GiftPremiumButton(context);
		giftPremiumView.setImageResource(R.drawable.gift_premium_present);
		giftPremiumView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		giftPremiumView.setBackgroundColor(Color.parseColor("#00000000"));
		giftPremiumView.setUser(opponent);
		return giftPremiumView;
	}

}
