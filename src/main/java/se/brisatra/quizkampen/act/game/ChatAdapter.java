/*
 * Lists chat messages as speech bubbles, showing the current user's on the right in green and the
 * opponent's on the left in yellow. Items are kept in a local list in step with the base adapter's
 * own storage. getCount and getItem read the local list, so items must be added and removed only
 * through the overridden add and clear.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;

public class
		ChatAdapter extends ArrayAdapter<QkMessage>
{

////////////////////////////////////////////////////////////////////////////
///////   -=-=-=-=-=-=-=-=-=-   Private members   -=-=-=-=-=-=-=-=-=-  ///////
////////////////////////////////////////////////////////////////////////////

	private List<QkMessage>			messages = new ArrayList<QkMessage>();
	private ViewHolderChat			viewHolder;
	private User					currentUser;
	/**
	 * A quarter of the screen width, applied on the side opposite the bubble: a 1080-pixel screen
	 * gives 270 pixels.
	 */
	private int						sidePadding;

	
////////////////////////////////////////////////////////////////////////////
///////   -=-=-=-=-=-=-=-=-=-   Public functions  -=-=-=-=-=-=-=-=-   ///////
////////////////////////////////////////////////////////////////////////////
	
	
	public void				add(QkMessage object)
	{
		// Writes to both the local list and the base adapter so they stay the same length.
		messages.add(object);
		super.add(object);
	}
	
	public void
			clear()
	{
		super.clear();
		
		// Both stores are cleared together so getCount drops to 0.
		messages.clear();
	}
	
	public ChatAdapter(Context context, int textViewResourceId, User iCurrentUser, int screenWidth)
	{
		super(context, textViewResourceId);
		this.currentUser = iCurrentUser;
		this.sidePadding = screenWidth / 4;
	}
	
	public int getCount()
	{
		return this.messages.size();
	}

	public QkMessage getItem(int index)
	{
		return this.messages.get(index);
	}

	private boolean isFromCurrentUser(QkMessage message)
	{
		return this.currentUser.getId() == message.getFromId();
	}
	
	/**
	 * Reuses convertView when given and takes its holder from the tag; otherwise it inflates the
	 * row, looks up its views and sets the regular font once. Every sender-dependent property is
	 * set on each call because a recycled row may have shown the other sender's message.
	 */
	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		View	row = convertView;
		
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(	Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listitem_discuss, parent, false);
			
			viewHolder = new ViewHolderChat();
			viewHolder.wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
			viewHolder.comment = (TextView) row.findViewById(R.id.comment);
			viewHolder.comment.setTypeface(FeoGraphicsHelper.getRegularFont(getContext()));
		}
		else
		{
			viewHolder = (ViewHolderChat)row.getTag();
		}
		
		QkMessage mess = getItem(position);
		boolean fromCurrentUser = isFromCurrentUser(mess);
		
		viewHolder.comment.setText(mess.getMessage());
		
		// Own messages get a green bubble and black text, aligned right, with left padding that
		// keeps the bubble out of the row's left quarter.
		if (fromCurrentUser)
		{	
			viewHolder.comment.setBackgroundResource(R.drawable.bubble_green);
			viewHolder.comment.setTextColor(Color.parseColor("#000000"));
			viewHolder.wrapper.setGravity(Gravity.RIGHT);
			viewHolder.wrapper.setPadding(sidePadding, 0, 0, 0);// add padding to the left
		}
		else
		{
			viewHolder.comment.setTextColor(Color.parseColor("#ffffff"));
			viewHolder.comment.setBackgroundResource(R.drawable.bubble_yellow);
			viewHolder.wrapper.setGravity(Gravity.LEFT);
			viewHolder.wrapper.setPadding(0, 0, sidePadding, 0);// add padding to the right
			
		}
		
		// Stores the holder so the next reuse of this row can find it.
		row.setTag(viewHolder);
		return row;
	}
	
}
