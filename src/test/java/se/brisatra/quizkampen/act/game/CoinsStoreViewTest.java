package se.brisatra.quizkampen.act.game;

import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFlippingViewAnimator.class)
public class CoinsStoreViewTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** The billing stand-in finds no store: the game's coin store opens with nothing to buy, and no coin is added. */
	@Test
	public void withoutAStoreTheCoinStoreSellsNothingAndTheBalanceStays()
	{
		String[] names = new String[2];
		GameActivity game = GamePlay.newGame(names);
		ViewGroup buttons = game.findViewById(R.id.actionbar_button_holder);
		buttons.getChildAt(1).performClick(); // refresh, store, chat
		GamePlay.advanceUntil(() -> QkTestHost.windowTexts().contains("COIN STORE"));
		CoinsStoreView store = GamePlay.all(game.getWindow().getDecorView(), CoinsStoreView.class).get(0);
		assertTrue(store.isShown());
		assertEquals(0, GamePlay.all(store, CoinsStoreView.CoinsViewHolder.class).size());
		assertEquals("10\n", QkTestHost.visibleTexts(store.lifelineBankView));

		store.lifelinePopupView.popupCloseButton.performClick();
		GamePlay.idle(1000);
		long me = GamePlay.userNamed(game, names[0]).getId();
		assertEquals(10, new DatabaseHandler(game).getUserCoins(me).nCoins);
		assertEquals(10, QkTestHost.loginReply(game, names[0], GamePlay.PWD).optJSONObject("user").optJSONObject("coins").optInt("n_coins"));
	}
}
