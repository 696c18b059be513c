/*
 * Shows the monthly-quiz leaderboards in a two-page ViewPager. The first page lists friends'
 * scores for the quiz whose id arrives in the intent. The second lists a yearly friends toplist
 * below the user's unfinished quizzes. Each page fetches its rows through QkApiWrapper: when the
 * user is connected, the Facebook Graph API is asked for friend ids first; otherwise an empty id
 * list is sent. The parsed TopListItem rows go to a MonthlyQuizTopListAdapter. A loader re-reads
 * the latest and unfinished quizzes on each resume, and mCurrentTab is shared state that the tab
 * listener sets before loadContent and the row adapter reads.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.act.newgame.ShareActivity;
import se.brisatra.quizkampen.adapters.QkCellHelper;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.ToggleEditModeClick;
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
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.SlidingTabLayout;

/**
 * Acts as its own loader callback for the unfinished-quiz list and as the listener for login
 * events from the Facebook helper created by the connect dialog.
 */
public class AggregatedMonthlyQuizTopListActivity extends QkBackgroundActivity implements LoaderManager.LoaderCallbacks<List<QkMonthlyQuiz>>, QkFacebookListener {
	/**
	 * Page indices of the ViewPager; they match the child order MonthlyQuizAdapter returns and the
	 * values compared against mCurrentTab.
	 */
	private static final int TAB_LATEST = 0;
	private static final int TAB_HISTORY = 1;

	/**
	 * Quiz id taken from the quiz_id extra; it is 0 when the extra is absent.
	 */
	private long gameId;
	private LinearLayout mMyplacementHeader;
	private SlidingTabLayout mSlidingTabs;
	private ViewPager mPager;
	/**
	 * Currently selected page. loadContent reads it to pick which request to send, and the row
	 * adapter reads it to choose the row layout, so it must be set before either runs.
	 */
	private int mCurrentTab = TAB_LATEST;
	/**
	 * Written on the loader's background thread and read in onLoadFinished to decide whether any
	 * quiz remains to show.
	 */
	private QkMonthlyQuiz mLatestQuiz;
	/**
	 * Holds the list from QkMonthlyQuiz.getAllUnfinished, kept so the show all / show less toggle
	 * can refill the rows from it later.
	 */
	private List<QkMonthlyQuiz> mFinishedQuizzes;
	private ListView mLatest;
	private ListView mHistory;
	private RelativeLayout mStatsMeterView;
	private ImageView mStatMeterImageView;
	private View mStatsArrow;
	private CustomFontTextView mCurrentPlayerNumber;
	private CustomFontTextView mBottomPlayerNumber;
	private CustomFontTextView mTopPlayerNumber;
	private User mUser;
	private ViewGroup mStatsFooter;
	/**
	 * Loaded lazily by getQuiz. Most code reads this field directly, so getQuiz must have run
	 * first, as onCreate ensures.
	 */
	private QkMonthlyQuiz mQuiz;
	private MonthlyQuizTopListAdapter mLatestAdapter;
	private MonthlyQuizTopListAdapter mHistoryAdapter;
	/**
	 * Vertical holder for the quiz rows on the second page. It is added once as a list header and
	 * refilled by populateQuizzes.
	 */
	private LinearLayout mOldQuizzesContainer;
	private boolean mQuizHasFinished;
	/**
	 * False until the first onLoadFinished has built the second page's headers; later loads only
	 * refresh the quiz rows.
	 */
	private boolean mIspopulated;
	private QkHeaderView mHv;
	private TextView mCategoryStatTitle;
	private ViewGroup mLatestHeader;
	private ViewGroup mHistoryHeader;
	private ViewGroup mInviteButton;
	/**
	 * Created only when the user agrees to connect, so it stays null until then and
	 * onActivityResult forwards nothing.
	 */
	private AbstractFacebookHelper mFacebookHelper;
	private TextView mConnectText;
	private ViewGroup mConnectButton;
	private int mCurrentQuizIndex = 2;
	private LinearLayout mButtonContainer;

	/**
	 * Loads the quiz once from the quiz_id extra and caches it; later calls return the cached
	 * object without reading the intent again.
	 */
	@SuppressWarnings("ConstantConditions")
	private QkMonthlyQuiz getQuiz() {
		if(mQuiz == null) {
			gameId = getIntent().getLongExtra("quiz_id", 0);
			mQuiz = QkMonthlyQuiz.getSingle(this, Long.valueOf(gameId));
		}
		return mQuiz;
	}

	/**
	 * Looks up the user whose id comes in the user-id extra in the local database on the first
	 * call, and caches it for later calls.
	 */
	private User getIntentUser() {
		if (mUser == null) {
			mUser = new DatabaseHandler(this).getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
		}
		return mUser;
	}

