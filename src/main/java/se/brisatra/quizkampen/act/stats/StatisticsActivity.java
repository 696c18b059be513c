/*
 * Shows one user's statistics screen. The user id comes in as an intent extra, and the user is
 * read from the local database. A single ListView holds a header of summary figures and a merged
 * adapter: per-category rows first, then a link row to a comparison screen. Every stat view starts
 * hidden. loadStats asks the API for the user's stats, and its success callback passes the parsed
 * result to refreshStats, which shows the views and fills the rating, win/draw/loss figures,
 * ranking meter and pie chart. The last nonzero ranking is kept in shared preferences, so a later
 * zero from the server can fall back to it.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkCommonJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class StatisticsActivity extends QkBackgroundActivity
{
	private DatabaseHandler dbHandler;
	private Activity activity;
	private TextView usernameTextView;
	private TextView nPlayedGamesTextView;
	private TextView ratingTextView;
	private TextView avgPointsTextView;

	private TextView nWonGamesTextView;
	private TextView nTiedGamesTextView;
	private TextView nLostGamesTextView;
    private TextView nPerfectGameTextView;

	private TextView lifelineRatingTextView;
	private TextView mEnterpriseSubmittedQuestionsTextView;

	/**
	 * Last stats handed to refreshStats; null until the API call succeeds, and refreshUserStats
	 * reads it without a check, so it must only run after this is set.
	 */
	private QkUserStats stats;

    /**
     * Serves both as the shared preferences file name and as the key inside that file for the
     * cached ranking.
     */
    private static final String KEY_CACHED_RANKING = "KEY_CACHED_RANKING";

    private ImageView statsmeterImageView;
    private RelativeLayout statsArrowRelativeLayout;

    /**
     * Labels around the ranking meter: the current rank, the user count shown at the bottom end,
     * and a top-end label that this class only repositions and never writes text into.
     */
    private CustomFontTextView currentPlayerNumber;
    private CustomFontTextView bottomPlayerNumber;
    private CustomFontTextView topPlayerNumber;

    private User user;


	/**
	 * Category rows; it starts with an empty list and is only filled when refreshStats runs.
	 */
	StatisticsAdapter statisticsAdapter;

	ArrayList<String> categories = new ArrayList<>();
	private LinearLayout statHeader;
	private LinearLayout statFooter;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;
		
		dbHandler = new DatabaseHandler(this);
		
		Bundle extras = getIntent().getExtras(); 
        // The starting intent must carry the user id under DatabaseHandler.KEY_USER_ID in its
        // extras, and that id must exist in the database for the getName call below.
        long id = extras.getLong(DatabaseHandler.KEY_USER_ID);
        
        user = dbHandler.getUser(id);
		
		setContentView(R.layout.qk_list);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Header and footer are inflated without a parent, so their child views can be looked up
        // right away, before either layout is attached to the list.
        statHeader = (LinearLayout) inflater.inflate(R.layout.statistics_header, null, false);
        statFooter = (LinearLayout) inflater.inflate(R.layout.statistics_footer, null, false);

        // A stat view may sit in either the header or the footer layout, so these lookups try
        // both.
        usernameTextView = (TextView) findViewWithFallback(R.id.usernameText);
		usernameTextView.setText(user.getName());
		nPlayedGamesTextView = (TextView) findViewWithFallback(R.id.numberOfPlayedGamesValueText);
		ratingTextView = (TextView) findViewWithFallback(R.id.ratingValueText);
		nWonGamesTextView = (TextView) findViewWithFallback(R.id.winsValueText);
		nTiedGamesTextView = (TextView) findViewWithFallback(R.id.drawsValueText);
		nLostGamesTextView = (TextView) findViewWithFallback(R.id.lossesValueText);
		nPerfectGameTextView = (TextView) findViewWithFallback(R.id.allCorrectValueText);
		lifelineRatingTextView = (TextView)statHeader.findViewById(R.id.lifelineRatingCorrectTextValue);
		avgPointsTextView = (TextView) statHeader.findViewById(R.id.averageValueText);
        statsmeterImageView = (ImageView) findViewWithFallback(R.id.statsMeterImageView);
        statsArrowRelativeLayout = (RelativeLayout) findViewWithFallback(R.id.stats_arrow);

        currentPlayerNumber = (CustomFontTextView) findViewWithFallback(R.id.typefacedTextView1);
        bottomPlayerNumber = (CustomFontTextView) findViewWithFallback(R.id.typefacedTextView2);
        topPlayerNumber = (CustomFontTextView) findViewWithFallback(R.id.typefacedTextView3);
		mEnterpriseSubmittedQuestionsTextView =
				(TextView) findViewWithFallback(R.id.enterpriseSubmittedQuestionsValue);

		activity = this;

		ImageView avatarImage = (ImageView)statHeader.findViewById(R.id.avatarImage);
		AvatarFactory.setAvatarForUser(this, avatarImage, user, false);

        listView = (ListView) findViewById(R.id.basicList);
        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        listView.addHeaderView(statHeader);
        
        // Nothing is shown until refreshStats runs after the stats arrive, so half-filled values
        // are never visible.
        statHeader.setVisibility(View.GONE);
        statFooter.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        // The request is asynchronous. Its success path calls refreshStats, which uses
        // statisticsAdapter assigned below, so it relies on the callback arriving after onCreate
        // has finished.
        loadStats();

		QkSettingsHelper qkSettings = dbHandler.getSettings();
		// The lifeline rating row is hidden when lifeline mode is off, and also for PixDuel, whose
		// main rating field shows the lifeline rating instead.
		if (!qkSettings.isUsingLifeLineMode() || ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL) {
			statHeader.findViewById(R.id.lifelineRating).setVisibility(View.GONE);
		}

		statisticsAdapter = new StatisticsAdapter(this, new ArrayList<QkCategoryStats>(), user, dbHandler);

        ArrayList<BasicListData> listData = new ArrayList<>();
        // Builds the single link row; tapping it plays a sound and opens UserStatisticsActivity
        // for the same user id.
        listData.add(new BasicListData(AvatarFactory.getAvatarDrawable(this, user),
                R.string.game_your_stats, R.string.stats_vs_friends, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, 2);
                Intent userIntent = new Intent(activity, UserStatisticsActivity.class);

                userIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());

                startActivity(userIntent);
            }
        }, this));

        BasicListAdapter userListAdapter = new BasicListAdapter(this, listData);
        // statFooter is given to the link-row adapter as its header view, and the two adapters are
        // added in this order, category rows first.
        userListAdapter.setQkHeaderView(statFooter);

        MergeListAdapter mergeListAdapter = new MergeListAdapter();
        mergeListAdapter.addAdapter(statisticsAdapter);
        mergeListAdapter.addAdapter(userListAdapter);

		listView.setAdapter(mergeListAdapter);
		listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
	}

    /**
     * Returns the view with this id from the header, or from the footer if the header lacks it. It
     * returns null when neither has it, which is why the enterprise question count view is
     * null-checked before use.
     */
    private View findViewWithFallback(@IdRes int viewId) {
        View ret = statHeader.findViewById(viewId);
        if (ret == null) {
            ret = statFooter.findViewById(viewId);
        }
        return ret;
    }

    /**
     * Groups the decimal digits in threes from the right, separated by spaces. For 1234567 the
     * loop takes "567", then "234", then "1" (start clamped from -2 to 0, ending the loop), giving
     * "1 234 567". Numbers of three digits or fewer come back unchanged.
     */
    private String formatNumber(int number) {
        String intString = "" + number;
        String numberString = "";

        if (intString.length() > 3) {
            boolean first = true;
            boolean continueVar = true;
            int end = intString.length();

            while (continueVar) {
                int start = end - 3;

                if (start < 0) {
                    start = 0;
                    continueVar = false;
                }

                String empty = " ";
                if (first) {
                    empty = "";
                    first = false;
                }

                String subString = intString.substring(start, end);
                numberString = String.format("%s%s%s", subString, empty, numberString);

                end = start;
            }
        } else {
            numberString = intString;
        }

        return numberString;

    }

    /**
     * Returns the last stored ranking, or 0 when none has been stored yet.
     */
    private int getCachedRanking() {
        SharedPreferences sharedPrefs =
                getSharedPreferences(KEY_CACHED_RANKING, Context.MODE_PRIVATE);
        int ranking = sharedPrefs.getInt(KEY_CACHED_RANKING, 0);
        return ranking;
    }

    private void setCachedRanking(int ranking) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(KEY_CACHED_RANKING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(KEY_CACHED_RANKING, ranking);
        // commit writes synchronously, so the value is stored before refreshUserStats goes on.
        editor.commit();
    }

    /**
     * Copies the current stats into the header and footer views. Outside the enterprise product it
     * also sizes and places the ranking meter, arrow and rank labels to fit the screen width.
     * Last, it adds a pie chart of the loss, draw and win shares.
     */
    private void refreshUserStats() {
	    String amountUnit = getResources().getString(R.string.general_n_unit);
        nPlayedGamesTextView.setText(stats.getnGamesPlayedString(amountUnit));
		nPerfectGameTextView.setText(stats.getnPerfectGamesString(amountUnit));
		nLostGamesTextView.setText(stats.getLossPercentString());
		nWonGamesTextView.setText(stats.getWinPercentString());
		nTiedGamesTextView.setText(stats.getDrawPercentString());

		// PixDuel has no separate lifeline row, so the main rating field shows the lifeline
		// rating.
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL) {
			ratingTextView.setText(String.valueOf(stats.getRatingLifeline()));
		} else {
			ratingTextView.setText(String.valueOf(stats.getRating()));
			lifelineRatingTextView.setText(String.valueOf(stats.getRatingLifeline()));
		}

        String scoreUnit = getResources().getString(R.string.score_unit);
        avgPointsTextView.setText(stats.getMeanPointsString(scoreUnit));

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int w = metrics.widthPixels;

        // The enterprise product skips the ranking meter entirely; its related views are neither
        // sized nor filled.
        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            // Get the right layouts
            RelativeLayout.LayoutParams statsField =
                    (RelativeLayout.LayoutParams) statsmeterImageView.getLayoutParams();
            RelativeLayout.LayoutParams bottomPlayerNumberParams =
                    (RelativeLayout.LayoutParams) bottomPlayerNumber.getLayoutParams();
            RelativeLayout.LayoutParams topPlayerNumberParams =
                    (RelativeLayout.LayoutParams) topPlayerNumber.getLayoutParams();
            RelativeLayout.LayoutParams statsArrowParams =
                    (RelativeLayout.LayoutParams) statsArrowRelativeLayout.getLayoutParams();

            int ranking = stats.getRanking();
            int nUsers = stats.getnUsers();

            // A zero ranking from the server is replaced by the cached one, which is also 0 if
            // nothing was cached. Any nonzero ranking is saved for next time.
            if (ranking == 0) {
                ranking = getCachedRanking();
            } else {
                setCachedRanking(ranking);
            }

            // Space inside the rounded rectangle: the screen width minus two side margins and two
            // rectangle paddings.
            int rectangleWidth = w - (int) (getResources().getDimension(R.dimen.qk_side_margin) * 2);
            rectangleWidth -= (int) (getResources().getDimension(R.dimen.qk_rectangle_padding) * 2);

            // The meter takes 80% of that width, with half of the rest as its left margin so it
            // sits centred. For a width of 1000 px this gives a 800 px meter with a 100 px margin.
            int statsFieldWidth = (int) (0.8f * rectangleWidth);
            int statsLeftMargin = (int) (((float) (rectangleWidth - statsFieldWidth)) / 2.0f);

            statsField.width = statsFieldWidth;
            // Height keeps the drawable's proportions: the width times the reciprocal of the
            // aspect ratio FeoGraphicsHelper reports for stats_meter.
            statsField.height = (int) (statsFieldWidth *
                    (1.0f / FeoGraphicsHelper.getAspectRatio(this, R.drawable.stats_meter)));
            statsField.setMargins(statsLeftMargin, 0, 0, 0);

            int halfLeftMargin = statsLeftMargin / 2;

            // Rank 1 places the arrow near the right end of the meter and the last rank near the
            // left. With a 800 px meter, a 100 px margin, rank 250 of 1000 users and a 40 px
            // arrow: 100 - 20 + floor(0.75 * 800) = 680 px.
            double winRatio = (double) ranking / (double) nUsers;
            int statsArrowLeftMargin = (int) ((double) statsLeftMargin
                    - ((float) statsArrowParams.width / 2.0f)
                    + Math.floor(((double) 1 - winRatio) * (double) statsFieldWidth));


            // The bottom and top labels sit half a meter margin in from the left and right edges
            // respectively.
            bottomPlayerNumberParams.setMargins(halfLeftMargin, 0, 0, 0);
            topPlayerNumberParams.setMargins(0, 0, halfLeftMargin, 0);
            statsArrowParams.setMargins(statsArrowLeftMargin, 0, 0, 0);

            statsmeterImageView.setLayoutParams(statsField);

            if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL) {
                // Change the image color to black
                int color = Color.parseColor("#000000");
                statsmeterImageView.setColorFilter(color);
            }

            bottomPlayerNumber.setLayoutParams(bottomPlayerNumberParams);
            topPlayerNumber.setLayoutParams(topPlayerNumberParams);

            String nUsersString = formatNumber(stats.getnUsers());
            String rankingString = formatNumber(ranking);
            bottomPlayerNumber.setText(nUsersString);

            // If the ranking is still 0 after the cache fallback, the rank text is blanked and the
            // arrow is hidden below.
            if (ranking == 0) {
                rankingString = "";
            }

            currentPlayerNumber.setText(rankingString);

            statsArrowRelativeLayout.setLayoutParams(statsArrowParams);
            // The arrow is made visible first, so a hide from an earlier call does not stay once a
            // real ranking arrives.
            statsArrowRelativeLayout.setVisibility(View.VISIBLE);

            if (ranking == 0) {
                statsArrowRelativeLayout.setVisibility(View.GONE);
            }
        }

		// This view only exists in some layouts; without it, findViewWithFallback returned null.
		if (mEnterpriseSubmittedQuestionsTextView != null) {
			mEnterpriseSubmittedQuestionsTextView.setText(getString(R.string.stats_submitted_questions_value_pattern,
					stats.getnSubmittedQuestions(), stats.getnApprovedQuestions()));
		}

        Resources res = getResources();
        ArrayList<PieItem> pieItems = new ArrayList<>();
 
        // The slices are added in the order loss, draw, win, each with its own colour resource.
        PieItem p1 = new PieItem(stats.getLossPercentage(), res.getColor(R.color.stats_loss_color));
        PieItem p2 = new PieItem(stats.getDrawPercentage(), res.getColor(R.color.stats_draw_color));
        PieItem p3 = new PieItem(stats.getWinPercentage(), res.getColor(R.color.stats_green_color));
 
        pieItems.add(p1);
        pieItems.add(p2);
        pieItems.add(p3);

        FrameLayout pLinearLayout = (FrameLayout) findViewById(R.id.PieChart_layout);
        // A new chart is built from these slices, with a flag that is true only for the enterprise
        // product, and added to the chart container filling it and centred.
        PieChart pie = new PieChart(this, pieItems, ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE);
        pie.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        pLinearLayout.addView(pie, lp);
    }

	/**
	 * Receives freshly loaded stats, reveals the header and footer, and hands the category list to
	 * the adapter.
	 */
	public void refreshStats(QkUserStats stats) {
		this.stats = stats;
		
		statHeader.setVisibility(View.VISIBLE);
		statFooter.setVisibility(View.VISIBLE);
		
		statisticsAdapter.refreshCategoryStats(stats.getCategoryStats());
		// Must follow the assignment of this.stats above, because refreshUserStats reads that
		// field.
		refreshUserStats();
		
		listView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Requests the current user's stats from the API. On success the response is parsed and passed
	 * to refreshStats; failures are left to the callback class.
	 */
	public void loadStats() {
		QkApiWrapper.getInstance(this).getUserStats()
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this)
		{
			@Override
			protected void onApiSuccess(JSONObject responseBody)
			{
				// The same JSON object is passed as both arguments to the parser.
				refreshStats(QkCommonJsonHelper.userStatsFromJson(responseBody, responseBody));
			}
		});
	}
}
