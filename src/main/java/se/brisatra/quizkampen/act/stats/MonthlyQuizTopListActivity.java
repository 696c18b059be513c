/*
 * Shows a monthly quiz's top list in one of two modes, the player's friends or all players, below
 * a header row with the current user's rank, score and submission time. onCreate builds the extra
 * views (Facebook connect prompt, invite row, header row, mode toggles and rank meter) and then
 * calls loadContent. loadContent picks a request by the shared mode field and passes the parsed
 * TopListItem list to updateListView, which the adapter draws. Friends come from the Facebook
 * Graph when the user is linked; otherwise the friends request goes out with no friend ids and a
 * connect prompt may appear. Logging in through that prompt links the account on the server,
 * reloads the user and calls loadContent again.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.act.newgame.ShareActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookHelper;
import se.brisatra.quizkampen.models.SQLiteModel;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class MonthlyQuizTopListActivity extends AbstractTopListActivity implements QkFacebookListener {

	/**
	 * List modes kept in mode. LIST_FRIENDS is 0, so the field's default picks the friends list on
	 * the first load, which matches the friends toggle being created selected.
	 */
	private static final int LIST_FRIENDS = 0;
	private static final int LIST_ALL = 1;
	/**
	 * Volatile because the response callbacks read it to drop results for a mode the user has
	 * since left.
	 */
	private volatile int mode;
	/**
	 * Static, so all instances share it; onCreate resets its time zone to the server zone each
	 * time, and every submission time on this screen is formatted in that zone.
	 */
	private static final DateFormat SUBMISSION_FORMAT = new SimpleDateFormat("HH:mm, dd MMMM");

	/**
	 * Set from shouldShowGameFinishedDialog; together with youTimedOut being false it decides
	 * whether rank and score are shown or replaced by "-".
	 */
	private boolean mQuizHasFinished;
	private long gameId;
	private AbstractFacebookHelper mFacebookHelper;

	/**
	 * Loads the quiz lazily from the "quiz_id" extra (0 when absent) and keeps both the id and the
	 * quiz. The gameId stored here is later passed to GameActivity by the header row.
	 */
	private QkMonthlyQuiz getQuiz() {
		if (this.mQuiz == null) {
			this.gameId = getIntent().getLongExtra("quiz_id", 0);
			mQuiz = QkMonthlyQuiz.getSingle(this, this.gameId);
		}
		return this.mQuiz;
	}

	/**
	 * Lazily reads the user whose id is in the KEY_USER_ID extra from the local database;
	 * loadContent calls it before any request reads mUser.
	 */
	private User getCurrentUser() {
		if (this.mUser == null) {
			this.mUser = new DatabaseHandler(this).getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
		}
		return this.mUser;
	}

	private LinearLayout mButtonContainer;
	private View mAllPlayersButton;
	private View mMyFriendsButton;

	private User mUser;
	private LinearLayout mMyplacementHeader;
	private ViewGroup mStatsMan;
	private QkMonthlyQuiz mQuiz;
	private LinearLayout mConnectButton;

	private ViewGroup mInviteButton;
	private TextView mConnectText;
	private TextView mPosText;

	private RelativeLayout mStatsMeterView;
	private View mStatsArrow;
	private ImageView mStatMeterImageView;
	private CustomFontTextView mCurrentPlayerNumber;
	private CustomFontTextView mBottomPlayerNumber;
	private CustomFontTextView mTopPlayerNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SUBMISSION_FORMAT.setTimeZone(TimeZone.getTimeZone(getString(R.string.server_time_zone)));

		ViewGroup container = (ViewGroup) findViewById(R.id.top_list_container);

		// Connect prompt views are built only for a user not linked to Facebook. Both start
		// hidden, and the friends response shows them when the list would hold nobody but the
		// user. Otherwise mConnectText and mConnectButton stay null, which loadContent checks
		// before touching them.
		if (!mUser.isConnectedToFacebook()) {
			mConnectText = new FeoAutoFitTextView2(this);
			mConnectText.setText(getString(R.string.monthly_quiz_no_facebook_friends));
			mConnectText.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.gravity = Gravity.CENTER_VERTICAL;
			textParams.leftMargin = DpHelper.asIntPixels(20, this);
			textParams.bottomMargin = DpHelper.asIntPixels(20, this);
			mConnectText.setTextColor(Color.WHITE);
			mConnectText.setVisibility(View.GONE);
			container.addView(mConnectText, textParams);

			mConnectButton = new LinearLayout(this);
			mConnectButton.setClickable(true);
			mConnectButton.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
			mConnectButton.setVisibility(View.GONE);
			mConnectButton.setBackgroundResource(R.drawable.generic_button_selector);
			container.addView(mConnectButton, buttonParams);

			ImageView fb = new ImageView(this);
			fb.setImageResource(R.drawable.users_facebook_avatar);
			LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ip.gravity = Gravity.CENTER_VERTICAL;
			mConnectButton.addView(fb, ip);

			TextView t = new FeoAutoFitTextView2(this);
			t.setText(getString(R.string.general_connect));
			LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			t.setTextColor(Color.WHITE);
			tParams.gravity = Gravity.CENTER_VERTICAL;
			mConnectButton.addView(t, tParams);

			mConnectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Asks whether to link Facebook. "No" closes the whole activity. "Yes" creates
					// the helper and starts login with this activity as listener, so success
					// arrives in facebookLoginSucceeded.
					final CustomDialog dialog = new CustomDialog.Builder(MonthlyQuizTopListActivity.this)
							.withTitle(R.string.search_no_fb).withText(R.string.search_want_fb_connect)
							.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.no), new View.OnClickListener() {
								@Override
								public void onClick(@NonNull View v) {
									finish();
								}
							}, true, false)
							.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes),
									new View.OnClickListener() {
								@Override
								public void onClick(@NonNull View v) {
									// Kept in a field so onActivityResult can hand the login
									// result to it.
									mFacebookHelper = new FacebookHelper(MonthlyQuizTopListActivity.this);
									mFacebookHelper.login(MonthlyQuizTopListActivity.this);
								}
							}, true, false).build();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.show();
						}
					});
				}
			});
		}

		ViewGroup inviteSection = (ViewGroup) getLayoutInflater().inflate(R.layout.monthly_quiz_latest_invite_section, this.listView, false);
		int padding = DpHelper.asIntPixels(10, this);
		// Invite row built from the generic list item layout and hidden until a linked user's
		// friends list loads; tapping it opens ShareActivity for the current user.
		mInviteButton = (ViewGroup) getLayoutInflater().inflate(R.layout.qk_basic_list_item, container, false);
		mInviteButton.setBackgroundResource(R.drawable.generic_button_selector);
		mInviteButton.setPadding(mInviteButton.getPaddingLeft(), padding, mInviteButton.getPaddingRight(), padding);
		mInviteButton.setVisibility(View.GONE);
		final ImageView imageView = ((ImageView) mInviteButton.findViewById(R.id.icon));
		imageView.setImageResource(R.drawable.users_invite_friends);
		TextView center = (TextView) mInviteButton.findViewById(R.id.centerText);
		center.setTextColor(Color.WHITE);
		center.setText(R.string.share_invite_friends);
		TextView bottom = (TextView) mInviteButton.findViewById(R.id.bottomText);
		bottom.setTextColor(Color.WHITE);
		bottom.setText(R.string.share_invite_friends_sub);
		mInviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MonthlyQuizTopListActivity.this, ShareActivity.class);
				intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
				startActivity(intent);
			}
		});

		container.addView(mInviteButton);
		container.setPadding(padding, container.getPaddingTop(), padding, container.getPaddingRight());

		// Header row reuses the top list row layout for the current user. Tapping it opens
		// GameActivity on this quiz, with QkMonthlyQuiz passed as the game type.
		mMyplacementHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.top_list_users_row, (ViewGroup) findViewById(R.id.toplistCell), false);
		ImageView avatar = (ImageView) mMyplacementHeader.findViewById(R.id.avatarImage);
		AvatarFactory.setAvatarForUser(this, avatar, mUser, false);
		mMyplacementHeader.setBackgroundResource(R.drawable.generic_button_selector);
		TextView mTextView = ((TextView) mMyplacementHeader.findViewById(R.id.usernameText));
		mMyplacementHeader.setPadding(mMyplacementHeader.getPaddingLeft(), 0, mMyplacementHeader.getPaddingRight(), 0);
		mMyplacementHeader.setClickable(true);
		mMyplacementHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent gameIntent = new Intent(MonthlyQuizTopListActivity.this, GameActivity.class);
				gameIntent.putExtra(DatabaseHandler.KEY_GAME_ID, gameId);
				gameIntent.putExtra("game_type", QkMonthlyQuiz.class);
				gameIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
				startActivity(gameIntent);
			}
		});

		TextView mSubTextView = (TextView) mMyplacementHeader.findViewById(R.id.usernameSubText);
		QkMonthlyQuiz quiz1 = getQuiz();
		this.mQuizHasFinished = quiz1.shouldShowGameFinishedDialog();
		mTextView.setText(mUser.getName());
		// The submission time appears only when the quiz has finished, the user did not time out,
		// and the answers carry a submission date; if any of these is missing the "not yet
		// submitted" text is shown.
		mSubTextView.setText(
				this.mQuizHasFinished && !quiz1.youTimedOut() && quiz1.getAnswers() != null && quiz1.getAnswers().getSubmissionDate() != null
				? String.format(getString(R.string.monthly_quiz_submitted_at), SUBMISSION_FORMAT.format(quiz1.getAnswers().getSubmissionDate()))
				: getString(R.string.monthly_quiz_not_yet_submitted));
		mPosText = (TextView) mMyplacementHeader.findViewById(R.id.posText);
		// mQuiz is the same object as quiz1 here because getQuiz stored it. This starts as the
		// global ranking; friends mode later replaces it with the user's position in the friends
		// list.
		mPosText.setText(this.mQuizHasFinished && !mQuiz.youTimedOut() ? String.valueOf(quiz1.getYourRanking()) : "-");
		TextView mScoreText = (TextView) mMyplacementHeader.findViewById(R.id.scoreText);
		mScoreText.setText(this.mQuizHasFinished && !quiz1.youTimedOut() ? String.valueOf(quiz1.getMyScore()) : "-");

		mButtonContainer = new LinearLayout(this);
		mButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		containerParams.gravity = Gravity.CENTER_HORIZONTAL;
		containerParams.topMargin = DpHelper.asIntPixels(25, this);
		containerParams.bottomMargin = DpHelper.asIntPixels(10, this);
		mButtonContainer.setLayoutParams(containerParams);

		// Each toggle keeps its selected state as a Boolean tag. Tapping the selected one does
		// nothing. Tapping the other swaps tags and backgrounds, sets mode and reloads.
		this.mAllPlayersButton = getListToggler(getString(R.string.monthly_quiz_players_from_country), false, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = (Boolean) v.getTag();
				if (!selected) {
					if (!isRunningFriendsTopListRequest) { // ignored while the friends list is still loading
						mInviteButton.setVisibility(View.GONE);
						// The rank meter is shown only in the all-players mode; the friends toggle
						// hides it.
						mStatsMan.setVisibility(View.VISIBLE);
						v.setTag(true);
						v.setBackgroundResource(R.drawable.generic_black_button_down);
						mMyFriendsButton.setTag(false);
						mMyFriendsButton.setBackgroundResource(R.drawable.generic_black_button_up);
						mode = LIST_ALL;
						loadContent();
					}
				}
			}
		});
		this.mMyFriendsButton = getListToggler(getString(R.string.monthly_quiz_my_friends), true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = (Boolean) v.getTag();
				if (!selected) {
					if (!isRunningTopListRequest) { // ignored while the global list is still loading
						mInviteButton.setVisibility(View.GONE);
						mStatsMan.setVisibility(View.GONE);
						v.setTag(true);
						v.setBackgroundResource(R.drawable.generic_black_button_down);
						mAllPlayersButton.setTag(false);
						mAllPlayersButton.setBackgroundResource(R.drawable.generic_black_button_up);
						mode = LIST_FRIENDS;
						loadContent();
					}
				}
			}
		});

		// The friends toggle is added first, so it sits on the left.
		mButtonContainer.addView(this.mMyFriendsButton);
		mButtonContainer.addView(this.mAllPlayersButton);

		// The extra views go into the parent of topListHeader in this order: header row, toggles,
		// rank meter panel. Without that header none of them is added and the meter is not laid
		// out.
		View text = findViewById(R.id.topListHeader);
		ViewGroup parent = text != null ? (ViewGroup) ((View) text.getParent()) : null;
		if (parent != null) {
			mStatsMan = (ViewGroup) getLayoutInflater().inflate(R.layout.statistics_footer, parent, false);
			mStatsMan.findViewById(R.id.stats_container).setBackgroundResource(R.drawable.rectangle_rounded_corners);
			mStatsMan.findViewById(R.id.stats_divider).setVisibility(View.GONE);
			mStatsMan.setVisibility(View.GONE);
			parent.addView(mMyplacementHeader);
			parent.addView(this.mButtonContainer);
			parent.addView(mStatsMan);
			// The meter views are looked up only after mStatsMan is attached, because findViewById
			// searches the activity's view tree.
			mStatsMeterView = (RelativeLayout) findViewById(R.id.stats_meter);
			mStatsArrow = findViewById(R.id.stats_arrow);
			mStatMeterImageView = (ImageView) findViewById(R.id.statsMeterImageView);
			mCurrentPlayerNumber = (CustomFontTextView) findViewById(R.id.typefacedTextView1);
			mBottomPlayerNumber = (CustomFontTextView) findViewById(R.id.typefacedTextView2);
			mTopPlayerNumber = (CustomFontTextView) findViewById(R.id.typefacedTextView3);
			refreshUserStats();
		}

		// The adapter is attached before the first loadContent, so updateListView always has an
		// adapter to fill.
		this.topListAdapter = new MonthlyQuizTopListAdapter(this);
		listView.setAdapter(this.topListAdapter);
		loadContent();
	}

	/**
	 * Sizes the meter image to the panel and places the arrow along it by rank, with "1" at the
	 * right end and the player count at the left end.
	 */
	private void refreshUserStats() {
		int ranking = (int) mQuiz.getYourRanking();
		int nUsers = (int) mQuiz.getNumberOfPlayers();

		RelativeLayout.LayoutParams statsField = (RelativeLayout.LayoutParams) mStatMeterImageView.getLayoutParams();
		RelativeLayout.LayoutParams bottomPlayerNumberParams = (RelativeLayout.LayoutParams) mBottomPlayerNumber.getLayoutParams();
		RelativeLayout.LayoutParams topPlayerNumberParams = (RelativeLayout.LayoutParams) mTopPlayerNumber.getLayoutParams();

		RelativeLayout.LayoutParams statsArrowParams = (RelativeLayout.LayoutParams) mStatsArrow.getLayoutParams();

		// Inner width of the rounded panel: screen width minus two side margins and two panel
		// paddings.
		int rectangleWidth = screenWidth - (int) (getResources().getDimension(R.dimen.qk_side_margin) * 2);
		rectangleWidth -= (int) (getResources().getDimension(R.dimen.qk_rectangle_padding) * 2);

		// The meter takes 80% of that width and is centred; with 1000 px the field is 800 px and
		// the left margin is 100 px.
		int statsFieldWidth = (int) (rectangleWidth * 0.8f);
		int statsLeftMargin = (int) ((rectangleWidth - statsFieldWidth) / 2f);

		statsField.width = statsFieldWidth;
		// The height keeps the drawable's aspect ratio; an aspect ratio of 4 gives 800 / 4 = 200
		// px.
		statsField.height = (int) (statsFieldWidth * (1 / FeoGraphicsHelper.getAspectRatio(this, R.drawable.stats_meter)));

		statsField.setMargins(statsLeftMargin, 0, 0, 0);

		// The end labels are inset by half the meter's margin, 50 px in the example: the bottom
		// label from the left and the top label from the right.
		int playerNumberMargin = (int) (statsLeftMargin / 2);
		// The arrow moves right as rank improves. Rank 25 of 100 gives winRatio 0.25 and
		// floor(0.75 * 800) = 600. A 40 px arrow then gets 100 - 20 + 600 = 680, which puts its
		// centre at 700.
		double winRatio = (double) ranking / (double) nUsers;
		int statsArrowLeftMargin = (int) (statsLeftMargin - (statsArrowParams.width / (float) 2)
				+ Math.floor((1 - winRatio) * statsFieldWidth));

		bottomPlayerNumberParams.setMargins(playerNumberMargin, 0, 0, 0);
		topPlayerNumberParams.setMargins(0, 0, playerNumberMargin, 0);

		statsArrowParams.setMargins(statsArrowLeftMargin, 0, 0, 0);

		mStatMeterImageView.setLayoutParams(statsField);
		mBottomPlayerNumber.setLayoutParams(bottomPlayerNumberParams);
		mTopPlayerNumber.setLayoutParams(topPlayerNumberParams);

		// The right label is always 1 and the left label is the player count, which matches the
		// direction the arrow moves.
		mTopPlayerNumber.setText(String.valueOf(1));
		mBottomPlayerNumber.setText(String.valueOf(nUsers));
		mCurrentPlayerNumber.setText(String.valueOf(ranking));

		mStatsArrow.setLayoutParams(statsArrowParams);
		mStatsArrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds one mode toggle as a bold white TextView. The tag holds the selected flag read by the
	 * click listeners, and the background shows the down or up state.
	 */
	private View getListToggler(@NonNull String localizedString, boolean selected, @NonNull View.OnClickListener onClickListener) {
		TextView textView = new TextView(this);
		textView.setText(localizedString);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setBackgroundResource(selected ? R.drawable.generic_black_button_down : R.drawable.generic_black_button_up);
		textView.setClickable(true);
		textView.setTag(selected);
		textView.setOnClickListener(onClickListener);
		FeoGraphicsHelper.addBlueStyle(textView);
		textView.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
		return textView;
	}

	@Override
	protected String getHeaderTitle() {
		// The quiz name is put into the localized title format.
		return String.format(getString(R.string.monthly_quiz_top_50), getQuiz().getName());
	}

	@Override
	protected String getSubHeaderTitle() {
		return String.format(getString(R.string.monthly_quiz_top_list_subtitle), getQuiz().getName());
	}

	/**
	 * Reloads the list for the current mode. Each request sets its running flag first and clears
	 * it in onFinish, and each success handler checks mode again, so a response that arrives after
	 * the user switched modes does not touch the list.
	 */
	@Override
	protected void loadContent() {
		// Same lazy load as getQuiz, but through SQLiteModel.getSingle.
		if (this.mQuiz == null) {
			this.gameId = getIntent().getLongExtra("quiz_id", 0);
			mQuiz = SQLiteModel.getSingle(this, this.gameId, QkMonthlyQuiz.class);
		}
		getCurrentUser();
		// The prompt is hidden while loading; the friends success handler shows it again when it
		// is needed.
		if (mConnectText != null && mConnectButton != null) {
			mConnectText.setVisibility(View.GONE);
			mConnectButton.setVisibility(View.GONE);
		}

		switch (mode) {
			case LIST_FRIENDS:
				isRunningFriendsTopListRequest = true;
				// Without a Facebook link, the friends top list is still requested, with an empty
				// friend id list; the response decides whether the connect prompt is shown.
				if (!mUser.isConnectedToFacebook()) {
					QkApiWrapper.getInstance(this).getFriendsQuizTopList(mQuiz.getStringId(), new ArrayList<Long>()).enqueue(
							new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
								@Override
								protected void onApiSuccess(JSONObject responseBody) {
									initGUI();
									// Server finish dates are parsed as UTC in the
									// "yyyy-MM-dd'T'HH:mm:ss" form.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
									sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

									JSONArray jsonArr = responseBody.optJSONArray("toplist");
									List<TopListItem> users = new ArrayList<>();
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject obj = jsonArr.optJSONObject(i);
										// An entry whose finish_date fails to parse is logged and
										// skipped, so the list can be shorter than toplist, and
										// later entries move up one place.
										try {
											users.add(
													new TopListItem("", QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")),
															sdf.parse(obj.optString("finish_date")),
															obj.optInt("score")));
										}
										catch (ParseException e) {
											e.printStackTrace();
										}
									}
									// pos is the user's 1-based index in the list. If the user is
									// absent it ends at size + 1; for example, three friends
									// without the user gives 4.
									if (mode == LIST_FRIENDS) {
										int pos = 1;
										boolean containsSelf = false;
										for (TopListItem t : users) {
											if (t.getOpponent().getId() == mUser.getId()) {
												containsSelf = true;
												break;
											}
											pos++;
										}
										mPosText.setText(mQuizHasFinished && !mQuiz.youTimedOut() ? String.valueOf(pos) : "-");
										// The prompt replaces the list when it would show nobody
										// but the user: a list holding only the user, or an empty
										// list, shows the prompt and an empty list. Any other
										// friend in the list shows the list.
										if (containsSelf && users.size() == 1 || !containsSelf && users.size() == 0) {
											mConnectText.setVisibility(View.VISIBLE);
											mConnectButton.setVisibility(View.VISIBLE);
											updateListView(new ArrayList<TopListItem>());
										}
										else {
											mConnectText.setVisibility(View.GONE);
											mConnectButton.setVisibility(View.GONE);
											updateListView(users);
										}
									}
								}

								@Override
								protected void onFinish() {
									super.onFinish();
									// Clearing this in onFinish lets the all-players toggle
									// respond again.
									isRunningFriendsTopListRequest = false;
								}
							});
				}
				else {
					// For linked users, friends are fetched from the Graph. Null data is treated
					// as empty, so the top list request still goes out, with no ids.
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
						@Override
						public void onCompleted(JSONArray friendsData, GraphResponse response) {
							if (friendsData == null) {
								friendsData = new JSONArray();
							}
							List<Long> fids = new ArrayList<Long>();
							for (int i = 0; i < friendsData.length(); i++) {
								// Each friend's Graph "id" string is parsed to a long, and the
								// resulting list is sent as the friend ids.
								String fid = friendsData.optJSONObject(i).optString("id");
								fids.add(Long.parseLong(fid));
							}
							QkApiWrapper.getInstance(MonthlyQuizTopListActivity.this)
									.getFriendsQuizTopList(mQuiz.getStringId(), fids)
									.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(MonthlyQuizTopListActivity.this) {
										@Override
										protected void onApiSuccess(JSONObject responseBody) {
											initGUI();
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
											sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

											JSONArray jsonArr = responseBody.optJSONArray("toplist");
											List<TopListItem> users = new ArrayList<>();
											for (int i = 0; i < jsonArr.length(); i++) {
												JSONObject obj = jsonArr.optJSONObject(i);
												try {
													users.add(
															new TopListItem("",
																	QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")),
																	sdf.parse(obj.optString("finish_date")),
																	obj.optInt("score")));
												}
												catch (ParseException e) {
													e.printStackTrace();
												}
											}

											// Same position count as the unlinked branch. Linked
											// users always see the invite row and the list as
											// returned, even when it is empty.
											if (mode == LIST_FRIENDS) {
												int pos = 1;
												for (TopListItem t : users) {
													if (t.getOpponent().getId() == mUser.getId()) {
														break;
													}
													pos++;
												}
												mPosText.setText(mQuizHasFinished && !mQuiz.youTimedOut() ? String.valueOf(pos) : "-");
												mInviteButton.setVisibility(View.VISIBLE);

												updateListView(users);
											}
										}

										@Override
										protected void onFinish() {
											super.onFinish();
											isRunningFriendsTopListRequest = false;
										}
									});
						}
					});
					// The Graph request runs asynchronously and the top list request starts only
					// in its callback, so the friends flag stays set across both calls.
					request.executeAsync();
				}
				break;
			case LIST_ALL:
				// Global mode fetches the quiz's top list with no friend filter.
				isRunningTopListRequest = true;
				QkApiWrapper.getInstance(this).getGlobalQuizTopList(mQuiz.getStringId()).enqueue(
						new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
							@Override
							protected void onApiSuccess(JSONObject responseBody) {
								initGUI();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

								JSONArray jsonArr = responseBody.optJSONArray("toplist");
								List<TopListItem> users = new ArrayList<>();
								for (int i = 0; i < jsonArr.length(); i++) {
									JSONObject obj = jsonArr.optJSONObject(i);
									try {
										users.add(new TopListItem("", QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")),
												sdf.parse(obj.optString("finish_date")), obj.optInt("score")));
									}
									catch (ParseException e) {
										e.printStackTrace();
									}
								}
								// The header rank comes from the quiz's stored ranking rather than
								// from a list index.
								if (mode == LIST_ALL) {
									updateListView(users);
									mPosText.setText(mQuizHasFinished && !mQuiz.youTimedOut() ? String.valueOf(mQuiz.getYourRanking()) : "-");
								}
							}

							@Override
							protected void onFinish() {
								super.onFinish();
								isRunningTopListRequest = false;
							}
						});
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mFacebookHelper != null) {
			mFacebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * One flag per request kind; each toggle checks the flag of the other mode before switching.
	 */
	private volatile boolean isRunningTopListRequest;
	private volatile boolean isRunningFriendsTopListRequest;

	/**
	 * After Facebook login, sends the Facebook id and the current access token to the server. On
	 * success it saves the returned user, reloads mUser so isConnectedToFacebook reflects the
	 * link, and reloads the list. A null id skips all of this.
	 */
	private void updateUserWithFacebookId(String fbId) {
		if (fbId != null) {
			QkApiWrapper.getInstance(this).addFacebookId(this, fbId, AccessToken.getCurrentAccessToken().getToken()).enqueue(
					new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							DatabaseHandler handler = new DatabaseHandler(MonthlyQuizTopListActivity.this);
							QkGaeJsonHelper.saveUserRequest(MonthlyQuizTopListActivity.this, responseBody, handler);
							MonthlyQuizTopListActivity.this.mUser = handler.getUser(mUser.getId());
							loadContent();
						}
					});
		}
	}

	/**
	 * Listener callbacks this screen does not react to; only facebookLoginSucceeded does any work.
	 */
	@Override
	public void fetchUserInfoStart() {

	}

	@Override
	public void fetchUserInfoFinished() {

	}

	@Override
	public void friendListReceived(List<String> friendIds, Map<String, String> friendMap, List<FacebookFriend> friends) {

	}

	@Override
	public void facebookLoginSucceeded(String fbId, String email, String firstName, String accessToken) {
		updateUserWithFacebookId(fbId);
	}

	@Override
	public void connectionError() {

	}

	@Override
	public void onCancel() {

	}

	/**
	 * Adapter whose rows show a medal in place of the position number on the first three rows.
	 */
	private class MonthlyQuizTopListAdapter extends TopListAdapter {

		public MonthlyQuizTopListAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// For a new row, the base row comes from super, and the position text is moved into a
			// RelativeLayout, centred over a medal image, at its old child index. The views are
			// cached in a ViewHolder on the tag, so recycled rows skip this setup.
			if (convertView == null) {
				convertView = super.getView(position, null, parent);
				convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(), 0);
				RelativeLayout container = new RelativeLayout(MonthlyQuizTopListActivity.this.getContext());
				LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				clp.gravity = Gravity.CENTER_VERTICAL;
				container.setLayoutParams(clp);
				TextView posText = (TextView) convertView.findViewById(R.id.posText);
				TextView nameText = (TextView) convertView.findViewById(R.id.usernameText);
				TextView ratingText = (TextView) convertView.findViewById(R.id.scoreText);
				TextView nameSubText = (TextView) convertView.findViewById(R.id.usernameSubText);
				ViewGroup textParent = (ViewGroup) posText.getParent();

				ImageView image = new ImageView(MonthlyQuizTopListActivity.this);
				ImageView avatar = (ImageView) convertView.findViewById(R.id.avatarImage);

				RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				ip.addRule(RelativeLayout.CENTER_IN_PARENT);

				nameSubText.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				int posIndex = textParent.indexOfChild(posText);

				rp.addRule(RelativeLayout.CENTER_IN_PARENT);

				textParent.removeView(posText);

				image.setLayoutParams(ip);
				// Bronze is only the starting image; the binding below sets the image for each
				// position.
				image.setImageResource(R.drawable.stats_rating_monthly_quiz_bronze_medal);
				container.addView(image);

				container.addView(posText, rp);

				textParent.addView(container, posIndex);

				holder = new ViewHolder(posText, ratingText, nameText, nameSubText, image, avatar);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			TopListItem listItem = listItems.get(position);
			AvatarFactory.setAvatarForUser(MonthlyQuizTopListActivity.this.getContext(), holder.avatar, listItem.getOpponent(), false);
			holder.nameTextView.setText(listItem.getOpponent().getName());
			holder.ratingTextView.setText(String.valueOf(listItem.getScore()));
			// The submission time line is shown only in global mode; friends rows hide it.
			if (mode == LIST_ALL) {
				holder.nameSubTextView.setVisibility(View.VISIBLE);
				holder.nameSubTextView.setText(String.format(getString(R.string.monthly_quiz_submitted_at), SUBMISSION_FORMAT.format(
						listItem.getSubmissionDate())));
			}
			else {
				holder.nameSubTextView.setVisibility(View.GONE);
			}
			// Positions 0 to 2 show gold, silver and bronze with the number hidden; later rows
			// show position + 1 with the image hidden. INVISIBLE rather than GONE keeps each
			// view's space, so every row keeps the same layout.
			switch (position) {
				case 0:
					holder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_gold_medal);
					holder.posTextView.setVisibility(View.INVISIBLE);
					holder.imageView.setVisibility(View.VISIBLE);
					break;
				case 1:
					holder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_silver_medal);
					holder.posTextView.setVisibility(View.INVISIBLE);
					holder.imageView.setVisibility(View.VISIBLE);

					break;
				case 2:
					holder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_bronze_medal);
					holder.posTextView.setVisibility(View.INVISIBLE);
					holder.imageView.setVisibility(View.VISIBLE);

					break;
				default:
					holder.posTextView.setText(String.format("%d", position + 1));
					holder.posTextView.setVisibility(View.VISIBLE);
					holder.imageView.setVisibility(View.INVISIBLE);
					break;
			}

			return convertView;
		}

	}

	/**
	 * Holds a row's views, found once when the row is created.
	 */
	private class ViewHolder {
		final TextView posTextView;
		final TextView ratingTextView;
		final TextView nameTextView;
		final TextView nameSubTextView;
		final ImageView imageView;
		final ImageView avatar;

		ViewHolder(TextView posTextView, TextView ratingTextView, TextView nameTextView, TextView nameSubTextView, ImageView imageView,
				ImageView avatar) {
			this.posTextView = posTextView;
			this.ratingTextView = ratingTextView;
			this.nameTextView = nameTextView;
			this.nameSubTextView = nameSubTextView;
			this.imageView = imageView;
			this.avatar = avatar;
		}
	}
}
