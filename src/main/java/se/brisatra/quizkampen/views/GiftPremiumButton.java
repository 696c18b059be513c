package se.brisatra.quizkampen.views;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import se.brisatra.quizkampen.models.User;

/* The gift icon that gives premium to a user */
public class GiftPremiumButton extends ImageView
{
	private User user;

	public GiftPremiumButton(Context context)
	{
		super(context);
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	/* After a gift to userId: the present bursts (grows and fades) and the button goes away */
	public void explodeButton(long userId)
	{
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new ScaleAnimation(1f, 2.5f, 1f, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new AlphaAnimation(1f, 0f));
		set.setDuration(400);
		set.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				setVisibility(View.GONE);
				setEnabled(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		startAnimation(set);
	}
}
