/*
 * Builds a first-run screen in code inside a scroll view: a username field reused from the avatar
 * layout with its name label hidden, a play button, and a banner showing the app version. A
 * tutorial overlay is then placed over the username field. Submitting a name, by the keyboard's
 * Done action or the tutorial's OK listener, creates a user with only a name. On logged_in true
 * the user is saved and GameTableActivity opens with the new id. createPlayButton is static and
 * needs only a Context and a width. The DatabaseHandler opened in onCreate is closed in onDestroy.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import org.json.JSONObject;

import packageverify.PackageVerifier;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.TutorialGameTable0;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.QkStringHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;

public class NewGameTableUserActivity extends QkBackgroundActivity {
	private DatabaseHandler dbHandler;
	private QkSettingsHelper qkSettingsHelper;
	private AbstractFacebookLoggerDelegate logger;
	private EditText usernameEditText;
	private TutorialGameTable0 tutorialGameTable0;
	/**
	 * Handed to the tutorial so that pressing its OK button submits the typed name.
	 */
	private View.OnClickListener onOkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			submitUsername();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		logger = FacebookLoggerDelegateProvider.newLogger(this);

		dbHandler = new DatabaseHandler(this);
		qkSettingsHelper = dbHandler.getSettings();

		initGUI();
		// Must follow initGUI: the tutorial targets usernameEditText, which is only assigned while
		// building the GUI.
		initTutorial();
	}

	private void initGUI() {
		ScrollView scrollView = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		final int sidePadding = (int) getResources().getDimension(R.dimen.qk_side_margin);
		ll.setPadding(sidePadding, 0, sidePadding, 0);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the layout_ attributes on the XML root are not applied;
		// addView then gives the view LinearLayout defaults.
		View loggedInView = inflater.inflate(R.layout.logged_in_avatar_fragment, null, false);

		TextView text = (TextView) loggedInView.findViewById(R.id.usernameText);
		usernameEditText = (EditText) loggedInView.findViewById(R.id.usernameEditText);
		
		text.setVisibility(View.GONE);
		usernameEditText.setVisibility(View.VISIBLE);
		usernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Masking keeps only the action bits of actionId. Only Done submits and consumes
				// the event; every other action returns false, so the default handling still runs.
				int result = actionId & EditorInfo.IME_MASK_ACTION;
				
				switch(result) {
					case EditorInfo.IME_ACTION_DONE:
						submitUsername();
						return true;
				}
				return false;
			}
		});
		
		View brisaTraView = inflater.inflate(R.layout.brisatra_banner, null, false);
		
		ll.addView(loggedInView);

		// The width inside ll's side padding, e.g. screenWidth 1080 with 48 px padding gives 1080
		// - 96 = 984.
		int buttonWidth = screenWidth - sidePadding * 2;
		int buttonHeight = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.list_item_height);
		FrameLayout playButton = createPlayButton(this, buttonWidth);
		playButton.setBackgroundResource(R.drawable.gametable_start_game_alone_selector);
		playButton.setClickable(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		ll.addView(playButton, lp);

		ll.addView(brisaTraView);
		CustomFontTextView version = (CustomFontTextView) brisaTraView.findViewById(R.id.version);
		// Half opacity, through ViewHelper, which applies alpha on older Android versions.
		ViewHelper.setAlpha(version, 0.5f);

		// Appends the installed versionName to the banner's existing text, or " ?" when the
		// package lookup throws NameNotFoundException.
		try {
			String pkg = getPackageName();
			version.setText(version.getText() + " " + PackageVerifier.fetchPackageInfo(getPackageManager(), pkg, 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			version.setText(version.getText() + " ?");
		}

		scrollView.addView(ll);
		setContentView(scrollView);
	}
	
	private void submitUsername() {		
		// The name is trimmed but not checked for emptiness here; email and password are sent as
		// null for a name-only account.
		String name = usernameEditText.getText().toString().trim();
		
		String email = null;
		String pwd = null;
	
		QkApiWrapper.getInstance(this).createUser(this, name, email, pwd).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(JSONObject responseBody) {
				if (responseBody.has("logged_in") && responseBody.optBoolean("logged_in")) {
					long id = QkGaeJsonHelper.saveUserRequest(NewGameTableUserActivity.this, responseBody, dbHandler);
			
					createdUser(id);
				}
			}
		});
	}
	
	private void createdUser(long userId) {
		Intent loginIntent = new Intent(this, GameTableActivity.class);
		loginIntent.putExtra(DatabaseHandler.KEY_USER_ID, userId);
		startActivity(loginIntent);
		setResult(1);
		finish();
	}

	public static FrameLayout createPlayButton(Context context, int buttonWidth) {
		FrameLayout playButton = new FrameLayout(context);
		playButton.setTag(R.id.TAG_PLAY_BUTTON, 1);

		// Create and add text to play button
		String startNewGameString = context.getString(R.string.game_start_new_game_button);
		startNewGameString = QkStringHelper.filterString(startNewGameString);
		// Sizes are fractions of buttonWidth: a margin of 1/24 and a text width of 2/3, so 984
		// gives 41 and 656. The text plus both margins spans 3/4, which leaves room for the
		// 5/24-wide plus area on the right.
		final int margin = (int) (buttonWidth * 0.0416666667f);
		final int textMaxWidth = (int) (buttonWidth * 0.6666667f);

		FeoAutoFitTextView2 startNewGameText = new FeoAutoFitTextView2(context);
		startNewGameText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
		startNewGameText.setText(startNewGameString);
		startNewGameText.setSingleLine(true);

		float textSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_huge);
		startNewGameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		FeoGraphicsHelper.addGreenStyle(startNewGameText);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(textMaxWidth, LayoutParams.WRAP_CONTENT);
		// Text sits vertically centred against the left edge, inside the left margin.
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		lp.setMargins(margin, 0, margin, 0);
		playButton.addView(startNewGameText, lp);

		// Create and add plus sign on the right side of the play button
		FrameLayout plusWrapper = new FrameLayout(context);
		int plusWrapperWidth = (int) (buttonWidth * 0.20833333f);
		// plusWidth is 0.175 of the width divided by 1.85, so 960 gives 168 / 1.85 = 90.8,
		// truncated to 90. plusHeight divides plusWidth by the ratio returned for the plus
		// drawable, so a ratio of 1 keeps 90.
		int plusWidth = (int) ((buttonWidth * 0.175f) / 1.85f);
		int plusHeight = (int) (plusWidth * (1 / FeoGraphicsHelper.getAspectRatio(context, R.drawable.gametable_start_game_plus)));

		ImageView plus = new ImageView(context);
		plus.setScaleType(ImageView.ScaleType.FIT_CENTER);
		plus.setImageResource(R.drawable.gametable_start_game_plus);

		lp = new FrameLayout.LayoutParams(plusWidth, plusHeight);
		lp.gravity = Gravity.CENTER;
		plusWrapper.addView(plus, lp);

		lp = new FrameLayout.LayoutParams(plusWrapperWidth, LayoutParams.MATCH_PARENT);
		// The wrapper fills the button's height on the right edge, and the plus is centred inside
		// it.
		lp.gravity = Gravity.RIGHT;
		playButton.addView(plusWrapper, lp);

		return playButton;
	}

	@Override
	public void initActionBar() {
		ImageView statisticsBtn = new ImageView(this);
		statisticsBtn.setImageResource(R.drawable.gametable_stats_selector);
		String statsString = getResources().getString(R.string.stats_stats);
		statisticsBtn.setContentDescription(statsString);

		ImageView settingsBtn = new ImageView(this);
		settingsBtn.setImageResource(R.drawable.gametable_settings_selector);
		String settingsString = getResources().getString(R.string.settings_desc);
		settingsBtn.setContentDescription(settingsString);

		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		statisticsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		ArrayList<ImageView> buttons = new ArrayList<ImageView>();

		if (ProductHelper.getProduct(this) != ProductHelper.getProduct(this)) {
			ImageView refreshBtn = new ImageView(this);
			refreshBtn.setImageResource(R.drawable.actionbar_refresh_selector);
			String refreshString = getResources().getString(R.string.refresh_desc);
			refreshBtn.setContentDescription(refreshString);

			refreshBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			buttons.add(refreshBtn);
		}

		buttons.add(statisticsBtn);
		buttons.add(settingsBtn);

		// The buttons are passed in list order: refresh when it was added, then statistics, then
		// settings.
		generateActionBar(buttons);
	}
	
	public void initTutorial() {
		// 10 dp converted to pixels, so the highlight's corner rounding scales with screen
		// density.
		int rd = DpHelper.dipsToIntPixels(10, this);

		final int[] cornerRadius = new int[] { rd, rd, rd, rd, rd, rd, rd, rd, };
		tutorialGameTable0 = new TutorialGameTable0(this, false, null, onOkClickListener);
		tutorialGameTable0.addTargetView(new TutorialTarget(usernameEditText, TutorialTarget.TargetViewType.ROUNDED_RECT, cornerRadius));
		tutorialGameTable0.insert();
		tutorialGameTable0.show();
		tutorialGameTable0.step();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the handler opened in onCreate, which saveUserRequest also used.
		dbHandler.close();
	}
}
