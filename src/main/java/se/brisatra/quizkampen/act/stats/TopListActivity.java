/*
 * Shows one of two leaderboards, chosen by the NEW_GAME_MODE extra, inside the screen that
 * AbstractTopListActivity provides through the getHeaderTitle, getSubHeaderTitle and loadContent
 * hooks. mode is read before super.onCreate, so it is already set if the base class calls these
 * hooks from there. loadContent requests the matching list from the API. On success it calls
 * initGUI, turns the response into TopListItems with the rating key for that mode, and passes them
 * to updateListView.
 */
package se.brisatra.quizkampen.act.stats;

import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.QkGame;

public class TopListActivity extends AbstractTopListActivity {
    /**
     * Compared only against QkGame.GAME_MODE_LIFELINES and GAME_MODE_NORMAL; any other value makes
     * loadContent send no request.
     */
    private int mode;

    /**
     * Key given to handleTopListRequest for the normal list; the lifeline list uses
     * KEY_RATING_LIFELINES instead.
     */
    private static final String KEY_RATING = "rating";
    private static final String KEY_RATING_LIFELINES = "rating_lifelines";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mode = getIntent().getExtras().getInt("NEW_GAME_MODE");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getHeaderTitle() {
        return (mode == QkGame.GAME_MODE_LIFELINES) ? getResources().getString(R.string.stats_tactic) : getResources().getString(R.string.stats_rating);
    }

    @Override
    protected String getSubHeaderTitle() {
        // For the normal list, the subtitle follows the same lifeline-mode setting as the menu
        // labels; each call opens a new DatabaseHandler to read it.
        return (mode == QkGame.GAME_MODE_LIFELINES) ? getResources().getString(R.string.stats_tactic_sub) : getResources().getString(new DatabaseHandler(this).getSettings().isUsingLifeLineMode() ? R.string.stats_toplist_country : R.string.stats_toplist_country_no_mode);
    }

    @Override
    protected void loadContent() {
        if (mode == QkGame.GAME_MODE_LIFELINES) {
            // Make a call for the highscore list.
            QkApiWrapper.getInstance(this).getTopListLifelines().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    // initGUI runs before the response is parsed, and only on success.
                    initGUI();
                    List<TopListItem> list = QkApiWrapper.getInstance(TopListActivity.this).handleTopListRequest(responseBody, KEY_RATING_LIFELINES);
                    updateListView(list);
                }
            });
        } else if (mode == QkGame.GAME_MODE_NORMAL) {
            // Make a call for the highscore list.
            QkApiWrapper.getInstance(this).getTopList().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    initGUI();
                    List<TopListItem> list = QkApiWrapper.getInstance(TopListActivity.this).handleTopListRequest(responseBody, KEY_RATING);
                    updateListView(list);
                }
            });
        }
    }
}
