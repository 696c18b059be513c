/*
 * Callbacks for a plain tap and for each of four swipe directions.
 */
package se.brisatra.quizkampen.act.game;

import android.view.View;

public interface SwipeInterface {

	void normalClick(View view);

	void right2left(View view);

	void left2right(View view);

	void top2bottom(View view);

	void bottom2top(View view);

}
