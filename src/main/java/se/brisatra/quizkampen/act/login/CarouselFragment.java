/*
 * Carousel page that shows one flag. The scale, drawable id and width travel in the arguments
 * bundle, so a recreated fragment rebuilds the same layout from them.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CarouselFragment extends Fragment {
	private static final String RES_ID = "resid";
	private static final String SCALE = "scale";
	private static final String WIDTH = "width";

	public static Fragment newInstance(Context context, float scale, int resourceId, int width) {
		Bundle b = new Bundle();

		b.putFloat(SCALE, scale);
		b.putInt(RES_ID, resourceId);
		b.putInt(WIDTH, width);

		return instantiate(context, CarouselFragment.class.getName(), b);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CarouselItemLayout root = null;

		// Builds the view only when there is a container, applying the initial scale from the
		// arguments; otherwise it returns null.
		if (container != null) {
			float scale = getArguments().getFloat(SCALE);
			int resourceId = getArguments().getInt(RES_ID);
			int width = getArguments().getInt(WIDTH);

			root = new CarouselItemLayout(getActivity(), resourceId, scale, width);
			root.setScaleBoth(scale);
		}
		return root;
	}
}
