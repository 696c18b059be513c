/*
 * Builds the statistics menu: a list of leaderboard entries, each added only when its condition
 * holds, followed by a separate section holding the user's own statistics entry. onCreate loads
 * the user named by the KEY_USER_ID extra from the local database. It then builds two lists of
 * BasicListData, whose Action.go() starts the matching screen, gives each list its own
 * BasicListAdapter with a header, and joins them through a MergeListAdapter. The user, activity
 * and dbHandler fields are set in onCreate and read later by the click actions. The database
 * handler opened there is closed in onDestroy.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialog;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialogListener;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AvatarFactory;

public class StatisticsMenuActivity extends QkBackgroundActivity implements BuyPremiumDialogListener {
    /**
     * Loaded once in onCreate; its id is forwarded to the monthly quiz leaderboard and to the
     * personal statistics screen.
     */
    private User user;
    private DatabaseHandler dbHandler;

    /**
     * Same object as this; the anonymous actions use it as the Context for sounds and intents.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);

        activity = this;
        dbHandler = new DatabaseHandler(this);
        // getExtras() is dereferenced directly, so starting this screen without extras throws a
        // NullPointerException; a missing KEY_USER_ID makes getLong return 0.
        long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(id);

        QkSettingsHelper qkSettings = dbHandler.getSettings();

        ArrayList<BasicListData> statsItems = new ArrayList<>();

        // The monthly quiz entry is added only when getLatestQuiz returns a quiz, and it is added
        // before any other entry, so it heads the list; the final local lets the action pass the
        // quiz id on.
        final QkMonthlyQuiz quiz = QkMonthlyQuiz.getLatestQuiz(this);

        if (quiz != null) {
            statsItems.add(new BasicListData(
                    R.drawable.flag_wave_monthly,
                    dbHandler.getSettings().getMonthlyQuizMenuName(),
                    getString(R.string.monthly_quiz_leaderboards),
                    new BasicListData.Action() {
                        @Override
                        public void go() {
                            Bundle p = new Bundle();
                            // Logs an analytics event carrying the origin screen and the user id,
                            // then marks the monthly stats as seen, before the leaderboard opens.
                            p.putString("from","stats_menu");
                            p.putLong("user_id", user.getId());
                            FacebookLoggerDelegateProvider.newLogger(StatisticsMenuActivity.this)
                                    .logEvent("EVENT_ENTER_MONTHLY_QUIZ_STATS", p);
                            QkSettingsHelper.setHasSeenMonthlyQuizStats(StatisticsMenuActivity.this);

                            SoundHandler.getInstance(activity).playSound(activity, 2);
                            Intent i = new Intent(activity, AggregatedMonthlyQuizTopListActivity.class);
                            // The quiz id and the user id tell the aggregated leaderboard which
                            // quiz to show and for which viewer.
                            i.putExtra("quiz_id", quiz.getId());
                            i.putExtra("NEW_GAME_MODE", 1);
                            i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                            activity.startActivity(i);
                        }
                    },
                    quiz.getId()));
        }

        // The lifeline leaderboard appears only while lifeline mode is in use; the NEW_GAME_MODE
        // value 1 is compared by TopListActivity against its mode constants to pick which list to
        // request.
        if (qkSettings.isUsingLifeLineMode()) {
            statsItems.add(new BasicListData(
                    R.drawable.stats_avatar_powerup_rating,
                    R.string.stats_tactic,
                    R.string.stats_tactic_sub,
                    new BasicListData.Action() {
                        @Override
                        public void go() {
                            SoundHandler.getInstance(activity).playSound(activity, 2);
                            Intent i = new Intent(activity, TopListActivity.class);
                            i.putExtra("NEW_GAME_MODE", 1);
                            activity.startActivity(i);
                        }
                    },
                    this));
        }

        // Rating leaderboard, unless only the lifeline mode is in use.
        if (!QkSettingsHelper.isOnlyUsingLifelineMode(this)) {
            // With lifeline mode off, the _no_mode title and subtitle are used; with lifeline mode
            // on but not alone, both this entry and the lifeline entry are listed, and
            // NEW_GAME_MODE 0 selects the other list in TopListActivity.
            statsItems.add(new BasicListData( R.drawable.flag_wave,
                    qkSettings.isUsingLifeLineMode() ? R.string.stats_rating : R.string.stats_rating_no_mode,
                    qkSettings.isUsingLifeLineMode() ? R.string.stats_toplist_country : R.string.stats_toplist_country_no_mode,
                    new BasicListData.Action() {
                        @Override
                        public void go() {
                            SoundHandler.getInstance(activity).playSound(activity, 2);
                            Intent i = new Intent(activity, TopListActivity.class);
                            i.putExtra("NEW_GAME_MODE", 0);
                            activity.startActivity(i);
                        }
                    },
                    this));
        }

        int product = ProductHelper.getProduct(this);

        // The question writers leaderboard is offered only for the two product constants checked
        // here.
        if (product == ProductHelper.PRODUCT_QUIZKAMPEN || product == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE){
            statsItems.add(new BasicListData( R.drawable.stats_avatar_writers,
                    R.string.stats_q_writers,
                    R.string.stats_n_approved_qs,
                    new BasicListData.Action() {
                        @Override
                        public void go() {
                            SoundHandler.getInstance(activity).playSound(activity, 2);
                            Intent i = new Intent(activity, WritersTopListActivity.class);
                            activity.startActivity(i);
                        }
                    },
                    this));
        }

        // The user's own entry goes into a second list, so it is shown under its own header after
        // all the leaderboards.
        ArrayList<BasicListData> userItems = new ArrayList<>();
        userItems.add(new BasicListData(AvatarFactory.getAvatarDrawable(this, user),
                R.string.game_your_stats,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        // Premium users open their statistics at once; other users get a
                        // BuyPremiumDialog with this activity as its listener, whose callbacks
                        // below do nothing.
                        if (QkSettingsHelper.hasPremiumFeatures(StatisticsMenuActivity.this, user)) {
                            // User can open the statistics view.
                            openUserStatsActivity();
                        } else {
                            // User cannot open the statistics view, and should thus get a chance to upgrade to premium.
                            String title = getString(R.string.game_your_stats);
                            String message = getString(R.string.premium_stat_mess);
                            final BuyPremiumDialog dialog = new BuyPremiumDialog(StatisticsMenuActivity.this, StatisticsMenuActivity.this, title , message);
                            // show() is posted through runOnUiThread; when go() already runs on
                            // the UI thread, the Runnable runs immediately.
                            StatisticsMenuActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.show();
                                }
                            });
                        }
                    }
                },
                this));

        BasicListAdapter adapter = new BasicListAdapter(this, statsItems);
        // The leaderboard header has no top margin, while the user section header uses
        // qk_list_top_margin, which spaces the two sections apart.
        adapter.setQkHeaderView(new QkHeaderView(this, R.string.stats_toplists, 0));

        BasicListAdapter userAdapter = new BasicListAdapter(this, userItems);
        userAdapter.setQkHeaderView(new QkHeaderView(this, R.string.game_your_stats, (int) getResources().getDimension(R.dimen.qk_list_top_margin)));

        // The merged adapter shows the two lists in the order they were added: leaderboards first,
        // then the user section.
        MergeListAdapter mergeListAdapter = new MergeListAdapter();
        mergeListAdapter.addAdapter(adapter);
        mergeListAdapter.addAdapter(userAdapter);

        ListView listView = (ListView) findViewById(R.id.basicList);
        // Equal padding views above and below the whole list, both added before setAdapter, as
        // header and footer views on a ListView should be.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.setAdapter(mergeListAdapter);
    }

    /**
     * Reached only from the premium branch; it opens StatisticsActivity for the same user id.
     */
    private void openUserStatsActivity() {
        SoundHandler.getInstance(activity).playSound(activity, 2);
        Intent i = new Intent(activity, StatisticsActivity.class);
        i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the handler opened in onCreate, so it is not used after this point.
        dbHandler.close();
    }

    @Override
    public void openedGooglePlay() {

    }

    @Override
    public void canceledDialog() {

    }
}
