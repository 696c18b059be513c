/*
 * Chat button icon that can show a "new messages" look. The flag set through setHaveNewMessages
 * switches the accessibility description between two strings and adds the have_new_messages
 * drawable state, so the game_chat_selector drawable can pick a different image.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import se.brisatra.quizkampen.base.R;

public class ChatButton extends ImageView{
	private static final int[] STATE_HAVE_NEW_MESSAGES = {R.attr.have_new_messages};
	private boolean haveNewMessages;
	
	private String newMessageDesc, messageDesc;

	public ChatButton(Context context) {
		super(context);
		init(context);
	}

	public ChatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context c) {
		newMessageDesc = c.getResources().getString(R.string.new_message_desc);
		messageDesc = c.getResources().getString(R.string.message_desc);
		setContentDescription(messageDesc);
		setImageResource(R.drawable.game_chat_selector);
	}
	
	public boolean isHaveNewMessages() {
		return haveNewMessages;
	}

	public void setHaveNewMessages(boolean haveNewMessages) {
		this.haveNewMessages = haveNewMessages;
		if (haveNewMessages) {
			setContentDescription(newMessageDesc);
		} else {
			setContentDescription(messageDesc);
		}
		refreshDrawableState();
	}
	
	@Override
    public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that mergeDrawableStates has room for the custom state.
		// Without it, the merge would have no free slot for the extra state.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isHaveNewMessages()) {
            mergeDrawableStates(drawableState, STATE_HAVE_NEW_MESSAGES);
        }
		return drawableState;
    }

}
