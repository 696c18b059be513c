package se.brisatra.quizkampen.act.game;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.base.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest
{
	@Before
	public void setUp()
	{
		QkTestHost.startServer();
	}

	@Test
	public void aSentMessageComesBackFromTheServerIntoTheConversation()
	{
		GameActivity game = GamePlay.newGame(new String[2]);
		GamePlay.all(game.getWindow().getDecorView(), ChatButton.class).get(0).performClick();
		ChatActivity chat = QkTestHost.nextActivity(game, ChatActivity.class);
		((EditText) chat.findViewById(R.id.editText1)).setText("good luck!");
		chat.findViewById(R.id.chatSendButton).performClick();
		// EditText is a TextView, so screenTexts would find the message while it still sits in the
		// input; the emptied field is what shows it was sent.
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(chat).contains("good luck!")
				&& ((EditText) chat.findViewById(R.id.editText1)).getText().length() == 0);
	}
}
