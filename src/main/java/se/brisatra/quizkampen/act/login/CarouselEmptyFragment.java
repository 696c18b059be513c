/*
 * Blank, transparent placeholder page that pads each end of the carousel so the edge languages can
 * reach the center.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CarouselEmptyFragment extends Fragment {
	
	public static Fragment newInstance(Context context) {
		Bundle b = new Bundle();

		return instantiate(context, CarouselEmptyFragment.class.getName(), b);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = null;

		// Without a container, no view is created and null is returned.
		if (container != null) {
			root = new LinearLayout(getActivity());
			root.setBackgroundColor(0);
		}
		return root;
	}
}
