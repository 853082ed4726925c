/*
 * Shows up to two messages in a swipeable pager with a page indicator. onCreateWrappedView reads
 * the messages from the app, installs the adapter and registers a local broadcast receiver. On
 * each sync broadcast the receiver replaces the shared messages field and asks the adapter to
 * rebuild its pages. The adapter and the indicator both read that field and cap their counts at
 * the same maximum. The receiver is unregistered in onDetach.
 */
package com.galravo.pelrano.UI.Messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.galravo.UI.CustomComponents.PageIndicator;
import com.galravo.pelrano.Model.Message;
import com.galravo.pelrano.Model.Messages;
import com.galravo.pelrano.R;
import com.galravo.pelrano.UI.AbstractBaseFragment;

public class MessageFragmentPager extends AbstractBaseFragment {
	/**
	 * Caps both the adapter's page count and the indicator's total. For example, five messages
	 * give two pages and one message gives one.
	 */
	private static final int MAXIMUM_ALERTS_ON_PAGER = 2;

    private ViewPager mPager = null;
    private MessagePageAdapter mAdapter = null;
    private PageIndicator mPageIndicator = null;
    
    private View baseView = null;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(TextUtils.equals(intent.getAction(), "com.galravo.pelrano.ACTION_MESSAGES_SYNC")) {
				// A missing extra is replaced by an empty Messages, so the field is not null after
				// a sync.
				messages = (Messages)intent.getSerializableExtra("EXTRA_MESSAGES");
				if (messages == null)
					messages = new Messages();
				// Together with POSITION_NONE in the adapter, this makes the pager recreate every
				// page fragment from the new list.
				mAdapter.notifyDataSetChanged();

				// Uses the same cap as getCount, so the indicator and the pager agree on the
				// number of pages.
				mPageIndicator.setTotalPages(Math.min(messages.getMessageList().size(), MAXIMUM_ALERTS_ON_PAGER));
			}
		}
	};

	/**
	 * Shared by the receiver, the adapter and the indicator, and replaced as a whole rather than
	 * changed in place.
	 */
	private Messages messages = new Messages();
    @Override
    public View onCreateWrappedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        baseView = inflater.inflate(R.layout.alert_fragment_pager, container, false);

		messages = getApp().getMessages();

        mPager = (ViewPager)baseView.findViewById(R.id.pager);
        // The adapter is kept in a field because the receiver calls notifyDataSetChanged on it.
        mPager.setAdapter(mAdapter = new MessagePageAdapter(getChildFragmentManager()));
        mPageIndicator = (PageIndicator)baseView.findViewById(R.id.pager_indicator);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator in step with swipes.
                mPageIndicator.setCurrentPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Set initial page 0
        mPageIndicator.setCurrentPage(0);
		updatePageIndicator();

		// Registered only after the adapter and indicator exist, because the receiver uses both.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,
				new IntentFilter("com.galravo.pelrano.ACTION_MESSAGES_SYNC"));

        return baseView;
    }

	private void updatePageIndicator() {
        try {
            // Any exception, such as a null list, leaves the indicator showing zero pages.
            mPageIndicator.setTotalPages(
                    Math.min(messages.getMessageList().size(), MAXIMUM_ALERTS_ON_PAGER));
        }
        catch (Exception ignored) { mPageIndicator.setTotalPages(0); }
    }

    private class MessagePageAdapter extends FragmentStatePagerAdapter {

        public MessagePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // The page position is used directly as the list index. Any failure yields an
                // empty MessageFragment instead.
                return MessageFragment.getInstance(
                    (Message) messages.getMessageList().get(position));
            }
            catch (Exception e) {
                return new MessageFragment();
            }
        }

        @Override
        public int getCount() {
            try { return Math.min(messages.getMessageList().size(), MAXIMUM_ALERTS_ON_PAGER); }
            catch (Exception e) { return 0; }
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing page as stale, so a data change rebuilds all pages rather than
            // reusing old fragments.
            return POSITION_NONE;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

	@Override
	public void onDetach() {
		super.onDetach();
		// Matches the registration in onCreateWrappedView, so the receiver stops updating this
		// fragment after it detaches.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
	}
}
