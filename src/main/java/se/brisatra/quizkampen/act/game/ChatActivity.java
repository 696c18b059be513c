/*
 * Shows the chat between the current user and one opponent within one game, sends new messages and
 * lets the user delete the conversation. The list is filled only from the local database. After a
 * send succeeds, the server's reply is stored, the adapter is cleared and refilled, the
 * conversation is marked read and the game's unread flag is saved. A broadcast receiver for the
 * game-table refresh action is registered in onResume and unregistered in onPause.
 */
package se.brisatra.quizkampen.act.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

public class
		ChatActivity extends QkBackgroundActivity
{

////////////////////////////////////////////////////////////////////////////
///////   -=-=-=-=-=-=-=-=-=-   Private members   -=-=-=-=-=-=-=-=-=-  ///////
////////////////////////////////////////////////////////////////////////////

	private ChatAdapter		mAdapter;
	private ListView		mListView;
	private EditText		mEditText;
	private DatabaseHandler	mDatabaseHandler;
	private User 			mCurrentUser;
	private long			mOpponentId;
	private long			mGameID;

	private DataUpdateReceiver	dataUpdateReceiver;

    
	@Override
	public void
			onCreate(Bundle iSavedInstanceState)
	{
		super.onCreate(iSavedInstanceState);
		setContentView(R.layout.activity_discuss);
		this.mListView = (ListView) findViewById(R.id.listView1);
		// A header row pads the top of the list by the top-margin dimension; as a header it shifts
		// ListView positions by one.
		this.mListView.addHeaderView(new QkPaddingView(this, 0, (int)getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
		
		mDatabaseHandler = new DatabaseHandler(this);
		// Missing extras default to 0, and the current user is then looked up by that id.
		long userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
		mOpponentId = getIntent().getLongExtra("opponent_id", 0);
		mGameID = getIntent().getLongExtra(GameActivity.KEY_GAME_ID, 0);
		mCurrentUser = mDatabaseHandler.getUser(userId);


		// The adapter gets the screen width so it can size the side padding of the chat bubbles.
		mAdapter = new ChatAdapter(this, R.layout.listitem_discuss, mCurrentUser, screenWidth);
		mListView.setAdapter(mAdapter);

		mEditText = (EditText) findViewById(R.id.editText1);
		mEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					// Only the key-down half of Enter sends, so one press sends once, and
					// returning true consumes the key.
					sendMessage();
					return true;
				}
				return false;
			}
		});

		ImageButton btnSend = (ImageButton) findViewById(R.id.chatSendButton);
		String sendMessageText = getResources().getString(R.string.send_message);
		btnSend.setContentDescription(sendMessageText);
		
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendMessage();
			}
		});        

		addItems();
		
		if (mListView != null)// Scroll to bottom of listview
		{
			// Posted so it runs after the list has taken in the rows from addItems. getAdapter
			// returns the header-wrapping adapter, so its count includes the padding header and
			// count - 1 is the last message.
			mListView.post(new Runnable()
			{
				@Override
				public void run()
				{
					mListView.smoothScrollToPosition(mListView.getAdapter().getCount()-1);		
				}
			});
		}
	}

	@Override
	public void
			onResume()
	{
		super.onResume();
		
		// The receiver object is created once and reused; each resume registers it again, matched
		// by the unregister in onPause.
		if (dataUpdateReceiver == null)
		{
			dataUpdateReceiver = new DataUpdateReceiver();
		}
		
		IntentFilter intentFilter = new IntentFilter("se.brisatra.quizkampen.REFRESH_GAMETABLE");
		registerReceiver(dataUpdateReceiver , intentFilter);
	}
	
	private void sendMessage()
	{
		// The text is trimmed, so a whitespace-only message is not sent and the input is left as
		// typed.
		final String message = mEditText.getText().toString().trim();
		
		if (!message.equals(""))
		{
			QkMessage messageObj = new QkMessage(message, mOpponentId, mCurrentUser.getId(), null);
			// The request runs asynchronously, and everything in onApiSuccess runs only on
			// success, so a failed send keeps the typed text.
			QkApiWrapper.getInstance(this).postMessage(mGameID, messageObj).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
				@Override protected void onApiSuccess(JSONObject body)
				{
					// The reply is stored before the list is rebuilt because addItems reads
					// messages from the database, not from the response.
					QkGaeJsonHelper.saveMessages(mCurrentUser.getId(), body, mDatabaseHandler);
					mEditText.setText("");
					InputMethodManager imm = (InputMethodManager) ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					mAdapter.clear();// remove all previous messages in the listview, then reload them with the new message added 
					addItems();
					mDatabaseHandler.updateUnreadMessages(mCurrentUser.getId(), mOpponentId);// Update the messages in this conversation
					saveCurrentGame();
				}
			});

		}
	}
	
	private void saveCurrentGame()
	{
		// For a lifelines-mode game the user's unsynced coin count is also written back; in every
		// mode the unread flag is cleared and the game saved.
		QkGame qkGame = mDatabaseHandler.getGame(mGameID, mCurrentUser.getId());

		if (qkGame.getMode() == QkGame.GAME_MODE_LIFELINES)
		{
			mDatabaseHandler.setUserCoinsUnsynced(mCurrentUser.getId(), mCurrentUser.getUnsyncedCoins());
		}

		qkGame.setHaveUnreadMessages(false);
		mDatabaseHandler.saveGame(qkGame);
	}

	public void removeAllMessages()
	{
	    // The negative button has no listener. The positive one updates the user's latest-message
	    // record, deletes this conversation from the database and reloads the now-empty list.
	    CustomDialog dialog = new CustomDialog.Builder(this)
		    .withTitle(R.string.chat_remove_messages_title)
		    .withText(R.string.chat_remove_messages)
		    .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.no), null, true, false)
		    .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes), new View.OnClickListener()
		    {
				@Override
				public void onClick(@NonNull View v)
				{
					mDatabaseHandler.updateLatestMessage(mCurrentUser.getId());
					mDatabaseHandler.removeAllMessages(mCurrentUser.getId(), mOpponentId);
					mAdapter.clear();
					addItems();	
				}
			}, true, false)
		    .build();

		// Showing through runOnUiThread lets this method be called from a non-UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				dialog.show();
			}
		});
	}

	private void addItems()
	{
		// Appends every stored message for this pair without clearing the adapter, so callers that
		// reload must call mAdapter.clear() first, as sendMessage and removeAllMessages do, or
		// each message would appear twice. A null result adds nothing.
		ArrayList<QkMessage> messages = mDatabaseHandler.getMessages(mCurrentUser.getId(), mOpponentId);// Get ALL messages

		if (messages != null)
		{		
			for (QkMessage message : messages)
			{
				mAdapter.add(message);
			}
		}

		mListView.clearFocus();
		// The selection is posted so it applies after the ListView has seen the new items;
		// getCount includes the header, so count - 1 is the last row.
		mListView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// focus on last item
				int selection = mListView.getCount() - 1;
				mListView.setSelection(selection);
			}
		});
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		
		// onResume always creates and registers the receiver, so this unregister keeps the calls
		// paired.
		if(dataUpdateReceiver != null)
		{
			unregisterReceiver(dataUpdateReceiver);
		}
	}
	
	private class DataUpdateReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			
			if	(intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMETABLE"))//UPDATE DATA HERE
			{
				
				
			}

			
		}

	}	

	/**
	 * Builds the action bar with one trash button that opens the delete-conversation confirmation.
	 */
	@Override public void initActionBar()
	{
		ImageView trashBtn = new ImageView(this); 
		trashBtn.setImageResource(R.drawable.actionbar_trash_selector); 
		
		String deleteMessageText = getResources().getString(R.string.chat_delete_messages);
		trashBtn.setContentDescription(deleteMessageText);
		trashBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				removeAllMessages();
			}
		});
		
		ArrayList<ImageView> btnTypeList = new ArrayList<ImageView>(); 
		btnTypeList.add(trashBtn); 
		generateActionBar(btnTypeList); 
	}
}
