/*
 * Shows trips in an expandable list under three age groups (last week, the week before, and
 * older), with checkboxes that hide private or business trips. reloadTrips fetches the trips,
 * keeps the list in tripItems, and has the TripGroup enum sort them into per-group lists stored on
 * the enum constants; the adapter reads those lists directly. Each checkbox change updates a bit
 * mask and re-sorts the stored trips. Rows whose trip lacks valid addresses start an
 * AddressLoader, which writes the resolved addresses only if the row still shows that trip. A host
 * activity that implements RouteListListener receives selections, the first loaded trip and close
 * clicks, and can wrap the content view.
 */
package com.galravo.pelrano.UI.Maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.pelrano.request.TripListRequest;
import app.locale.Language2;
import com.pelephone.car_obd.R;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Model.TripBaseItem;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TimeUtils;
import com.galravo.pelrano.Protocol.TransactionCallback;
import logging.LogWriter;
import activity.BaseFragment;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

public class RouteListFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * One formatter shared by every row for the start and end clock times; the static block gives
     * it the app time zone so hours match the date column.
     */
    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
    static {
        hourFormat.setTimeZone(TimeUtils.getAppTimeZone());
    }

    /**
     * Builds a new date formatter on each call, using the pattern from the app config and the app
     * time zone; each bound row calls it once for its date text.
     */
    private SimpleDateFormat createTimeFormat() {
        final SimpleDateFormat sdf = new SimpleDateFormat(getApp().getAppConfig().getDateFormat());
        sdf.setTimeZone(TimeUtils.getAppTimeZone());
        return sdf;
    }

    private TripBaseItem
            trips[] = null;

    private ArrayList<TripBaseItem>
            tripItems = null;

    private ExpandableListView
            routeList = null;
    private Button
            goToTopButton = null;
    private CheckBox
            privateFilter = null,
            businessFilter = null;

    private RouteListListener
            listener = null;

    private final RouteListAdapter
            adapter = new RouteListAdapter();

    /**
     * Used by both the row click and the row's action button; selections are dropped when no host
     * listener was captured in onAttach.
     */
    private void notifyTripClicked(final TripBaseItem tripBaseItem) {
        if (listener != null)
            listener.onTripSelected(tripBaseItem);
    }

    // Bits of the trip types that are hidden (unchecked filters)
    private int filterMask = 0;

    /**
     * Wires the close button, the list and its scroll and filter listeners, then hands the view to
     * the host's wrapView if there is a host. onAttach runs before view creation, so listener is
     * already set here when the host implements the interface.
     */
    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = layoutInflater.inflate(R.layout.map_routes_fragment, parent, false);
        view.findViewById(R.id.map_routes_btn_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCloseClicked();
            }
        });
		
		this.routeList = ((ExpandableListView) view.findViewById(R.id.map_routes_list));
		this.routeList.setAdapter(adapter);
		// A click on a trip row reports the trip and consumes the click; if resolving the child
		// throws, the error is logged and false lets the list handle the click itself.
		this.routeList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    notifyTripClicked(adapter.getChild(groupPosition, childPosition));
                    return true;
                } catch (Exception e) {
                    LogWriter.logExceptionTag(Level.WARNING, "onTripPreviewClicked failed", e, "RouteListFragment");
                    return false;
                }
			}
		});

        // Hidden at first because the list starts at the top; the scroll listener below shows it
        // once the first visible item is no longer position 0.
        goToTopButton = (Button) view.findViewById(R.id.map_routes_list_btn_go_to_top);
        goToTopButton.setVisibility(View.GONE);
        goToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeList.smoothScrollToPosition(0);
            }
        });

        routeList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                goToTopButton.setVisibility(firstVisibleItem == 0 ? View.GONE : View.VISIBLE);
            }
        });

        // Both checkboxes are optional in the layout; a missing one simply never changes its bit
        // in filterMask.
        privateFilter = (CheckBox) view.findViewById(R.id.map_routes_filter_private);
        if (privateFilter != null)
            privateFilter.setOnCheckedChangeListener(this);
        businessFilter = (CheckBox) view.findViewById(R.id.map_routes_filter_business);
        if (businessFilter != null)
            businessFilter.setOnCheckedChangeListener(this);

        return listener != null ? listener.wrapView(view) : view;
    }

    /**
     * Returns null until the first successful load, so a filter change before then only clears the
     * groups.
     */
    public ArrayList<TripBaseItem> getTripItems() {
        return this.tripItems;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RouteListListener)
            listener = (RouteListListener) context;
    }

    /**
     * An unchecked box sets its type's bit (hide) and a checked box clears it. For example,
     * unchecking private with business checked gives mask 1, and the redistribution then drops
     * every trip where isPrivate() is true. Unknown ids leave the mask as is but still
     * redistribute.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.map_routes_filter_private:
                if (isChecked)
                    filterMask &= ~TripGroup.FILTER_PRIVATE;
                else
                    filterMask |= TripGroup.FILTER_PRIVATE;
                break;
            case R.id.map_routes_filter_business:
                if (isChecked)
                    filterMask &= ~TripGroup.FILTER_BUSINESS;
                else
                    filterMask |= TripGroup.FILTER_BUSINESS;
                break;
            default:
                break;
        }

        adapter.setFilter(filterMask);
    }

    // ======= Inner classes =====================================

    private class RouteListAdapter extends BaseExpandableListAdapter {

        /**
         * Re-sorts the stored trips into the groups under the new mask, clearing old group
         * contents first, then redraws the list.
         */
        public void setFilter(int filterMask) {
            TripGroup.applyFilter(getTripItems(), filterMask);
            notifyDataSetChanged();
        }

        @Override
        public TripBaseItem getChild(int groupPosition, int childPosition) {
            // Groups map to list positions by enum order, so group 0 is LAST_WEEK; an out-of-range
            // child position throws, which the callers catch.
            return TripGroup.values()[groupPosition].tripList.get(childPosition);
        }

        @Override
        public TripGroup getGroup(int groupPosition) {
            return TripGroup.values()[groupPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Derived, not unique: group 1 child 3 gives 6 and group 2 child 2 also gives 6;
            // hasStableIds returns false, so the list does not depend on these ids.
            return (groupPosition + 1) * childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean b, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                convertView = getApp().getInflater(getContext()).inflate(R.layout.map_routes_list_item, null);
                holder = new ChildViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ChildViewHolder)convertView.getTag();
            }

            try {
                TripBaseItem item = getChild(groupPosition, childPosition);
                holder.bind(item);
                if (!item.hasValidAddresses())
                    new AddressLoader(holder, item).loadAddresses();

            } catch (Exception e) {
                LogWriter.logExceptionTag(Level.SEVERE, "Unable to resolve child item ", e, "RouteListFragment");
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Count is read from the shared group list, which reloadTrips empties before a request
            // and refills on success.
            return TripGroup.values()[groupPosition].tripList.size();
        }

        @Override
        public int getGroupCount() {
            // Always three groups, shown even when a group holds no trips.
            return TripGroup.values().length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean b, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = getApp().getInflater(getContext()).inflate(R.layout.map_routes_list_group, null);
                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
                holder = (GroupViewHolder)convertView.getTag();

            holder.bind(getGroup(groupPosition), b);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holds one row's views plus the id of the trip it shows, so late address results for a
         * recycled row can be told apart.
         */
        private class ChildViewHolder {

            public ChildViewHolder(final View rootView) {
                this.dateView = (TextView) rootView.findViewById(R.id.map_route_item_date);
                this.actionButton = (Button) rootView.findViewById(R.id.map_route_item_button);
                this.timeViews[0] = (TextView) rootView.findViewById(R.id.map_route_item_source_time);
                this.timeViews[1] = (TextView) rootView.findViewById(R.id.map_route_item_destination_time);
                this.addressViews[0] = (TextView) rootView.findViewById(R.id.map_route_item_source_address);
                this.addressViews[1] = (TextView) rootView.findViewById(R.id.map_route_item_destination_address);
                this.mapImage = (ImageView) rootView.findViewById(R.id.map_route_item_image);
            }

            /**
             * -1 until the first bind; the AddressLoader writes addresses only when this equals
             * its own trip's id.
             */
            long
                    tripId = -1L;
            TextView
                    dateView = null;
            Button
                    actionButton = null;
            ImageView
                    mapImage = null;
            TextView
                    timeViews[] = new TextView[2],
                    addressViews[] = new TextView[2];

            /**
             * Resets every field so a recycled row never keeps the previous trip's text, click
             * handler or icon when the new bind stops early.
             */
            private void clearViews() {
                dateView.setText(null);
                actionButton.setOnClickListener(null);
                timeViews[0].setText(null);
                timeViews[1].setText(null);
                addressViews[0].setText(null);
                addressViews[1].setText(null);
                if (mapImage != null)
                    mapImage.setImageDrawable(null);

            }

            /**
             * Clears the row, then fills date, start and end times, addresses and the private or
             * business icon. A NullPointerException, for example from a missing location, is
             * swallowed and leaves the later fields blank; tripId is set before anything that
             * could throw.
             */
            public void bind(final TripBaseItem trip) {
                clearViews();
                try {
                    tripId = trip.id;
                    dateView.setText(createTimeFormat().format(trip.getFirstLocation().dateTime));
                    timeViews[0].setText(hourFormat.format(trip.getFirstLocation().dateTime));
                    timeViews[1].setText(hourFormat.format(trip.getLastLocation().dateTime));
                    addressViews[0].setText(trip.getFirstLocation().address);
                    addressViews[1].setText(trip.getLastLocation().address);
                    if (mapImage != null)
                        mapImage.setImageResource(trip.isPrivate() ? R.drawable.ico_trip_private : R.drawable.ico_trip_business);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                notifyTripClicked(trip);
                            } catch (Exception e) {
                                LogWriter.logExceptionTag(Level.WARNING, "onClick failed", e, "RouteListFragment");
                            }
                        }
                    });
                } catch (NullPointerException unused) {

                }
            }
        }

        private class GroupViewHolder {
            ImageView
                    iconView = null;
            TextView
                    titleView = null;

            public GroupViewHolder(final View rootView) {
                this.iconView = (ImageView) rootView.findViewById(R.id.map_routes_list_group_icon);
                this.titleView = (TextView) rootView.findViewById(R.id.map_routes_list_group_title);
            }

            /**
             * Also stores the expanded state on the shared enum constant. The icon is the expanded
             * one when expanded; when collapsed, RTL layouts get the collapsed icon and others the
             * collapsed_right icon.
             */
            void bind(final TripGroup group, boolean isExpanded) {
                titleView.setText(TextBundleManager.getInstance().getText2(group.titleRecourseId));
                group.isExpanded = isExpanded;
                iconView.setImageResource(
                    isExpanded ?
                        R.drawable.ico_map_route_list_group_expanded :
                        Language2.isRtl(getContext()) ?
                            R.drawable.ico_map_route_list_group_collapsed :
                            R.drawable.ico_map_route_list_group_collapsed_right
                );
            }
        }
    }

    /**
     * Constants keep their time ranges, trip lists, expanded flag and the current filter as shared
     * state, so all uses of the fragment see the same groups.
     */
    private enum TripGroup {

        LAST_WEEK(R.string.map_route_list_last_week),
        TWO_WEEKS_AGO(R.string.map_route_list_two_weeks_ago),
        OLDER(R.string.map_route_list_two_older);

        /**
         * Bit values for filter masks; FILTER_ALL is both bits together (1 | 2 = 3).
         */
        public final static int
            FILTER_PRIVATE = 1,
            FILTER_BUSINESS = 2,
            FILTER_ALL = 3;

        /**
         * Filter used by distributeTrips; applyFilter sets it and groupTrips resets it to 0, so a
         * fresh load shows every trip until the next checkbox change.
         */
        private static int
            mCurrentFilter = 0;

        final int
                titleRecourseId;

        /**
         * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, one week; the product fits in an int.
         */
        private static final long
                INTERVAL_MILLIS = 7 * 24 * 60 * 60 * 1000;

        /**
         * Half-open range [startTime, endTime) in the same time base as trip dateTime;
         * updateTimeRanges rewrites it on each distribution.
         */
        long
                startTime = 0,
                endTime = Long.MAX_VALUE;
        boolean
                isExpanded = false;
        ArrayList<TripBaseItem>
                tripList = new ArrayList<TripBaseItem>();

        TripGroup(final int titleRecourseId) {
            this.titleRecourseId = titleRecourseId;
        }

        static void clearAll() {
            for (TripGroup group : TripGroup.values())
                group.tripList.clear();
        }

        /**
         * Redistributes with clearing and keeps the new mask, unlike groupTrips, which resets it.
         */
        static void applyFilter(final List<TripBaseItem> list, final int filterMask) {
            mCurrentFilter = filterMask;
            distributeTrips(list, true, false);
        }

        // True when the item's type is excluded by the mask
        private static boolean matchesFilter(final TripBaseItem item, final int filterMask) {
            // Returns true when the trip's type bit is set in the mask, i.e. when the trip is to
            // be hidden. With mask 2, a business trip (isPrivate false) matches and is left out of
            // every group.
            return (((filterMask & TripGroup.FILTER_PRIVATE) == TripGroup.FILTER_PRIVATE) && item.isPrivate()) ||
                    (((filterMask & TripGroup.FILTER_BUSINESS) == TripGroup.FILTER_BUSINESS) && !item.isPrivate());
        }

        /**
         * Called after a load; clearGroups false would append to the existing group lists.
         */
        static void groupTrips(final List<TripBaseItem> list, final boolean clearGroups) {
            distributeTrips(list, clearGroups, true);
        }

        /**
         * Ranges are recomputed first so the grouping uses the current time. Each trip is tested
         * against every group, and because the ranges are contiguous and half-open, a trip lands
         * in at most one group. A trip with a missing first location throws, is logged, and is
         * skipped for that group.
         */
        private static void distributeTrips(final List<TripBaseItem> list, final boolean clearGroups, final boolean resetFilter) {

            updateTimeRanges();
            if (clearGroups)
                clearAll();
            if (resetFilter)
                mCurrentFilter = 0;
            if (list != null) {
                for (TripBaseItem item : list) {
                    for (TripGroup group : TripGroup.values()) {
                        try {
                            // A trip timed at or after the end of LAST_WEEK, or before 0, lands in
                            // no group and is not listed.
                            if (!matchesFilter(item, mCurrentFilter) &&
                                    item.getFirstLocation().dateTime >= group.startTime && item.getFirstLocation().dateTime < group.endTime)
                                group.tripList.add(item);
                        } catch (NullPointerException e) {
                            LogWriter.logException(Level.WARNING, "Item " + item, e);
                    }
                }
            }
        }
        }

        /**
         * Chains three ranges back from the current local time T: LAST_WEEK is [T - 7 days, T),
         * TWO_WEEKS_AGO is [T - 14 days, T - 7 days), OLDER is [0, T - 14 days). A trip at exactly
         * T - 7 days goes into LAST_WEEK, because start is inclusive.
         */
        static void updateTimeRanges() {
            TripGroup.LAST_WEEK.endTime = TimeUtils.toLocalTime(System.currentTimeMillis());
            TripGroup.LAST_WEEK.startTime = TripGroup.LAST_WEEK.endTime - INTERVAL_MILLIS;
            TripGroup.TWO_WEEKS_AGO.endTime = TripGroup.LAST_WEEK.startTime;
            TripGroup.TWO_WEEKS_AGO.startTime = TripGroup.TWO_WEEKS_AGO.endTime - INTERVAL_MILLIS;
            TripGroup.OLDER.endTime = TripGroup.TWO_WEEKS_AGO.startTime;
            TripGroup.OLDER.startTime = 0;
        }

        @Override
        public String toString() {
            return "TripGroup{" +
                    "name=" + name() +
                    ", startTime=" + new Date(startTime) +
                    ", endTime=" + new Date(endTime) +
                    ", isExpanded=" + isExpanded +
                    ", tripListCount=" + tripList.size() +
                    '}';
        }
    }

    /**
     * Implemented by the host activity to receive list events; wrapView must return the view to be
     * used as the fragment content.
     */
    interface RouteListListener {
        View wrapView(final View view);
        void onTripSelected(final TripBaseItem item);
        void onFirstTripLoaded(final TripBaseItem item);
        void onCloseClicked();
    }

    /**
     * Resolves the start and end addresses of one trip in the background and writes them into the
     * row that started it.
     */
    private class AddressLoader {

        /**
         * Weak, so a pending lookup does not keep a row holder alive; a cleared reference throws
         * inside onPostExecute and the catch logs it.
         */
        private final WeakReference<RouteListAdapter.ChildViewHolder>
                holderRef;
        private final TripBaseItem
                trip;
        /**
         * Passes the first and last locations in that order, so results[0] goes to the source
         * address view and results[1] to the destination.
         */
        private void loadAddresses() {
            task.execute(trip.getFirstLocation(), trip.getLastLocation());
        }

        /**
         * Created during field initialisation, before the constructor assigns trip and holderRef;
         * the task reads them only in onPostExecute, by which time both are set.
         */
        private final AsyncCarLocationAddressResolver
            task = new AsyncCarLocationAddressResolver() {
                    @Override
                    protected void onPostExecute(CarLocation[] results) {
                        try {
                            // Writes only when the holder still shows this trip; a row recycled
                            // for another trip in the meantime keeps its own addresses.
                            if (trip != null && holderRef.get().tripId == trip.id) {
                                holderRef.get().addressViews[0].setText(results[0].address);
                                holderRef.get().addressViews[1].setText(results[1].address);
                            }
                        } catch (Exception e) {
                            LogWriter.logExceptionTag(Level.WARNING, "Unable to execute onPostExecute", e, "RouteListFragment");
                        }
                    }
            };

        private AddressLoader(RouteListAdapter.ChildViewHolder holder, TripBaseItem item) {
            holderRef = new WeakReference<RouteListAdapter.ChildViewHolder>(holder);
            this.trip = item;
        }
    }

    /**
     * Empties the groups and redraws at once, so the list is blank while the request runs. Only a
     * response with status 1 refills them; abort, error and other statuses leave the list empty.
     */
    public void reloadTrips() {
        TripGroup.clearAll();
        if (routeList != null)
            adapter.notifyDataSetChanged();

        new TripListRequest(new TransactionCallback<RequestBody, ArrayList<TripBaseItem>>() {
            @Override
            public void onConnectionAborted(AbstractAppTransaction<RequestBody, ArrayList<TripBaseItem>> transaction) {

            }

            @Override
            public void onConnectionEnd(AbstractAppTransaction<RequestBody, ArrayList<TripBaseItem>> transaction) {
                if (transaction.getResponse().getStatus() == 1) {
                    // Keeps the raw list so later filter changes can redistribute it without a new
                    // request.
                    tripItems = transaction.getResponse().getData();
                    TripGroup.groupTrips(tripItems, true);
                    if (routeList != null) {
                        adapter.notifyDataSetChanged();
                    }if (listener != null){
                        // The first element is reported only when the response holds at least one
                        // trip.
                        if (transaction.getResponse().getData().size() > 0) {
                            listener.onFirstTripLoaded(transaction.getResponse().getData().get(0));
                        }

                    }

                }
            }

            @Override
            public void onConnectionError(AbstractAppTransaction<RequestBody, ArrayList<TripBaseItem>> transaction, ResponseError error, Exception e) {

            }

            @Override
            public void onConnectionStart(AbstractAppTransaction<RequestBody, ArrayList<TripBaseItem>> transaction) {

            }
        }).start2();
    }
}
