/*
 * Fragment whose whole view is the fragment_recycle layout, inflated without attaching it to the
 * container.
 */
package net.evdario.hmi_modbus;

import android.app.Fragment;
import android.view.View;

public class FragmentRecycle extends Fragment {

	@Override
	public View onCreateView(final android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_recycle, container, false);
	}
}
