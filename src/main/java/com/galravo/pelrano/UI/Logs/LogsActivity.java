package com.galravo.pelrano.UI.Logs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelephone.car_obd.R;

import activity.BaseFragment;

/**
 * Hosts three log pages in a ViewPager, with tabs bound to that same pager.
 */
public class LogsActivity extends AppCompatActivity {
	private LogsPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logs_activity);
		// Create the adapter that will return a fragment for each of the three primary sections of the activity.
		pagerAdapter = new LogsPagerAdapter(getSupportFragmentManager());
		// Set up the ViewPager with the sections adapter.
		viewPager = findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);
		TabLayout tabLayout = findViewById(R.id.tabs);
		// The adapter is set before the tabs are bound, so the tabs are built from the pages it
		// reports.
		tabLayout.setupWithViewPager(viewPager);
	}

	public class LogsPagerAdapter extends FragmentPagerAdapter {
		public LogsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			switch(position) {
				case 0:
					return new LogEngineRPMFragment();
				case 1:
					return new LogVehicleSpeedFragment();
				case 2:
					return new LogFuelLevelFragment();
			}
			return new PlaceholderFragment();
		}
		@Override
		public int getCount() {
			// Must stay equal to the number of cases handled in getItem and getPageTitle.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return "Engine RPM";
				case 1:
					return "Vehicle speed";
				case 2:
					return "Fuel level";
			}
			// Positions outside 0 to 2 have no title.
			return null;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends BaseFragment {
		@Override
		public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Fills the page with an empty View; container must be non-null here.
			return new View(container.getContext());
		}
	}
}
