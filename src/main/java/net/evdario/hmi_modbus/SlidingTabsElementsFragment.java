/*
 * Shows a list of layout elements as swipeable pages with a tab strip above them. setLayout swaps
 * in the list, and the inner adapter reads that field on every call, so the page count, titles and
 * page views all come from the current list. onViewCreated gives the pager its adapter and then
 * hands the pager to the tab strip, which takes its titles from that adapter.
 */
package net.evdario.hmi_modbus;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.evdario.hmi_modbus.elements_settings.LayoutElement;
import net.evdario.hmi_modbus.view_for_slyding_tabs.SlidingTabLayoutElements;

/**
 * Class for keeping layout tabs
 */
public class SlidingTabsElementsFragment extends Fragment {
	final static String LOG_TAG = "SlidingTabsElementsFragment";
	private ViewPager mViewPager;
	private SlidingTabLayoutElements mSlidingTabLayoutElements;
	ArrayList <LayoutElement> layoutArrayList = new ArrayList <LayoutElement> ();

	/**
	 * Replaces the list reference without notifying the pager's adapter.
	 */
	public void setLayout(ArrayList <LayoutElement> layoutList) {
		layoutArrayList = layoutList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate and return the parent view
		return inflater.inflate(R.layout.slayding_fragment, container, false);
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Get the ViewPager and set its PagerAdapter so that it can display items
        mViewPager = view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SamplePagerAdapter());
 
        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayoutElements = view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayoutElements.setViewPager(mViewPager);
		mSlidingTabLayoutElements.setSelectedIndicatorColors(Color.BLUE);
		mSlidingTabLayoutElements.setDividerColors(Color.BLACK);
    }

	/**
	 * Each page object is the page's View itself, which is why isViewFromObject compares by
	 * identity.
	 */
	class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
        	return layoutArrayList.size();
        }

        @Override
        public CharSequence getPageTitle(int positionElement) {
            // An empty list yields an empty title instead of an index error.
            if (!layoutArrayList.isEmpty())
            	return layoutArrayList.get(positionElement).getLayoutTitle();
            else return("");
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // A position past the end of the list gets a freshly inflated horizontal layout
            // instead of a list element.
            if (position < layoutArrayList.size())
                view = layoutArrayList.get(position).getLayout();
            else {
                view = getActivity().getLayoutInflater().inflate(R.layout.linear_layout_horisontal, container, false);
            }
            // The page view is attached here and detached in destroyItem. A view that still has a
            // parent cannot be added again, so that removal lets the same layout be shown again
            // later.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return o == view;
        }
    }
}
