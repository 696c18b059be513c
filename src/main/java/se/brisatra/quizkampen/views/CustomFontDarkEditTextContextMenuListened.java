/*
 * A dark edit text that offers copy, cut and paste menu actions to an optional listener first. If
 * the listener is absent or returns false, the default text view handling runs. A flag is set when
 * a context menu is created and cleared when a selection action item is clicked, and
 * isShowingActionMode reads it back.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

public class CustomFontDarkEditTextContextMenuListened extends CustomFontDarkEditText {
	private boolean isShowingActionMode = false;
	private OnContextMenuListener mCallback;

	public CustomFontDarkEditTextContextMenuListened(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and above, onCreateActionMode returns false, which stops the selection
			// action mode from starting.
			setCustomSelectionActionModeCallback(new ActionMode.Callback() {

				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				public void onDestroyActionMode(ActionMode mode) {
				}

				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					isShowingActionMode = false;
					return false;
				}
			});
		}

	}

	public CustomFontDarkEditTextContextMenuListened(@NonNull Context context) {
		this(context, null);
	}

	public void setContextMenuListener(@Nullable OnContextMenuListener callback) {
		this.mCallback = callback;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean handled = false;
		if (mCallback != null) {
			// Only copy, cut and paste go to the listener. Every other id goes straight to the
			// default handling below. After any of these three calls, the view is enabled again,
			// whatever the listener returned.
			switch (id) {
				case android.R.id.copy:
					handled = mCallback.onTextCopy();
					setEnabled(true);
					break;
				case android.R.id.cut:
					handled = mCallback.onTextCut();
					setEnabled(true);
					break;
				case android.R.id.paste:
					handled = mCallback.onTextPaste();
					setEnabled(true);
					break;
			}
		}

		// A listener result of true skips the default action, so the listener then fully handles
		// the copy, cut or paste itself.
		if (!handled) {
			handled = super.onTextContextMenuItem(id);
		}
		return handled;
	}

	@Override
	protected void onCreateContextMenu(@NonNull ContextMenu menu) {
		this.isShowingActionMode = true;
		super.onCreateContextMenu(menu);
	}

	public boolean isShowingActionMode() {
		return this.isShowingActionMode;
	}

	public interface OnContextMenuListener {
		boolean onTextCut();

		boolean onTextCopy();

		boolean onTextPaste();
	}
}
