/*
 * Fragment whose whole view is the fragment_settings_element layout, inflated without attaching it
 * to the container.
 */
package net.evdario.hmi_modbus;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

public class FragmentParamsElements extends Fragment {

	@Override
	public View onCreateView(final android.view.LayoutInflater inflater, final ViewGroup container, final android.os.Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings_element, container, false);
	}
}
