package se.brisatra.quizkampen.helpers;

import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/*
 * Keeps a group of auto-fit text views at one text size: the smallest size any of them fitted.
 */
public class FeoAutoFitSameTextSize implements FeoAutoFitTextView2.TextSizeListener
{
	private FeoAutoFitTextView2[] views;

	public FeoAutoFitSameTextSize(FeoAutoFitTextView2... views)
	{
		this.views = views;
		for (FeoAutoFitTextView2 v : views)
			v.setTextSizeListener(this);
	}

	@Override
	public void textSizeChanged(int textSize)
	{
		if (views == null)
			return;
		int min = Integer.MAX_VALUE;
		for (FeoAutoFitTextView2 v : views)
			if (v.calculatedTextSize > 0)
				min = Math.min(min, v.calculatedTextSize);
		for (FeoAutoFitTextView2 v : views)
			if (v.calculatedTextSize != min && min != Integer.MAX_VALUE)
				v.forceTextSize(min);
	}

	public void clear()
	{
		if (views != null)
			for (FeoAutoFitTextView2 v : views)
				v.setTextSizeListener(null);
		views = null;
	}
}
