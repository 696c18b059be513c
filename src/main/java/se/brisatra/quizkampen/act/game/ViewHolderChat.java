/*
 * Holds a chat row's comment text view and wrapping layout.
 */
package se.brisatra.quizkampen.act.game;

import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolderChat 
{
	public TextView comment;
	public LinearLayout wrapper;
}
