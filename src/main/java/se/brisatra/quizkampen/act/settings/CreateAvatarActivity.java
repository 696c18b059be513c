/*
 * Lets the user build an avatar from five stacked ViewPager rows, one per layer type 0–4, and
 * redraws a composite preview after each pager update. The avatar is a ten-digit code with two
 * digits per layer. The preview draws those layer images over one another in order. Two items,
 * layer 1 index 20 and layer 4 index 12, are left out unless the user qualifies, so pager
 * positions and code indices differ by one past them. filterIndex maps a position to a code index,
 * and onCreate maps the other way. Saving sends the code through QkApiWrapper and stores the user
 * locally when the call succeeds; in the welcome flow it then opens the game table.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialog;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialogListener;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AutoFitButton;

public class CreateAvatarActivity extends QkBackgroundActivity implements BuyPremiumDialogListener {

	/**
	 * The code last loaded or sent. onBackPressed compares the pagers' code against it to decide
	 * whether to ask about saving.
	 */
	private String currentAvatarCode;
	// Indexes of items that are hidden unless the user is allowed to see them
	private static final int diceIndex = 20;
	private static final int crownIndex = 12;
	private User user;
	private boolean showCrown;
	private boolean showDiceEyes;
	private Activity activity;
	private DatabaseHandler dbHandler;
	/**
	 * Highest drawable index for each layer type, set in onCreate. A row's page count is this plus
	 * one, minus a hidden item.
	 */
	private int[] avatarMax = new int[5];
	private ViewPager[] avatarRows = new ViewPager[5];
	private ImagePagerAdapter[] avatarRowsAdapter = new ImagePagerAdapter[5];
	private ImageView imageAvatar;

    /**
     * Boolean extra. When true it shows the step indicator, randomizes the avatar on open, skips
     * the save prompt on back and opens the game table after a save.
     */
    public static final String KEY_IS_IN_WELCOME_FLOW = CreateAvatarActivity.class.getCanonicalName() + ".IS_IN_LOGIN_FLOW";

	/**
	 * Reads the code as five two-digit pairs. Layer 0 is copied as a mutable ARGB_8888 bitmap so
	 * the later layers can be drawn onto it at the origin with filtering off. For "0305120000",
	 * layer 0 uses index 3, layer 1 index 5, layer 2 index 12 and so on.
	 */
	private static void generateAvatarBitmap(Context context, ImageView view, String avatarCode) {
		Canvas canvas = new Canvas();
		Bitmap avatarBitmap = null;
		for (int avatarType = 0; avatarType < 5; avatarType++) {
			int permutationIndex = Integer.parseInt(avatarCode.substring(avatarType*2, avatarType*2+2));
			if (avatarType == 0) {
				avatarBitmap = generateAvatarTypeBitmap(context, avatarType, permutationIndex).copy(Bitmap.Config.ARGB_8888, true);
				canvas = new Canvas(avatarBitmap);
			} else {
				Paint paint = new Paint();
				paint.setFilterBitmap(false);
				Bitmap avatarTypeBitmap = generateAvatarTypeBitmap(context, avatarType, permutationIndex);
				if (avatarTypeBitmap != null) {
					canvas.drawBitmap(avatarTypeBitmap, 0, 0, paint);
				}
			}

			view.setImageBitmap(avatarBitmap);
		}
	}

	/**
	 * Looks up the drawable "avatar_<type>_<index>" by name and falls back to index 0 of the same
	 * type when it is missing. For example, a missing avatar_2_40 becomes avatar_2_0.
	 */
	private static Bitmap generateAvatarTypeBitmap(Context context, int avatarType, int permutationIndex) {
		String mDrawableName = "avatar_" + avatarType + "_" + permutationIndex;
		int resID = context.getResources().getIdentifier(mDrawableName , "drawable", context.getPackageName());
		if (resID == 0) {
            mDrawableName = "avatar_" + avatarType + "_" + 0;
            resID = context.getResources().getIdentifier(mDrawableName , "drawable", context.getPackageName());
        }
		Bitmap avatarTypeBitmap = FeoGraphicsHelper.decodeResource(context, resID);
		return avatarTypeBitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_creation);

        //Show that this is in the welcome flow if you came from the application startup.
        View stepIndicatorView = findViewById(R.id.welcome_step_indicator);
        if (stepIndicatorView != null) {
            stepIndicatorView.setVisibility(getIntent().getExtras().getBoolean(KEY_IS_IN_WELCOME_FLOW, false) ? View.VISIBLE : View.GONE);
        }

        //This is needed for some of the callbacks.
		activity = this;

		dbHandler = new DatabaseHandler(this);

		// The user is read from the local database by the id extra, and later lines dereference
		// it, so the record must exist.
		long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		user = dbHandler.getUser(id);
		if (user.isQuestionContributor()) {
			showCrown = true;
		}
		if (user.isBoardGamePlayer()) {
			showDiceEyes = true;
		}

		// Per-version index limits. For example, non-Asian layer 1 has max 60, giving 61 pages, or
		// 60 when the dice-eyes item is hidden.
		if (QkLanguageHelper.isAsianVersion(this)) {
			avatarMax[0] = 3;
			avatarMax[1] = 95;
			avatarMax[2] = 65;
			avatarMax[3] = 99;
			avatarMax[4] = 16;
			if (getString(R.string.lang_code).equals("idr")) {
				avatarMax[4] = 17;
			}
		} else {
			avatarMax[0] = 3;
			avatarMax[1] = 60;
			avatarMax[2] = 32;
			avatarMax[3] = 93;
			avatarMax[4] = 23;
			if (getString(R.string.lang_code).equals("in")) {
				avatarMax[0] = 7;
			}
		}

		LinearLayout avatarTable = (LinearLayout) findViewById( R.id.avatarTable );

		// Resize
		float width = screenWidth * 0.45f;

		// Height follows the avatar_roll aspect ratio so the backdrop keeps its shape. For
		// example, screenWidth 1080 gives width 486, and a ratio of 0.75 gives height 648.
		float aspectRatio = FeoGraphicsHelper.getAspectRatio(this, R.drawable.avatar_roll);
		float height = width / aspectRatio;

		//Table
		View table = createAvatarTable(this, width, height);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) width, (int) height);
		avatarTable.addView(table, lp);


		AutoFitButton saveAvatarButton = (AutoFitButton) findViewById( R.id.saveAvatarButton );
		if (saveAvatarButton != null) {
			saveAvatarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String avatarCode = generateAvatarCode();
					user.setAvatarCode(avatarCode);
					// currentAvatarCode changes right away, before the server answers, so a later
					// back press won't prompt. The local database is written only in onApiSuccess.
					currentAvatarCode = user.getAvatarCode();
					QkApiWrapper.getInstance(activity).updateAvatarCode(avatarCode).enqueue(new QkErrorAgnosticCallback(activity) {
						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							saveUser();
                            if (getIntent().getExtras().getBoolean(KEY_IS_IN_WELCOME_FLOW, false)) {
                                supportFinishAfterTransition();
                                MainActivity.GameTableLauncher.launchGameTableActivity(CreateAvatarActivity.this, id, true, false, true);
                            }
						}
					});
				}
			});
		}

		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			if (saveAvatarButton != null) {
				saveAvatarButton.setText(R.string.welcome_flow_step_2_next);
			}
		}


		imageAvatar = (ImageView) findViewById( R.id.imageAvatar );

        if (imageAvatar != null) {
            // measure(0, 0) gives the unconstrained size before layout. For example, a 240 px
            // avatar makes the randomize button 220 px square (1.1 × 240 / 1.2), shifted right by
            // 240.
            imageAvatar.measure(0, 0);
            if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
                View randomize = findViewById(R.id.randomize_avatar);
                if (randomize != null) {
                    ViewGroup.LayoutParams lp2 = randomize.getLayoutParams();
                    final int myWidth = (int) (1.1 * (imageAvatar.getMeasuredWidth() / 1.2));
                    lp2.width = lp2.height = myWidth;
                    RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) lp2;
                    lp3.leftMargin += imageAvatar.getMeasuredWidth();
                    randomize.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NonNull View v) {
                            randomizeAvatar();
                        }
                    });
                }
            } else {
                View randomize = findViewById(R.id.randomize_avatar);
                if (randomize != null) {
                    randomize.setVisibility(View.GONE);
                }
            }
        }

		// A user with no stored code starts on item 0 of every layer.
		if (user.getAvatarCode() == null) {
			String defaultAvatar = "0000000000";
			user.setAvatarCode( defaultAvatar );
		}
		currentAvatarCode = user.getAvatarCode();

		// Set up the default pager
		for (int i = 0; i < avatarRows.length; i++) {
			// The inverse of filterIndex. With dice eyes hidden, a stored layer-1 index of 25
			// opens page 24; indices below 20 are unchanged.
			int permutationIndex = Integer.parseInt(user.getAvatarCode().substring(i * 2, i * 2 + 2));
			if (i == 1 && (!showDiceEyes && permutationIndex >= diceIndex)) {
				permutationIndex--;
			}
			if (i == 4 && (!showCrown && permutationIndex >= crownIndex)) {
				permutationIndex--;
			}
			avatarRows[i].setCurrentItem(permutationIndex);
		}
		if (!QkSettingsHelper.hasPremiumFeatures(this, user)) {
			final String title = getString(R.string.menu_avatar);
			final String message = getString(R.string.premium_avatar_mess);
			final BuyPremiumDialog dialog = new BuyPremiumDialog(this, this, title, message);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.show();
				}
			});
		}

        // Runs after the stored positions above are set, so the welcome flow replaces them with
        // random ones.
        if (getIntent().getExtras().getBoolean(KEY_IS_IN_WELCOME_FLOW, false)) {
            randomizeAvatar();
        }
	}

    private void randomizeAvatar() {
        Random random = new Random();
        for (int i = 0; i < avatarRows.length; i++) {
            // nextInt(getCount()) picks a page in [0, count) and scrolls to it smoothly; hidden
            // items are already left out of the count.
            avatarRows[i].setCurrentItem(random.nextInt(avatarRowsAdapter[i].getCount()), true);
        }
    }

	@Override
	public void onBackPressed() {
        if (getIntent().getExtras().getBoolean(KEY_IS_IN_WELCOME_FLOW)) {
            super.onBackPressed();
            return;
        }
		final String avatarCode = generateAvatarCode();
		// If nothing changed, the screen closes. Otherwise a dialog asks about saving, and its
		// dismiss listener finishes the activity whichever button is pressed.
		if (avatarCode.equals(currentAvatarCode)) {
			super.onBackPressed();
		} else {
			new CustomDialog.Builder(this)
					.withTitle(R.string.settings_save_avatar)
					.withText(R.string.menu_want_save_avatar)
					.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_dont_save),
							null, true, true)
					.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_save),
							new View.OnClickListener() {
								@Override
								public void onClick(@NonNull View v) {
									user.setAvatarCode(avatarCode);
									currentAvatarCode = user.getAvatarCode();
									QkApiWrapper.getInstance(activity).updateAvatarCode(avatarCode).enqueue(new QkErrorAgnosticCallback(activity) {
										@Override
										protected void onApiSuccess(JSONObject responseBody) {
											saveUser();
										}
									});
								}
							}, true, true)
					.setDismissListener(new Runnable() {
						@Override
						public void run() {
							supportFinishAfterTransition();
						}
					}).build().show();
		}
	}

	/**
	 * The fractions in this method sum to 1. For a height of 648, the top padding is 35 px, the
	 * bottom padding is 45 px, and the rows are 111, 81, 96, 129 and 148 px after int truncation.
	 */
	private View createAvatarTable(Context c, float width, float height) {

		// Divide the height into parts
		float topPadding = 0.054945055f;
		float bottomPadding = 0.07032967f;
		float horizontalPadding = 0.12096774f;
		float[] heightDistribution = {0.17142858f, 0.12527473f, 0.14945056f, 0.20f, 0.22857143f};

		// Translate the percentage to pixels (We need absolute value)
		int paddingTopPx = (int) (topPadding * height);
		int paddingBottomPx = (int) (bottomPadding * height);
		int paddingHorizontalPx = (int) (horizontalPadding * width);

		// Init layout for the avatar
		LinearLayout wrapper = new LinearLayout(c);
		wrapper.setOrientation(LinearLayout.VERTICAL);

		// Set the background of the layout
		Drawable bg = FeoGraphicsHelper.getMaskDrawable(this, R.drawable.avatar_roll_alpha, R.drawable.avatar_roll, getBackgroundColorInt(this));
		wrapper.setBackgroundDrawable(bg);

		// Add the table with the avatar images
		LinearLayout table = new LinearLayout(c);
		table.setOrientation(LinearLayout.VERTICAL);
		// Fills avatarRows and avatarRowsAdapter, which onCreate, randomizeAvatar and
		// generateAvatarCode all index.
		for (int i = 0; i < avatarMax.length; i++) {
			avatarRows[i] = new ViewPager(c);
			avatarRowsAdapter[i] = new ImagePagerAdapter(i);
			avatarRows[i].setAdapter(avatarRowsAdapter[i]);
			int avatarRowHeightPx = (int) (heightDistribution[i] * height);
			LinearLayout.LayoutParams lpTable = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, avatarRowHeightPx);
			table.addView(avatarRows[i], lpTable);
		}
		LinearLayout.LayoutParams lpWrapper = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpWrapper.setMargins(paddingHorizontalPx, paddingTopPx, paddingHorizontalPx, paddingBottomPx);
		wrapper.addView(table, lpWrapper);

		return wrapper;
	}

	private void saveUser() {
		dbHandler.saveUser(user);
	}

	private String generateAvatarCode() {
		// US locale keeps the digits ASCII, and two minimum integer digits pad 7 to "07", giving
		// the fixed two-character pairs that the parsers expect.
		NumberFormat myFormat = NumberFormat.getInstance(Locale.US);
		myFormat.setMinimumIntegerDigits(2);
		StringBuilder sb = new StringBuilder();
		for (ViewPager avatarRow : avatarRows) {
			int currentItem = avatarRow.getCurrentItem();
			sb.append(myFormat.format(
					((ImagePagerAdapter) avatarRow.getAdapter()).filterIndex(currentItem)));
		}
		return sb.toString();
	}

	/**
	 * Uses the same name lookup and index-0 fallback as generateAvatarTypeBitmap, but returns a
	 * drawable for a pager page.
	 */
	private Drawable getAvatarDrawable(int avatarType, int permutationIndex) {
		String mDrawableName = "avatar_" + avatarType + "_" + permutationIndex;
		int resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
		if (resID == 0) {
			mDrawableName = "avatar_" + avatarType + "_" + 0;
			resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
		}
		Bitmap avatarTypeBitmap = FeoGraphicsHelper.decodeResource(this, resID);
		return new BitmapDrawable(getResources(), avatarTypeBitmap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the handler opened in onCreate.
		dbHandler.close();
	}

	private class ImagePagerAdapter extends PagerAdapter {

		public int avatarType;

		public ImagePagerAdapter(int avatarType) {
			this.avatarType = avatarType;
		}

		@Override
		public int getCount() {
			// For example, non-Asian layer 4 has max 23, giving 24 pages, or 23 without the crown.
			int size = avatarMax[avatarType] + 1;
			// Leave out the dice-eyes and crown items if the user may not use them
			if (avatarType == 1 && !showDiceEyes) {
				size--;
			}
			if (avatarType == 4 && !showCrown) {
				size--;
			}
			return size;
		}

		/**
		 * With dice eyes hidden, page 19 stays 19 and page 20 becomes 21, skipping the hidden
		 * item.
		 */
		public int filterIndex(int permutationIndex) {
			// Skip over the hidden dice-eyes and crown items
			if (avatarType == 1 && (!showDiceEyes && permutationIndex >= diceIndex)) {
				permutationIndex++;
			}
			if (avatarType == 4 && (!showCrown && permutationIndex >= crownIndex)) {
				permutationIndex++;
			}
			return permutationIndex;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Each page is a new ImageView added to the container; the view itself is the key object,
		 * which is why isViewFromObject compares identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			final Context context = CreateAvatarActivity.this;
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			position = filterIndex(position);
			final Drawable drawable = getAvatarDrawable(avatarType, position);
			imageView.setImageDrawable(drawable);
			container.addView(imageView, 0);
			return imageView;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Called after each batch of pager changes, so the preview is rebuilt from the current
			// position of every row.
			generateAvatarBitmap(CreateAvatarActivity.this, imageAvatar, generateAvatarCode());
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView imageView = (ImageView) object;
			container.removeView(imageView);
		}
	}

	/**
	 * Both premium-dialog outcomes close this screen.
	 */
	@Override
	public void canceledDialog() {
		finish();
	}

	@Override
	public void openedGooglePlay() {
		finish();
	}
}
