/*
 * Fragment whose whole view is the fragment_align_buttons layout, inflated without attaching it to
 * the container.
 */
package net.evdario.hmi_modbus;

import android.app.Fragment;
import android.view.View;

public class FragmentAlign extends Fragment {

	@Override
	public View onCreateView(final android.view.LayoutInflater inflater, final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_align_buttons, container, false);
	}
}
