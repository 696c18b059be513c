package se.brisatra.quizkampen.act.game;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.billing.IabHelper;
import se.brisatra.quizkampen.helpers.billing.Inventory;
import se.brisatra.quizkampen.helpers.billing.SkuDetails;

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

	@After
	public void noStore()
	{
		IabHelper.setStoreForTest(null);
	}

	/** With a store selling one bundle, buying it reaches the server's add-coins call; the server refuses, the coins stay. */
	@Test
	public void buyingABundleReachesTheServerWhichRefusesIt() throws Exception
	{
		Inventory shop = new Inventory();
		// The JSON describes a single product, and its price string is the text tapped below.
		shop.addSkuDetails(new SkuDetails("{\"productId\":\"coins_bundle_1\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\"}"));
		IabHelper.setStoreForTest(shop);
		GameActivity game = GamePlay.newGame(new String[2]);
		ViewGroup buttons = game.findViewById(R.id.actionbar_button_holder);
		buttons.getChildAt(1).performClick(); // refresh, store, chat
		// advanceUntil moves the looper clock, so the store can open before its title is looked
		// for.
		GamePlay.advanceUntil(() -> QkTestHost.windowTexts().contains("COIN STORE"));
		CoinsStoreView store = GamePlay.all(game.getWindow().getDecorView(), CoinsStoreView.class).get(0);
		assertTrue(store.isShown());
		// One holder for the one SKU in the inventory.
		assertEquals(1, GamePlay.all(store, CoinsStoreView.CoinsViewHolder.class).size());

		GamePlay.tapText("$0.99");
		GamePlay.advanceUntil(() -> QkTestHost.windowTexts().contains("can't verify store purchases, so no coins were added"));
		// A new account's balance of 10 is unchanged because the server refused the purchase.
		assertEquals("10\n", QkTestHost.visibleTexts(store.lifelineBankView));
	}
}
