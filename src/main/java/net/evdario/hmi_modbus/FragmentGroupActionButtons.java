/*
 * Fragment whose whole view is the fragment_group_action_buttons layout, inflated without
 * attaching it to the container.
 */
package net.evdario.hmi_modbus;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

public class FragmentGroupActionButtons extends Fragment {

	@Override
	public View onCreateView(final android.view.LayoutInflater inflater, final ViewGroup container, final android.os.Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_group_action_buttons, container, false);
	}
}
