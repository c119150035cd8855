package net.evdario.hmi_modbus;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment for control main layout. Keep container for main layout.
 */
public class RunningLayoutFragment extends Fragment {

	/**
	 * Only inflates the container layout; its contents are added by the host.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the fragment layout
		return inflater.inflate(R.layout.layout_running_project, container, false);
	}

}
