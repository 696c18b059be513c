/*
 * Shows the screen for starting a new game: a fixed list of ways to find an opponent sits above
 * the signed-in user's friend list, and both are joined into one ListView through a
 * MergeListAdapter. onCreate builds the option rows, which differ by product and by whether
 * Facebook and VK rows apply, and wires the adapters, so it must run before onResume refills the
 * shared users list from the local database. Taps on options or friends play a sound and then open
 * a search, share or challenge screen or start the game-mode or permission flow. The friend list's
 * edit mode removes friends on the server and then locally, or starts a premium gift. Guest users
 * may see a one-time tutorial pointing at a row of the list.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.TutorialGameTable2;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.EditUserModeClick;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.ToggleEditModeClick;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.GiftPremiumButton;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

public class NewGameActivity extends QkBackgroundActivity {
	/**
	 * Opened in onCreate and closed in onDestroy; it supplies the settings, the user, the friends
	 * list and local friend removal.
	 */
	private DatabaseHandler dbHandler;
	private QkSettingsHelper qkSettingsHelper;
	/**
	 * Passed to FbEventsHelper.startedGame each time a game is started from this screen, with the
	 * kind of game that was started.
	 */
	private AbstractFacebookLoggerDelegate logger;
	/**
	 * Handles purchase results in onActivityResult and the premium gift action, and is closed in
	 * onDestroy.
	 */
	private QkIapHelper qkIapHelper;

	/**
	 * Backing list shared with userListAdapter; onResume, removeUserListData and the adapter all
	 * work on this same instance, so it must not be replaced after onCreate.
	 */
	private ArrayList<UserListData> users;
	private UserListAdapter userListAdapter;
	private User user;

	private ListView listView;

	/**
	 * Non-null only while a tutorial was created in initTutorial and not dropped; onBackPressed
	 * checks it to decide whether back is allowed.
	 */
	private TutorialGameTable2 tutorialGameTable;

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt from scratch on every resume, so friends added or removed on other
		// screens appear when the user comes back here.
		users.clear();

		// Outside the enterprise product, the share row always comes first, ahead of every friend
		// row.
		if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			users.add(new UserListData(UserListData.UserListType.SHARE_BUTTON));
		}

		// Friends are read for the user loaded in onCreate; a null result just leaves the list
		// holding at most the share row.
		ArrayList<User> friends = dbHandler.getFriends(user.getId());
		if (friends != null) {
			for (User friend : friends) {
				users.add(new UserListData(friend, UserListData.UserListType.FRIEND));
			}
		}

		// One notify after the whole rebuild, so the merged list redraws once with the new rows.
		userListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qk_list);
		dbHandler = new DatabaseHandler(this);
		qkSettingsHelper = dbHandler.getSettings();
		logger = FacebookLoggerDelegateProvider.newLogger(this);
		qkIapHelper = new QkIapHelper(this, dbHandler, getPubKey(), null);

		// The user id must arrive as an intent extra; every later action (search, share,
		// challenge, permissions) uses the user loaded here.
		long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		user = dbHandler.getUser(id);

		// Rows are added in display order: search first, then either the bot row (enterprise) or
		// the Facebook and VK rows, then the random-opponent row last.
		ArrayList<BasicListData> startGameList = new ArrayList<BasicListData>();
		startGameList.add(new BasicListData(R.drawable.users_search_avatar,
		                                R.string.search_find_opponent,
		                                new BasicListData.Action() {
			                                @Override
			                                public void go() {
				                                SoundHandler.getInstance(NewGameActivity.this).playSound(
				                                                NewGameActivity.this, 2);
				                                Intent searchUserIntent;
				                                searchUserIntent =
				                                                new Intent(
				                                                                NewGameActivity.this,
				                                                                SearchUserAddActivity.class);
				                                searchUserIntent.putExtra(
				                                                DatabaseHandler.KEY_USER_ID,
				                                                user.getId());
				                                startActivity(searchUserIntent);
			                                }
		                                }, this));

		// Enterprise
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			startGameList.add(new BasicListData(R.drawable.users_training_avatar,
			                                R.string.bot_game,
			                                new BasicListData.Action() {
				                                @Override
				                                public void go() {
					                                SoundHandler.getInstance(NewGameActivity.this).playSound(
									                NewGameActivity.this,
									                2);
					                                FbEventsHelper.startedGame(
									                logger, qkSettingsHelper,
									                FbEventsHelper.StartedGameValues.ENTERPRISE_BOT);
					                                QkPermissionsHelper.createBotGamePermission(
									                dbHandler, user, NewGameActivity.this);
				                                }
			                                }, this));

		} else {
			// The Facebook row only appears on Froyo or newer devices, so the position of later
			// rows depends on this check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				startGameList.add(new BasicListData(R.drawable.users_facebook_avatar,
				                                R.string.search_fb_friends,
				                                new BasicListData.Action() {
					                                @Override
					                                public void go() {
						                                SoundHandler.getInstance(
										                NewGameActivity.this).playSound(
										                NewGameActivity.this, 2);
						                                Intent userIntent;
						                                userIntent =
										                new Intent(
										                                NewGameActivity.this,
										                                FacebookFriendsActivity.class);
						                                userIntent.putExtra(
										                DatabaseHandler.KEY_USER_ID,
										                user.getId());
						                                startActivity(userIntent);
					                                }
				                                }, this));
			}

			// The VK row is optional too; initTutorial asks VkHelper.shouldShowVk again to work
			// out which child view to target.
			if (VkHelper.shouldShowVk(this)) {
				startGameList.add(new BasicListData(R.drawable.users_vk_avatar,
				                                R.string.search_vk_friends,
				                                new BasicListData.Action() {
					                                @Override
					                                public void go() {
						                                SoundHandler.getInstance(
										                NewGameActivity.this).playSound(
										                NewGameActivity.this, 2);
						                                Intent userIntent;
						                                userIntent =
										                new Intent(
										                                NewGameActivity.this,
										                                VkFriendsActivity.class);
						                                userIntent.putExtra(
										                DatabaseHandler.KEY_USER_ID,
										                user.getId());
						                                startActivity(userIntent);
					                                }
				                                }, this));
			}

		}

		startGameList.add(new BasicListData(R.drawable.users_random_avatar,
		                                R.string.search_random_opponent,
		                                new BasicListData.Action() {
			                                @Override
			                                public void go() {

				                                SoundHandler.getInstance(NewGameActivity.this).playSound(
								                NewGameActivity.this, 2);

				                                // In the enterprise product a random game means
				                                // asking the server for suggested opponents;
				                                // otherwise the game-mode selector opens with no
				                                // opponent set.
				                                if (ProductHelper.getProduct(NewGameActivity.this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
					                                QkApiWrapper.getInstance(NewGameActivity.this).findSuggestedOpponents()
									                .enqueue(
													                new QkErrorDialogAgnosticErrorTriggersDialogCallback(
															                NewGameActivity.this) {
														                @Override
														                protected void
														                onApiSuccess(
																                @NonNull
																                JSONObject
																                                responseBody) {
															                List<User>
																                                potentialOpponents =
																                                new ArrayList<User>();

															                // Stays null if the response has no usable
															                // "opponents" array; the error is only logged and
															                // the list below stays empty.
															                JSONArray jsonFriends = null;
															                try {
																                jsonFriends =
																                                responseBody
																                                                .getJSONArray(
																                                                                "opponents");
															                } catch (JSONException e) {
																                Log.e(NewGameActivity.class.getName(),
																                                e.getClass()
																                                                .getName(),
																                                e);
															                }

															                if (jsonFriends != null) {
																                for (int i = 0; i < jsonFriends
																                                .length(); i++) {
																	                potentialOpponents
																			                .add(QkGaeJsonHelper
																									.userFromJson(
																											jsonFriends
																													.optJSONObject(
																															i)));
																                }
															                }

															                // With no suggestions nothing happens: no screen
															                // opens and no message is shown from this code.
															                if (!potentialOpponents
																                                .isEmpty()) {

																                Bundle bundle =
																                                new Bundle();
																                // The opponents and the user id travel in one bundle
																                // under ChallengeUserActivity's own argument keys.
																                bundle.putParcelableArrayList(
																                                ChallengeUserActivity.ARGUMENT_KEY_POTENTIAL_OPPONENTS,
																                                (ArrayList)
																                                                                potentialOpponents);
																                bundle.putLong(
																                                ChallengeUserActivity.ARGUMENT_KEY_USER_ID,
																                                user.getId());

																                Intent intent =
																								new Intent(
																												NewGameActivity.this,
																												ChallengeUserActivity.class);
																                intent.putExtras(
																                                bundle);
																                startActivity(
																                                intent);
															                }

														                }
													                });

				                                } else {
					                                FbEventsHelper.startedGame(
									                logger, qkSettingsHelper,
									                FbEventsHelper.StartedGameValues.RANDOM);
					                                QkPermissionsHelper.openGameModeSelector(
									                NewGameActivity.this,
									                user, dbHandler);
				                                }

			                                }
		                                }, this));

		// The layout must contain a ListView with the basicList id; both padding views are added
		// before setAdapter.
		listView = (ListView) findViewById(R.id.basicList);
		// Dummy header and footer to get margins.
		listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(
						R.dimen.qk_top_margin), 0, 0));

		listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(
						R.dimen.qk_top_margin), 0, 0));

		// Start-game rows come first and friend rows second, because the adapters are added in
		// that order below.
		MergeListAdapter mergeAdapter = new MergeListAdapter();

		BasicListAdapter startGameAdapter = new BasicListAdapter(this, startGameList);

		users = new ArrayList<UserListData>();
		userListAdapter = new UserListAdapter(this, users, onUserListClickListener);
		// The header's toggle (toggleEditModeClick) switches the adapter's edit mode, and
		// editUserModeClick handles the per-row buttons shown in that mode.
		userListAdapter.setEditMode(editUserModeClick);
		QkHeaderView qkHeaderView = new QkHeaderView(this, R.string.search_friend_list, (int)
						getResources().getDimension(
										R.dimen.qk_list_top_margin));
		qkHeaderView.setEditMode(toggleEditModeClick);
		userListAdapter.setQkHeaderView(qkHeaderView);

		mergeAdapter.addAdapter(startGameAdapter);
		mergeAdapter.addAdapter(userListAdapter);
		listView.setAdapter(mergeAdapter);

		// Only guest users can get the tutorial; for other users tutorialGameTable stays null, so
		// back is never blocked.
		if (QkSettingsHelper.isGuestUser(this)) {
			initTutorial();
		}
	}

	/**
	 * Waits for the first layout pass so the list rows exist, then either drops the tutorial or
	 * points it at one row. Nothing happens if the tutorial was already marked seen for the given
	 * time.
	 */
	private void initTutorial() {
		if (!TutorialView.isSeen(this, TutorialView.TUTORIAL_ID_GAME_TABLE_2, TutorialGameTable2.SEEN_TIME)) {
			// All eight entries hold the same radius of 37 dp in pixels, so every corner of the
			// highlight is rounded the same way.
			final int rd = DpHelper.dipsToIntPixels(37.0f, this);
			final int[] cornerRadius = new int[] { rd, rd, rd, rd, rd, rd, rd, rd };
			tutorialGameTable = new TutorialGameTable2(this, false, null);
			tutorialGameTable.insert();

			listView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself on the first call, so the target is chosen
						// only once even though later layouts fire again.
						listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						int childCount = listView.getChildCount();
						if (childCount <= 3) {
							// Too few rows to point the tutorial at, so drop it.
							tutorialGameTable.removeAndClear();
							tutorialGameTable = null;
						} else {
							// Counting the padding header as child 0, the search row is 1 and the
							// Facebook row is 2. When the VK row is shown it takes index 3, which
							// pushes the random-opponent row from 3 to 4.
							int viewTargetIndex = VkHelper.shouldShowVk(NewGameActivity.this) ? 4 : 3;
							View c = listView.getChildAt(viewTargetIndex);
							tutorialGameTable.addTargetView(new TutorialTarget(c,
																			   TutorialTarget.TargetViewType.ROUNDED_RECT,
																			   cornerRadius));
							tutorialGameTable.show();
							tutorialGameTable.step();
						}
					}
				});
		}
	}

	@Override
	public void onBackPressed() {
		// While a tutorial is active, back presses are swallowed so the user can't leave in the
		// middle of it.
		if (tutorialGameTable == null || !tutorialGameTable.isActive()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase helper gets the result first; the base class sees it only if the helper is
		// missing or reports it did not handle it.
		if (qkIapHelper == null
		    || !qkIapHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handles taps on the share row and on friend rows. A friend whose id equals the user's own id
	 * gets an error dialog instead of a game.
	 */
	final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {

		@Override
		public void onUserListClick(UserListData userListData) {

			SoundHandler.getInstance(NewGameActivity.this).playSound(NewGameActivity.this, 2);

			if (userListData.type == UserListData.UserListType.SHARE_BUTTON) {
				Intent shareIntent = new Intent(NewGameActivity.this, ShareActivity.class);
				shareIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
				startActivity(shareIntent);
			} else {
				final User opponent = userListData.user;
				if (opponent.getId() == user.getId()) {
					final CustomDialog dialog = QkHelper.getCustomOkDialog(NewGameActivity.this,
					                getText(R.string.search_no_split_person), getText(
									                R.string.search_cant_play_yourself));
					// Posted to the UI thread before the dialog is shown.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.show();
						}
					});

				} else {

					FbEventsHelper.startedGame(logger, qkSettingsHelper,
					                FbEventsHelper.StartedGameValues.FRIEND);

					// Unlike the random-opponent path, this overload also passes the chosen friend
					// as the opponent.
					QkPermissionsHelper.openGameModeSelector(
									NewGameActivity.this, user, opponent, dbHandler);
				}

			}

		}
	};

	final ToggleEditModeClick toggleEditModeClick = new ToggleEditModeClick() {
		@Override
		public void onToggleButtonClick(int mode) {
			userListAdapter.setEditMode(mode);
		}
	};

	final EditUserModeClick editUserModeClick = new EditUserModeClick() {
		@Override
		public void onToggledButtonClick(View view, final User user) {
			// The friend is removed from the local database and the list only after the server
			// confirms; if the call fails, both stay as they are.
			QkApiWrapper.getInstance(NewGameActivity.this).removeFriend(user).enqueue(
							new QkErrorAgnosticCallback(NewGameActivity.this) {
								@Override
								protected void onApiSuccess(@NonNull JSONObject responseBody) {
									// The outer class's user is named explicitly because the
									// parameter named user here is the friend being removed.
									dbHandler.removeFriend(NewGameActivity.this.user.getId(),
					                                user.getId());
									removeUserListData(user);
								}
							});

		}

		@Override
		public void onUnToggledButtonClick(View view, User user) {
			// The view passed in must be a GiftPremiumButton, because it is cast directly; the
			// literal "friends" is passed along with the friend.
			qkIapHelper.doGiftPremiumAction((GiftPremiumButton) view, user, "friends");
		}
	};

	/**
	 * Finds the first row whose user has the same id and removes it. The share row has no user and
	 * is skipped, and an id that is not found leaves the list unchanged.
	 */
	private void removeUserListData(User user) {
		int idx = -1;
		for (int i = 0; i < users.size(); i++) {
			User friendPlayer = users.get(i).user;
			if (friendPlayer != null) {
				if (friendPlayer.getId() == user.getId()) {
					idx = i;
					break;
				}
			}
		}
		if (idx != -1) {
			users.remove(idx);
			userListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both helpers are closed after super.onDestroy.
		qkIapHelper.close();
		dbHandler.close();
	}
}
