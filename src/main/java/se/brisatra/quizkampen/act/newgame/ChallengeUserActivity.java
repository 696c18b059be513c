/*
 * Shows a list of suggested opponents passed in the launching intent and opens the game-mode
 * selector for the one tapped. onCreate loads the current user from the local database by id and
 * wraps each parcelled opponent as a row. It then hands the rows to a UserListAdapter. The click
 * listener field uses that user and the shared DatabaseHandler when a row is tapped.
 */
package se.brisatra.quizkampen.act.newgame;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * Enterprise: shows the suggested opponents that NewGameActivity found, and challenges the one tapped.
 */
public class ChallengeUserActivity extends QkBackgroundActivity
{
    public static final String ARGUMENT_KEY_POTENTIAL_OPPONENTS = "ARGUMENT_KEY_POTENTIAL_OPPONENTS";
    public static final String ARGUMENT_KEY_USER_ID = "ARGUMENT_KEY_USER_ID";

    /**
     * Set in onCreate and passed as the challenging user when an opponent row is tapped.
     */
    private User user;
    private DatabaseHandler dbHandler;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dbHandler = new DatabaseHandler(this);
        Bundle extras = getIntent().getExtras();
        // Only the id travels in the intent; the full user record is read from the local database.
        user = dbHandler.getUser(extras.getLong(ARGUMENT_KEY_USER_ID));
        // If the extra is absent this is null, which the check below turns into a list with no
        // opponent rows.
        ArrayList<User> opponents = extras.getParcelableArrayList(ARGUMENT_KEY_POTENTIAL_OPPONENTS);

        setContentView(R.layout.activity_challenge_user);

        ArrayList<UserListData> rows = new ArrayList<>();
        if (opponents != null)
        {
            for (User opponent : opponents)
                rows.add(new UserListData(opponent, UserListData.UserListType.FRIEND));
        }

        ListView listView = (ListView) findViewById(R.id.opponentList);
        // The padding header gives qk_top_margin of space above the list and is added before
        // setAdapter, which older platform versions of ListView require.
        listView.addHeaderView(
                new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0)
        );

        UserListAdapter userListAdapter = new UserListAdapter(this, rows, onUserListClickListener);
        // Besides the padding view, the adapter gets its own header row showing the
        // search_random_opponent string.
        userListAdapter.setQkHeaderView(new QkHeaderView(this, R.string.search_random_opponent, 0));
        listView.setAdapter(userListAdapter);
    }

    /**
     * As a field initialiser it already exists when onCreate runs, so it can be handed to the
     * adapter there.
     */
    private final UserListAdapter.OnUserListClickListener onUserListClickListener =
            new UserListAdapter.OnUserListClickListener()
            {
                @Override
                public void onUserListClick(UserListData opponent)
                {
                    // Sound id 2 is the same tap sound played on the other screens here before
                    // acting on a click.
                    SoundHandler.getInstance(ChallengeUserActivity.this).playSound(ChallengeUserActivity.this, 2);

                    QkPermissionsHelper.openGameModeSelector(ChallengeUserActivity.this, user, opponent.user, dbHandler);
                }
            };
}