	/**
	 * Builds both pages' headers and footers before any adapter is attached, then starts the quiz
	 * loader, positions the rank meter and loads the first page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monthly_quiz_top_list);

		// Pre-fetch
		getQuiz();
		// Both lookups happen here because the code below and the click listeners use mQuiz and
		// mUser directly rather than through the getters.
		getIntentUser();

		mPager = (ViewPager) findViewById(R.id.pager);
		// The pager adapter hands back the pager's existing child views, so the two ListViews
		// declared in the layout become the pages.
		mPager.setAdapter(new MonthlyQuizAdapter());
		// A limit of 2 keeps both pages alive at once. The pager therefore never destroys a page,
		// and MonthlyQuizAdapter has no destroyItem override.
		mPager.setOffscreenPageLimit(2);

		mSlidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mSlidingTabs.setViewPager(mPager);
		mSlidingTabs.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.default_background));
		mSlidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// The index is stored before loadContent so that the request matches the newly shown
			// page; every tab switch triggers a fresh fetch.
			@Override
			public void onPageSelected(int position) {
				mCurrentTab = position;
				loadContent();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		mQuizHasFinished = mQuiz.shouldShowGameFinishedDialog();

		mLatest = (ListView) findViewById(R.id.latest);
		mLatestHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.monthly_quiz_latest_list_header, mLatest, false);

		// Formats the start of the quiz's published date range as a full month name in the default
		// locale.
		DateFormat df = new SimpleDateFormat("MMMM", Locale.getDefault());
		((TextView) mLatestHeader.findViewById(R.id.quiz_name)).setText(mQuiz.getName());
		((TextView) mLatestHeader.findViewById(R.id.quiz_month)).setText(df.format(mQuiz.getPublishedDaterange().getLower()));

		// The stats block is inflated against the latest list but is later inserted into its
		// header, not added as a list footer.
		mStatsFooter = (ViewGroup) getLayoutInflater().inflate(R.layout.statistics_footer, mLatest, false);
		// Sets a 10 dp padding on all four sides of the stats title.
		int categoryStatTitlePadding = DpHelper.asIntPixels(10, this);
		TextView categoryStatTitle = (TextView) mStatsFooter.findViewById(R.id.categoryStatTitle);
		categoryStatTitle.setTextSize(16);
		categoryStatTitle.setTypeface(null, Typeface.BOLD);
		categoryStatTitle.setTextColor(Color.parseColor("#EEFFFFFF"));
		categoryStatTitle.setPadding(categoryStatTitlePadding, categoryStatTitlePadding, categoryStatTitlePadding, categoryStatTitlePadding);
		// With fewer than 18 stored answers, the stats block is hidden and a row that opens this
		// quiz is inserted into the header instead.
		if (mQuiz.getMonthlyQuizAnswers().size() < 18) {
			mLatestHeader.findViewById(R.id.toplist_for_friends_text).setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
			// Gives the row date as an abbreviated month and a year; this formatter takes the
			// default locale.
			DateFormat df2 = new SimpleDateFormat("MMM. yyyy");
			mStatsFooter.setVisibility(View.GONE);
			ViewGroup listItem = (ViewGroup) getLayoutInflater().inflate(R.layout.qk_list_game_table_item, mHistory, false);
			listItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens this quiz in GameActivity as a monthly-quiz game for the intent's
					// user.
					Intent gameIntent = new Intent(AggregatedMonthlyQuizTopListActivity.this, GameActivity.class);
					gameIntent.putExtra(GameActivity.KEY_GAME_ID, mQuiz.getId());
					gameIntent.putExtra(GameActivity.KEY_USER_ID, getIntentUser().getId());
					gameIntent.putExtra("game_type", QkMonthlyQuiz.class);
					startActivity(gameIntent);
				}
			});

			TextView topText = (TextView) listItem.findViewById(R.id.topText);
			TextView centerText = (TextView) listItem.findViewById(R.id.centerText);
			TextView centerSpanText = (TextView) listItem.findViewById(R.id.centerSpanText);
			TextView bottomText = (TextView) listItem.findViewById(R.id.bottomText);
			TextView rightTopText = (TextView) listItem.findViewById(R.id.rightTopText);
			TextView rightBottomText = (TextView) listItem.findViewById(R.id.rightBottomText);
			ImageView avatarImage = (ImageView) listItem.findViewById(R.id.avatarImage);
			ImageView play = (ImageView) listItem.findViewById(R.id.play);
			ImageView chat = (ImageView) listItem.findViewById(R.id.chatNotification);
			ImageView centerImage = (ImageView) listItem.findViewById(R.id.centerImage);

			// The row's top line shows the quiz's publish month, the centre shows its name, and
			// the avatar slot shows a flag image.
			topText.setText(df2.format(mQuiz.getPublishedDaterange().getLower()));
			centerSpanText.setVisibility(View.GONE);
			avatarImage.setImageResource(R.drawable.flag_with_pole);
			rightTopText.setVisibility(View.GONE);
			rightBottomText.setVisibility(View.GONE);
			chat.setVisibility(View.GONE);
			centerImage.setVisibility(View.GONE);
			centerText.setText(mQuiz.getName());

			FeoGraphicsHelper.addGameCellStyle2(topText);
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			FeoGraphicsHelper.addGameCellStyle1(rightTopText);
			FeoGraphicsHelper.addGameCellStyle2(bottomText);

			// The name uses the theme's nickname font size in pixels, in bold.
			centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.font_size_nickname));
			centerText.setTypeface(FeoGraphicsHelper.getBoldFont(this));
			play.setImageResource(R.drawable.gametable_ready_arrows);
			// Styles the row as a monthly-quiz cell drawn for this quiz.
			QkCellHelper.setMonthlyQuizBg(listItem, QkCellHelper.QkCellType.ROUND_1_2, mQuiz);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = DpHelper.asIntPixels(20, this);
			// Inserted at child index 2 of the latest header, with a 20 dp gap below.
			mLatestHeader.addView(listItem, 2, params);
		}

		// This footer section holds the optional Facebook connect controls, followed by the invite
		// button.
		final ViewGroup inviteSection = (ViewGroup) getLayoutInflater().inflate(R.layout.monthly_quiz_latest_invite_section, mLatest, false);
		int padding = DpHelper.asIntPixels(10, this);

		// mInviteButton must be built before addFbConnectButton runs, because that method copies
		// its horizontal padding.
		mInviteButton = (ViewGroup) getLayoutInflater().inflate(R.layout.qk_basic_list_item, inviteSection, false);
		mInviteButton.setBackgroundResource(R.drawable.generic_button_selector);
		mInviteButton.setPadding(mInviteButton.getPaddingLeft(), padding, mInviteButton.getPaddingRight(), padding);
		((ImageView) mInviteButton.findViewById(R.id.icon)).setImageResource(R.drawable.users_invite_friends);
		TextView center = ((TextView) mInviteButton.findViewById(R.id.centerText));
		center.setTextColor(Color.WHITE);
		center.setText(R.string.share_invite_friends);

		TextView bottom = ((TextView) mInviteButton.findViewById(R.id.bottomText));
		bottom.setTextColor(Color.WHITE);
		bottom.setText(R.string.share_invite_friends_sub);

		mInviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the share screen for the current user so they can invite friends.
				Intent shareIntent = new Intent(AggregatedMonthlyQuizTopListActivity.this, ShareActivity.class);
				shareIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
				startActivity(shareIntent);
			}
		});

		// A 20 dp empty footer separates the toplist rows from the invite section.
		int dp20 = DpHelper.asIntPixels(20, this);
		View view = new View(this);
		view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp20));
		mLatest.addFooterView(view);

		// Connect controls are added only for users without Facebook. They go into the section
		// before the invite button, so they appear above it.
		if (!mUser.isConnectedToFacebook()) {
			addFbConnectButton(inviteSection);
		}

		inviteSection.addView(mInviteButton);
		mLatest.addFooterView(inviteSection);

		// This last footer holds an empty spacer view and the country leaderboard button, with 20
		// dp above the button.
		LinearLayout fillerView = new LinearLayout(this);
		fillerView.setOrientation(LinearLayout.VERTICAL);
		fillerView.addView(new View(this));

		AutoFitButton swedishTopListButton = new AutoFitButton(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp20;
		swedishTopListButton.setLayoutParams(params);
		swedishTopListButton.setText(getString(R.string.monthly_quiz_country_leaderboard_no_format));
		swedishTopListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opens the full toplist for this quiz in the all view, flagged as reached from
				// this aggregated screen.
				Intent intent = new Intent(AggregatedMonthlyQuizTopListActivity.this, SingleMonthlyQuizTopListActivity.class);
				intent.putExtra("quiz_id", mQuiz.getId());
				intent.putExtra(SingleMonthlyQuizTopListActivity.INTENT_KEY_VIEW, SingleMonthlyQuizTopListActivity.VIEW_ALL);
				intent.putExtra("intent_key_from_aggregated", true);
				startActivity(intent);
			}
		});
		fillerView.addView(swedishTopListButton);
		mLatest.addFooterView(fillerView);

		// Headers are added here, before setAdapter is called further down.
		mLatest.addHeaderView(mLatestHeader);
		// The stats block goes one past the index of the quiz_month view among the header's
		// children. indexOfChild gives -1 for a view that is not a child of the header, which
		// would put the block at index 0.
		mLatestHeader.addView(mStatsFooter, mLatestHeader.indexOfChild(findViewById(R.id.quiz_month)) + 1);
		// The stats card is restyled to sit as a top card: rounded top corners, no bottom margin
		// and no divider.
		mStatsFooter.findViewById(R.id.stats_container).setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
		((ViewGroup.MarginLayoutParams) mStatsFooter.findViewById(R.id.stats_container).getLayoutParams()).bottomMargin = 0;
		mStatsFooter.findViewById(R.id.stats_divider).setVisibility(View.GONE);
		// The meter views are found through the activity's view lookup and are sized and placed by
		// refreshUserStats.
		mStatsMeterView = (RelativeLayout) findViewById(R.id.stats_meter);
		mStatsArrow = findViewById(R.id.stats_arrow);
		mStatMeterImageView = (ImageView) findViewById(R.id.statsMeterImageView);
		mCurrentPlayerNumber = (CustomFontTextView) findViewById(R.id.typefacedTextView1);
		mBottomPlayerNumber = (CustomFontTextView) findViewById(R.id.typefacedTextView2);
		mTopPlayerNumber = (CustomFontTextView) findViewById(R.id.typefacedTextView3);

		// Assigned inline so that loadContent's callbacks can refresh it.
		mLatest.setAdapter(mLatestAdapter = new MonthlyQuizTopListAdapter(this));
		// Container for the unfinished-quiz rows; it is attached to the second page in the first
		// onLoadFinished.
		mOldQuizzesContainer = new LinearLayout(this);
		mOldQuizzesContainer.setOrientation(LinearLayout.VERTICAL);

		// The second page's adapter is created only in the first onLoadFinished, after its headers
		// exist.
		mHistory = (ListView) findViewById(R.id.history);
		// Starts the AsyncTaskLoader, whose onStartLoading always forces a load.
		getSupportLoaderManager().initLoader(0, null, this);
		refreshUserStats();
		// Runs with mCurrentTab still at the first page, so the initial fetch fills the latest
		// list.
		loadContent();
	}

	/**
	 * Forwards activity results to the Facebook helper so that a login started from the connect
	 * dialog can finish and reach facebookLoginSucceeded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mFacebookHelper != null) {
			mFacebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Fetches the friends toplist for the selected page and passes it to that page's adapter.
	 * Without Facebook an empty friend-id list is sent; with Facebook the Graph friends request
	 * runs first and its ids are sent. All four branches parse the response the same way and apply
	 * the same rule for the empty-state text.
	 */
	@SuppressWarnings({"ConstantConditions", "unchecked"})
	private void loadContent() {
		switch (mCurrentTab) {
			case TAB_LATEST:
				if (!mUser.isConnectedToFacebook()) {
					// Requests this quiz's friends toplist with no Facebook friend ids; the
					// response is handled in the callback on success.
					QkApiWrapper.getInstance(this).getFriendsQuizTopList(mQuiz.getStringId(), new ArrayList<Long>()).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							// Finish dates arrive without a zone suffix and are read as UTC.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							JSONArray jsonArr = responseBody.optJSONArray("toplist");
							List<TopListItem> users = new ArrayList<>();
							// Each toplist entry becomes a row holding the user, the finish date
							// and the score. An entry whose date fails to parse is logged and left
							// out of the list.
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject obj = jsonArr.optJSONObject(i);
								try {
									users.add(new TopListItem("", QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")), sdf.parse(obj.optString("finish_date")), obj.optInt("score")));
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}

							// Looks for the current user by id. pos ends as their 1-based place,
							// or the list size plus one when they are absent; containsSelf records
							// whether they were found.
							int pos = 1;
							boolean containsSelf = false;
							for (TopListItem t : users) {
								if (t.getOpponent().getId() == mUser.getId()) {
									containsSelf = true;
									break;
								}
								pos++;
							}

							// The list is shown only if it holds at least one player other than
							// the current user. For example, [self] or [] shows the none-played
							// text and an empty list, while [self, friend] shows both rows.
							if (containsSelf && users.size() == 1 || (!containsSelf && users.size() == 0)) {
								mLatestHeader.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.VISIBLE);
								mLatestAdapter.refreshTopList(new ArrayList<TopListItem>());
							} else {
								mLatestHeader.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.GONE);
								mLatestAdapter.refreshTopList(users);
							}

						}

						@Override
						protected void onFinish() {
							super.onFinish();
						}
					});
				} else {
					// Uses the Facebook SDK's current access token; the friends request completes
					// asynchronously in its callback.
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
						@Override
						public void onCompleted(JSONArray friendsData, GraphResponse response) {
							// A missing Graph result is treated as no friends, so the toplist
							// request still goes out with an empty id list.
							if (friendsData == null) {
								friendsData = new JSONArray();
							}

							List<Long> fids = new ArrayList<>();
							// Each friend's id string must be numeric, since Long.parseLong
							// converts it to the id sent to the server.
							for (int i = 0; i < friendsData.length(); i++) {
								String fid = friendsData.optJSONObject(i).optString("id");
								fids.add(Long.parseLong(fid));
							}

							// Same toplist request as the branch without Facebook, but carrying
							// the Facebook friend ids.
							QkApiWrapper.getInstance(AggregatedMonthlyQuizTopListActivity.this).getFriendsQuizTopList(mQuiz.getStringId(), fids).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(AggregatedMonthlyQuizTopListActivity.this) {
								@Override
								protected void onApiSuccess(JSONObject responseBody) {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
									sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
									JSONArray jsonArr = responseBody.optJSONArray("toplist");
									List<TopListItem> users = new ArrayList<>();
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject obj = jsonArr.optJSONObject(i);
										try {
											users.add(new TopListItem("", QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")), sdf.parse(obj.optString("finish_date")), obj.optInt("score")));
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}

									int pos = 1;
									boolean containsSelf = false;
									for (TopListItem t : users) {
										if (t.getOpponent().getId() == mUser.getId()) {
											containsSelf = true;
											break;
										}
										pos++;
									}

									// Applies the same empty-state rule as the branch without
									// Facebook: at least one other player is needed before any row
									// is shown.
									if (containsSelf && users.size() == 1 || (!containsSelf && users.size() == 0)) {
										mLatestHeader.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.VISIBLE);
										mLatestAdapter.refreshTopList(new ArrayList<TopListItem>());
									} else {
										mLatestHeader.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.GONE);
										mLatestAdapter.refreshTopList(users);
									}

								}

								@Override
								protected void onFinish() {
									super.onFinish();
								}

							});

						}
					}).executeAsync();
				}
				break;
			case TAB_HISTORY:
				if (!mUser.isConnectedToFacebook()) {
					// Requests the yearly friends toplist, which is not tied to this quiz, with no
					// Facebook friend ids.
					QkApiWrapper.getInstance(this).getYearlyFriendsQuizTopLost(new ArrayList<Long>()).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							JSONArray jsonArr = responseBody.optJSONArray("toplist");
							List<TopListItem> users = new ArrayList<>();
							// History entries carry no finish date here, so each row gets the
							// current time. The score is the n_questions_correct count from the
							// entry's quiz_stats object.
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject obj = jsonArr.optJSONObject(i);
								JSONObject quizStats = obj.optJSONObject("quiz_stats");
								users.add(new TopListItem("", QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")), new Date(), quizStats.optInt("n_questions_correct")));
							}

							int pos = 1;
							boolean containsSelf = false;
							for (TopListItem t : users) {
								if (t.getOpponent().getId() == mUser.getId()) {
									containsSelf = true;
									break;
								}
								pos++;
							}

							// The empty-state text is looked up through the history ListView,
							// where the first onLoadFinished placed it inside a header.
							if (containsSelf && users.size() == 1 || (!containsSelf && users.size() == 0)) {
								// mHistoryAdapter is assigned at the end of the first
								// onLoadFinished; this branch refreshes that instance.
								mHistory.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.VISIBLE);
								mHistoryAdapter.refreshTopList(new ArrayList<TopListItem>());
							} else {
								mHistory.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.GONE);
								mHistoryAdapter.refreshTopList(users);
							}

						}

						@Override
						protected void onFinish() {
							super.onFinish();
						}
					});
				} else {
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
						// Same Graph friends request as on the latest page; its ids feed the
						// yearly toplist request.
						@Override
						public void onCompleted(JSONArray friendsData, GraphResponse response) {
							if (friendsData == null) {
								friendsData = new JSONArray();
							}

							List<Long> fids = new ArrayList<>();
							for (int i = 0; i < friendsData.length(); i++) {
								String fid = friendsData.optJSONObject(i).optString("id");
								fids.add(Long.parseLong(fid));
							}

							// History request carrying the Graph friend ids; it is parsed like the
							// branch without Facebook.
							QkApiWrapper.getInstance(AggregatedMonthlyQuizTopListActivity.this).getYearlyFriendsQuizTopLost(fids).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(AggregatedMonthlyQuizTopListActivity.this) {

								@Override
								protected void onApiSuccess(JSONObject responseBody) {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
									sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
									JSONArray jsonArr = responseBody.optJSONArray("toplist");
									List<TopListItem> users = new ArrayList<>();
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject obj = jsonArr.optJSONObject(i);
										JSONObject quizStats = obj.optJSONObject("quiz_stats");
										users.add(new TopListItem("", QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")), new Date(), quizStats.optInt("n_questions_correct")));
									}

									int pos = 1;
									boolean containsSelf = false;
									for (TopListItem t : users) {
										if (t.getOpponent().getId() == mUser.getId()) {
											containsSelf = true;
											break;
										}
										pos++;
									}

									if (containsSelf && users.size() == 1 || (!containsSelf && users.size() == 0)) {
										mHistory.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.VISIBLE);
										mHistoryAdapter.refreshTopList(new ArrayList<TopListItem>());
									} else {
										mHistory.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.GONE);
										mHistoryAdapter.refreshTopList(users);
									}

								}

								@Override
								protected void onFinish() {
									super.onFinish();
								}
							});

						}
					}).executeAsync();
				}
				break;
		}
	}

	/**
	 * Adds a hidden hint text and a connect button to the given container. Tapping the button asks
	 * for confirmation: No closes this screen, and Yes creates the Facebook helper and starts
	 * login. The login result returns through onActivityResult and facebookLoginSucceeded.
	 */
	private void addFbConnectButton(ViewGroup container) {
		mConnectText = new FeoAutoFitTextView2(this);
		mConnectText.setText(getString(R.string.monthly_quiz_no_facebook_friends));
		mConnectText.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER_VERTICAL;
		textParams.leftMargin = DpHelper.asIntPixels(20, this);
		textParams.bottomMargin = DpHelper.asIntPixels(20, this);

		mConnectText.setTextColor(Color.WHITE);

		mConnectText.setVisibility(View.GONE);

		container.addView(mConnectText, textParams);

		int padding = DpHelper.asIntPixels(10, this);

		// Reuses the basic list-item layout, showing only the Facebook icon and the connect label.
		mConnectButton = (ViewGroup) getLayoutInflater().inflate(R.layout.qk_basic_list_item, container, false);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
		buttonParams.bottomMargin = padding;
		mConnectButton.setBackgroundResource(R.drawable.generic_button_selector);
		// Copies the invite button's horizontal padding, so mInviteButton must already exist when
		// this runs.
		mConnectButton.setPadding(mInviteButton.getPaddingLeft(), padding, mInviteButton.getPaddingRight(), padding);
		((ImageView) mConnectButton.findViewById(R.id.icon)).setImageResource(R.drawable.users_facebook_avatar);
		TextView center = ((TextView) mConnectButton.findViewById(R.id.centerText));
		center.setTextColor(Color.WHITE);
		center.setText(R.string.general_connect);

		TextView bottom = ((TextView) mConnectButton.findViewById(R.id.bottomText));
		bottom.setVisibility(View.GONE);

		container.addView(mConnectButton, buttonParams);

		mConnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog's two buttons both pass the same trailing flags to addButton.
				final CustomDialog dialog = new CustomDialog.Builder(AggregatedMonthlyQuizTopListActivity.this)
						.withTitle(R.string.search_no_fb)
						.withText(R.string.search_want_fb_connect)
						.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.no), new View.OnClickListener() {
							@Override
							public void onClick(@NonNull View v) {
								// Declining closes the whole screen, not just the dialog.
								finish();
							}
						}, true, false)
						.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes), new View.OnClickListener() {
							@Override
							public void onClick(@NonNull View v) {
								// The helper is stored in the field so that onActivityResult can
								// hand it the login result.
								mFacebookHelper = new FacebookHelper(AggregatedMonthlyQuizTopListActivity.this);
								mFacebookHelper.login(AggregatedMonthlyQuizTopListActivity.this);
							}
						}, true, false)
						.build();

				// Click handlers already run on the UI thread, so runOnUiThread shows the dialog
				// straight away.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.show();
					}
				});
			}
		});
	}


	/**
	 * Sizes the rank meter to 80% of the card's inner width and slides the arrow along it by the
	 * user's rank. For example, an inner width of 1000 px gives an 800 px meter with a 100 px left
	 * margin. Rank 25 of 100 gives a ratio of 0.25, so with a 40 px arrow the margin is 100 - 20 +
	 * floor(0.75 * 800) = 680 px; a better rank moves the arrow further right.
	 */
	private void refreshUserStats() {
		RelativeLayout.LayoutParams statsField = (RelativeLayout.LayoutParams) mStatMeterImageView.getLayoutParams();
		RelativeLayout.LayoutParams bottomPlayerNumberParams = (RelativeLayout.LayoutParams) mBottomPlayerNumber.getLayoutParams();
		RelativeLayout.LayoutParams topPlayerNumberParams = (RelativeLayout.LayoutParams) mTopPlayerNumber.getLayoutParams();
		RelativeLayout.LayoutParams statsArrowParams = (RelativeLayout.LayoutParams) mStatsArrow.getLayoutParams();

		int ranking = (int) mQuiz.getYourRanking();
		int nUsers = (int) mQuiz.getNumberOfPlayers();

		// Inner card width: the screen width minus the side margin and the card padding, each
		// counted on both sides.
		int rectangleWidth = screenWidth - (int) (getResources().getDimension(R.dimen.qk_side_margin) * 2);
		rectangleWidth -= (int) (getResources().getDimension(R.dimen.qk_rectangle_padding) * 2);

		int statsFieldWidth = (int) (rectangleWidth * 0.8f);
		int statsLeftMargin = (int) ((rectangleWidth - statsFieldWidth) / 2f);

		statsField.width = statsFieldWidth;
		// Height is the meter width divided by the value getAspectRatio returns for the meter
		// drawable, which keeps the drawable's proportions.
		statsField.height = (int) (statsFieldWidth * (1f / FeoGraphicsHelper.getAspectRatio(this, R.drawable.stats_meter)));
		statsField.setMargins(statsLeftMargin, 0, 0, 0);

		// The end labels sit half the meter's left margin in from each side.
		int m1 = statsLeftMargin / 2;
		double winRatio = ranking / (double) nUsers;
		// Subtracting half the arrow's width centres the arrow on its computed point.
		int statsArrowLeftMargin = (int) ((statsLeftMargin - statsArrowParams.width / 2f) + Math.floor((1d - winRatio) * statsFieldWidth));

		bottomPlayerNumberParams.setMargins(m1, 0, 0, 0);
		topPlayerNumberParams.setMargins(0, 0, m1, 0);
		statsArrowParams.setMargins(statsArrowLeftMargin, 0, 0, 0);

		mStatMeterImageView.setLayoutParams(statsField);
		mBottomPlayerNumber.setLayoutParams(bottomPlayerNumberParams);
		mTopPlayerNumber.setLayoutParams(topPlayerNumberParams);
		// The right label shows first place and the left label the player count, matching the
		// direction the arrow moves.
		mTopPlayerNumber.setText(String.valueOf(1));
		mBottomPlayerNumber.setText(String.valueOf(nUsers));

		mCurrentPlayerNumber.setText(String.valueOf(ranking));
		mStatsArrow.setLayoutParams(statsArrowParams);
		mStatsArrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Restarting the loader instead of reusing it makes each resume read the quizzes again and
	 * rerun onLoadFinished.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Loads on every start. The background work stores the latest quiz in mLatestQuiz as a side
	 * effect and returns the unfinished quizzes.
	 */
	@Override
	public Loader<List<QkMonthlyQuiz>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<List<QkMonthlyQuiz>>(this) {
			@Override
			protected void onStartLoading() {
				forceLoad();
			}

			@Override
			public List<QkMonthlyQuiz> loadInBackground() {
				mLatestQuiz = QkMonthlyQuiz.getLatestQuiz(AggregatedMonthlyQuizTopListActivity.this);
				return QkMonthlyQuiz.getAllUnfinished(AggregatedMonthlyQuizTopListActivity.this);
			}
		};
	}

	/**
	 * Appends one tappable row per quiz to mOldQuizzesContainer, and callers clear the container
	 * first. Each row opens its quiz in GameActivity for the intent's user.
	 */
	private void populateQuizzes(List<QkMonthlyQuiz> quizzes) {
		DateFormat df2 = new SimpleDateFormat("MMM. yyyy");
		for (final QkMonthlyQuiz quiz : quizzes) {
			// Each quiz gets its own inflated row; the click listener captures that quiz, so rows
			// never share state.
			ViewGroup listItem = (ViewGroup) getLayoutInflater().inflate(R.layout.qk_list_game_table_item, mHistory, false);
			listItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent gameIntent = new Intent(AggregatedMonthlyQuizTopListActivity.this, GameActivity.class);
					gameIntent.putExtra(GameActivity.KEY_GAME_ID, quiz.getId());
					gameIntent.putExtra(GameActivity.KEY_USER_ID, getIntentUser().getId());
					gameIntent.putExtra("game_type", QkMonthlyQuiz.class);
					startActivity(gameIntent);
				}
			});

			TextView topText = (TextView) listItem.findViewById(R.id.topText);
			TextView centerText = (TextView) listItem.findViewById(R.id.centerText);
			TextView centerSpanText = (TextView) listItem.findViewById(R.id.centerSpanText);
			TextView bottomText = (TextView) listItem.findViewById(R.id.bottomText);
			TextView rightTopText = (TextView) listItem.findViewById(R.id.rightTopText);
			TextView rightBottomText = (TextView) listItem.findViewById(R.id.rightBottomText);
			ImageView avatarImage = (ImageView) listItem.findViewById(R.id.avatarImage);
			ImageView play = (ImageView) listItem.findViewById(R.id.play);
			ImageView chat = (ImageView) listItem.findViewById(R.id.chatNotification);
			ImageView centerImage = (ImageView) listItem.findViewById(R.id.centerImage);

			// The row shows the publish month and year on top and the quiz name in the centre; the
			// avatar and the side texts are hidden.
			topText.setText(df2.format(quiz.getPublishedDaterange().getLower()));

			centerSpanText.setVisibility(View.GONE);
			avatarImage.setVisibility(View.GONE);
			rightTopText.setVisibility(View.GONE);
			rightBottomText.setVisibility(View.GONE);
			chat.setVisibility(View.GONE);
			centerImage.setVisibility(View.GONE);
			centerText.setText(quiz.getName());

			FeoGraphicsHelper.addGameCellStyle2(topText);
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			FeoGraphicsHelper.addGameCellStyle1(rightTopText);
			FeoGraphicsHelper.addGameCellStyle2(bottomText);

			centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.font_size_nickname));
			centerText.setTypeface(FeoGraphicsHelper.getBoldFont(this));
			play.setImageResource(R.drawable.gametable_ready_arrows);

			// The row background is set as a first-round cell through the generic cell helper.
			QkCellHelper.setBg(listItem, QkCellHelper.QkCellType.ROUND_1_2, mHistoryAdapter, 0);

			mOldQuizzesContainer.addView(listItem);
		}
	}

	/**
	 * The first call builds the second page's headers in this order: the title header, the
	 * uncompleted-quizzes section header, the quiz-row container, and a filler holding the friends
	 * toplist texts. It sets the adapter after them. Later calls only show or hide the section
	 * header and refill the rows.
	 */
	@Override
	public void onLoadFinished(Loader<List<QkMonthlyQuiz>> loader, List<QkMonthlyQuiz> data) {

		// With no unfinished quiz and no latest quiz there is nothing to show. The user is sent to
		// the game table as a new task that clears the existing one, and this screen finishes.
		if (data.size() == 0 && mLatestQuiz == null) {
			Intent gameTableIntent = new Intent(this, GameTableActivity.class);
			gameTableIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
			gameTableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(gameTableIntent);
			finish();
		}

		mFinishedQuizzes = data;
		if (mIspopulated) {
			if (data.size() == 0) {
				if (mHv != null) {
					mHv.setVisibility(View.GONE);
				}
			} else {
				if (mHv != null) {
					mHv.setVisibility(View.VISIBLE);
				}
			}

			mOldQuizzesContainer.removeAllViews();
			// A reload shows at most three rows; for example, five quizzes give subList(0, 3),
			// which holds the first three.
			if (data.size() > 3) {
				populateQuizzes(mFinishedQuizzes.subList(0, 3));
			} else {
				populateQuizzes(mFinishedQuizzes);
			}
		} else {
			mIspopulated = true;
			// Reuses the latest-page header layout, retitled with the all-quizzes string and the
			// current year.
			mHistoryHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.monthly_quiz_latest_list_header, mLatest, false);

			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());

			((TextView) mHistoryHeader.findViewById(R.id.quiz_name)).setText(getString(R.string.monthly_quiz_all_quizzes));
			((TextView) mHistoryHeader.findViewById(R.id.quiz_month)).setText(String.valueOf(cal.get(Calendar.YEAR)));

			// The friends caption is given rounded top corners and moved out of the header into
			// the filler below the quiz rows, so the quiz list comes before the toplist caption.
			View friendsTopListText = mHistoryHeader.findViewById(R.id.toplist_for_friends_text);
			friendsTopListText.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
			mHistoryHeader.removeView(friendsTopListText);

			// The none-played text gets the history wording and is moved into the same filler;
			// loadContent later finds it through mHistory.
			View noneOfFriends = mHistoryHeader.findViewById(R.id.toplist_none_of_your_friends_have_played);
			((TextView) noneOfFriends).setText(R.string.monthly_quiz_none_of_your_friends_have_played_any);
			mHistoryHeader.removeView(noneOfFriends);

			mHistory.addHeaderView(mHistoryHeader);

			// Section header above the unfinished-quiz rows.
			mHv = new QkHeaderView(this, R.string.monthly_quiz_uncompleted, 0);

			// With more than three quizzes, a toggle is added: mode 1 fills in all of
			// mFinishedQuizzes, and any other mode fills in the first three.
			if (data.size() > 3) {
				mHv.setToggleEditUntoggledText(getString(R.string.monthly_quiz_show_all));
				mHv.setToggleEditToggledText(getString(R.string.monthly_quiz_show_less));

				mHv.setEditMode(new ToggleEditModeClick() {
					@Override
					public void onToggleButtonClick(int mode) {
						mOldQuizzesContainer.removeAllViews();
						if (mode == 1) {
							populateQuizzes(mFinishedQuizzes);
						} else {
							populateQuizzes(mFinishedQuizzes.subList(0, 3));
						}
					}
				});
			} else {
				// Three or fewer quizzes are all shown, with no toggle.
				populateQuizzes(data);
			}

			// The section header is hidden when there are no unfinished quizzes, and shown
			// otherwise.
			mHv.checkBg();
			mHistory.addHeaderView(mHv);
			mHistory.addHeaderView(mOldQuizzesContainer);

			if (data.size() == 0) {
				mHv.setVisibility(View.GONE);
			} else {
				mHv.setVisibility(View.VISIBLE);
			}

			// Filler with an empty spacer view, followed by the friends caption with 20 dp above
			// it and the none-played text.
			LinearLayout fillerHistoryView = new LinearLayout(this);
			fillerHistoryView.setOrientation(LinearLayout.VERTICAL);
			fillerHistoryView.addView(new View(this));


			LinearLayout.LayoutParams friendTopListTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			friendTopListTextParams.topMargin = DpHelper.asIntPixels(20, this);

			fillerHistoryView.addView(friendsTopListText, friendTopListTextParams);
			fillerHistoryView.addView(noneOfFriends);
			mHistory.addHeaderView(fillerHistoryView);

			// The adapter is set last, after every history header has been added.
			mHistory.setAdapter(mHistoryAdapter = new MonthlyQuizTopListAdapter(this));
		}
	}

	@Override
	public void onLoaderReset(Loader<List<QkMonthlyQuiz>> loader) {
	}

	/**
	 * Registers the Facebook id with the server using the SDK's current token. On success the
	 * response is saved, the user is reloaded, the connect button is hidden and the current page
	 * is fetched again. A null id does nothing.
	 */
	@SuppressWarnings("ConstantConditions")
	private void updateUserWithFacebookId(final String fid) {
		if (fid == null) {
			return;
		}

		QkApiWrapper.getInstance(this).addFacebookId(this, fid, AccessToken.getCurrentAccessToken().getToken()).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(JSONObject responseBody) {
				DatabaseHandler handler = new DatabaseHandler(AggregatedMonthlyQuizTopListActivity.this);
				QkGaeJsonHelper.saveUserRequest(AggregatedMonthlyQuizTopListActivity.this, responseBody, handler);
				// The user is reloaded so that loadContent sees the new Facebook state and takes
				// the friend-id branch.
				mUser = handler.getUser(mUser.getId());
				mConnectButton.setVisibility(View.GONE);
				loadContent();
			}
		});
	}

	/**
	 * Login callback from the Facebook helper; only the id is used here.
	 */
	@Override
	public void facebookLoginSucceeded(String fid, String email, String name, String accessToken) {
		updateUserWithFacebookId(fid);
	}

	/**
	 * The remaining listener callbacks need no action on this screen.
	 */
	@Override
	public void fetchUserInfoStart() {
	}

	@Override
	public void fetchUserInfoFinished() {

	}

	@Override
	public void friendListReceived(List<String> fids, Map<String, String> fidNameMap, List<FacebookFriend> friends) {
	}

	@Override
	public void connectionError() {

	}

	@Override
	public void onCancel() {

	}

	/**
	 * Row views cached in each row's tag, so recycled rows skip both the lookups and the rebuild
	 * of the position container.
	 */
	private class ViewHolder {
		final TextView posTextView;
		final TextView ratingTextView;
		final TextView nameTextView;
		final TextView nameSubTextView;
		final ImageView imageView;
		final ImageView avatar;

		ViewHolder(TextView posTextView, TextView ratingTextView, TextView nameTextView, TextView nameSubTextView, ImageView imageView, ImageView avatar) {
			this.posTextView = posTextView;
			this.ratingTextView = ratingTextView;
			this.nameTextView = nameTextView;
			this.nameSubTextView = nameSubTextView;
			this.imageView = imageView;
			this.avatar = avatar;
		}
	}

	/**
	 * Wraps the base toplist row. On first inflation the position text is moved into a new
	 * container together with a medal image, and on the latest page binding shows medals for the
	 * top three.
	 */
	private class MonthlyQuizTopListAdapter extends TopListAdapter {

		public MonthlyQuizTopListAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are restructured only when freshly built, and the container type is fixed from
			// mCurrentTab at that moment.
			if (convertView == null) {
				// The base adapter builds the default row; its vertical padding is then removed.
				convertView = super.getView(position, null, parent);
				convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(), 0);
				ViewGroup container;
				// On the latest page a RelativeLayout centres the number and the medal over each
				// other; on the history page a horizontal LinearLayout places them side by side.
				if (mCurrentTab == TAB_LATEST) {
					container = new RelativeLayout(AggregatedMonthlyQuizTopListActivity.this);
				} else {
					container = new LinearLayout(AggregatedMonthlyQuizTopListActivity.this);
					((LinearLayout) container).setOrientation(LinearLayout.HORIZONTAL);
				}
				LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				clp.gravity = Gravity.CENTER_VERTICAL;
				container.setLayoutParams(clp);

				TextView posText = (TextView) convertView.findViewById(R.id.posText);
				TextView nameText = (TextView) convertView.findViewById(R.id.usernameText);
				TextView ratingText = (TextView) convertView.findViewById(R.id.scoreText);
				TextView nameSubText = (TextView) convertView.findViewById(R.id.usernameSubText);
				ViewGroup textParent = (ViewGroup) posText.getParent();

				ImageView image = new ImageView(AggregatedMonthlyQuizTopListActivity.this);
				ImageView avatar = (ImageView) convertView.findViewById(R.id.avatarImage);

				ViewGroup.LayoutParams ip;
				ViewGroup.LayoutParams rp;
				if (mCurrentTab == TAB_LATEST) {
					ip = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((RelativeLayout.LayoutParams) ip).addRule(RelativeLayout.CENTER_IN_PARENT);
					rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((RelativeLayout.LayoutParams) rp).addRule(RelativeLayout.CENTER_IN_PARENT);
				} else {
					ip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((LinearLayout.LayoutParams) ip).gravity = Gravity.CENTER;
					((LinearLayout.LayoutParams) ip).leftMargin = DpHelper.asIntPixels(8, AggregatedMonthlyQuizTopListActivity.this);
					rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((LinearLayout.LayoutParams) rp).gravity = Gravity.CENTER;
				}

				// The container takes the position text's old index, so the row's child order is
				// kept.
				int posIndex = textParent.indexOfChild(posText);

				nameSubText.setVisibility(View.VISIBLE);
				textParent.removeView(posText);
				image.setLayoutParams(ip);
				// The bronze image is only a starting image; binding sets the real medal or hides
				// it.
				image.setImageResource(R.drawable.stats_rating_monthly_quiz_bronze_medal);
				container.addView(posText, rp);
				container.addView(image);

				textParent.addView(container, posIndex);

				holder = new ViewHolder(posText, ratingText, nameText, nameSubText, image, avatar);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The last row gets rounded bottom corners to close the card, and the others are
			// square. This is reapplied on every bind because rows are recycled.
			if (position == listItems.size() - 1) {
				convertView.setBackgroundResource(R.drawable.rectangle_bottom_rounded_corners);
			} else {
				convertView.setBackgroundResource(R.drawable.rectangle_no_rounded_corners);
			}

			// listItems is the list the base adapter holds, replaced through refreshTopList.
			TopListItem listItem = listItems.get(position);

			// Each row shows the player's avatar, name and score.
			AvatarFactory.setAvatarForUser(AggregatedMonthlyQuizTopListActivity.this, holder.avatar, listItem.getOpponent(), false);
			holder.nameTextView.setText(listItem.getOpponent().getName());
			holder.ratingTextView.setText(String.valueOf(listItem.getScore()));
			// The subtext was made visible while the row was built and is hidden again on every
			// bind.
			holder.nameSubTextView.setVisibility(View.GONE);

			if (mCurrentTab == TAB_LATEST) {
				// Places 1 to 3 show gold, silver and bronze medals, and the number is made
				// INVISIBLE rather than GONE so the layout keeps its space. From index 3 on, the
				// 1-based number is shown; for example, position 3 shows 4.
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
				}
			} else {
				// History rows hide the medal entirely.
				holder.imageView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * The pages are the ViewPager's own child views, returned by index instead of created, so the
	 * layout supplies the two lists in page order.
	 */
	private class MonthlyQuizAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Nothing is added to the container; the existing child at that index is the page.
			return container.getChildAt(position);
		}

		@Override
		public int getCount() {
			// The count is fixed at the latest and history pages.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key.
			return view == object;
		}

		/**
		 * Tab titles: the latest label for page 0 and the current year for page 1.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());

			int year = cal.get(Calendar.YEAR);

			return (position == 0 ? getString(R.string.monthly_quiz_latest) : String.valueOf(year));
		}
	}
}
