package se.brisatra.quizkampen.act.gametable;

import android.content.Context;
import android.view.View;

import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

/**
 * Corner image loaded from a URL. Its click goes to the listener as a TV click or a URL click,
 * depending on the last action set.
 */
public class CornerButton extends SmartImageView implements View.OnClickListener {

	public CornerButton(Context context) {
		super(context);
	}
	
	private String currentCornerURL;
	private CornerButtonListner listner;
	private String action;
	
	/**
	 * The click handler is attached only here, so clicks do nothing until a listener is set.
	 */
	public void setCornerButtonListner(CornerButtonListner l) {
		listner = l;
		setOnClickListener(this);
	}

	
	public void setCornerURL(String button, String url, String act) {
		// The action is replaced on every call, even when the URL is unchanged and no new image is
		// fetched.
		action = act;

		if (currentCornerURL == null || !(currentCornerURL == url)) {
			// we have a new URL (or no URL was set before). Fetch the image
			currentCornerURL = url;
			this.setImageUrl(url, new SmartImageTask.OnCompleteListener() {
				@Override
				public void onComplete() {}
			});
		}
	}


	@Override
	public void onClick(View v) {
		// Any other action, including null, is treated as a URL click.
		if (action != null && (action.equals("tv") || action.equals("tvc"))) {
			// both "tv" and "tvc" actions are handled as TV clicks
			listner.onTvClick();		
		} else {
			// we have a URL, send it back and let activity handle that
			listner.onURLClick();
		}
	}
}
