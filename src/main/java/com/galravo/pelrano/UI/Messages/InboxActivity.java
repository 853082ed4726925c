/*
 * Shows the selected device's messages in a list, lets the user narrow them to a date period, mark
 * and delete them, and ask the server for a fresh check. Messages arrive from the application's
 * stored list in onStart, from a GetMessagesTransaction, or from a local messages-sync broadcast.
 * Each path merges checked flags into the new list and then calls applyFilter, which rebuilds
 * visibleMessages, the list the adapter reads. A measurements-sync broadcast keeps engineRunning
 * current, and a check can run only while that flag is true. The views looked up in onContentReady
 * must exist before onStart, onDeviceSelected or either receiver uses them.
 */
package com.galravo.pelrano.UI.Messages;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.Message;
import com.galravo.pelrano.Model.Messages;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TimeUtils;
import com.galravo.pelrano.Protocol.TransactionCallback;

import activity.AbstractSideBarActivity;
import app.dialog.CustomDialog;
import logging.LogWriter;
import analytics.Analytics;
import transaction.DeleteMessagesTransaction;
import transaction.GetMessagesTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.logging.Level;

public class InboxActivity extends AbstractSideBarActivity {

    /**
     * Date periods offered by the filter dialog. Each constant keeps its own mutable start and end
     * time, and because enum constants are single shared instances these bounds are shared by
     * every use and rewritten on each filtering.
     */
    private enum FilterPeriod {
        ALL(R.string.alert_activity_filter_all),
        LAST_DAY(R.string.alert_activity_filter_last_day),
        LAST_WEEK(R.string.alert_activity_filter_last_week),
        LAST_TWO_WEEKS(R.string.alert_activity_filter_last_two_weeks),
        LAST_MONTH(R.string.alert_activity_filter_last_month);

        private final int textResourceId;
        /**
         * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. Ranges subtract 7, 14, 30 or
         * 3650 of these from today's midnight.
         */
        private final static long INTERVAL_MILLIS = 1000 * 60 * 60 * 24;

        /**
         * Until computeFilterRanges runs, the bounds are 0 and Long.MAX_VALUE, so isInRange
         * accepts any timestamp above 0.
         */
        private long startTime = 0;
        private long endTime = Long.MAX_VALUE;

        FilterPeriod(int textResourceId) {
            this.textResourceId = textResourceId;
        }

        static void initFilterRanges() {
            computeFilterRanges();
        }

        /**
         * Each period ends now and starts at today's midnight minus N days, with both ends passed
         * through TimeUtils.toLocalTime. For example, LAST_WEEK starts at midnight minus 7 *
         * 86,400,000 = 604,800,000 ms. Only the hour, minute and second fields are cleared here.
         */
        static void computeFilterRanges() {
            Calendar ts = Calendar.getInstance();
            ts.set(Calendar.HOUR_OF_DAY, 0);
            ts.set(Calendar.MINUTE, 0);
            ts.set(Calendar.SECOND, 0);

            {
                // LAST_DAY is set first because every other period copies its endTime.
                LAST_DAY.endTime = TimeUtils.toLocalTime(System.currentTimeMillis());
                LAST_DAY.startTime = TimeUtils.toLocalTime(ts.getTimeInMillis());
            }
            {
                LAST_WEEK.endTime = LAST_DAY.endTime;
                LAST_WEEK.startTime = TimeUtils.toLocalTime(ts.getTimeInMillis() - INTERVAL_MILLIS * 7);
            }
            {
                LAST_TWO_WEEKS.endTime = LAST_DAY.endTime;
                LAST_TWO_WEEKS.startTime = TimeUtils.toLocalTime(ts.getTimeInMillis() - INTERVAL_MILLIS * 14);
            }
            {
                LAST_MONTH.endTime = LAST_DAY.endTime;
                LAST_MONTH.startTime = TimeUtils.toLocalTime(ts.getTimeInMillis() - INTERVAL_MILLIS * 30);
            }
            {
                ALL.endTime = LAST_DAY.endTime;
                ALL.startTime = TimeUtils.toLocalTime(ts.getTimeInMillis() - INTERVAL_MILLIS * 3650);
            }
        }

        public long getEndTime() {
            return endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * The start is exclusive and the end inclusive, so a message stamped exactly at a period's
         * start is left out and one stamped exactly now is kept.
         */
        public boolean isInRange(long timestamp) {
            return timestamp > getStartTime() && timestamp <= getEndTime();
        }

        @Override
        public String toString() {
            // ArrayAdapter with simple_list_item_1 shows each item's toString, so this supplies
            // the localized label for each row of the filter dialog.
            return (String) TextBundleManager.getInstance().getText2(textResourceId);
        }
    }

    private TextView updateDateView = null;
    private ListView listView = null;
    private View notificationView = null;
    private TextView notificationText = null;
    private ImageView notificationIcon = null;
    private CheckBox alertsCheckBox = null;
    private TextView alertsCheckText = null;
    private ProgressBar alertsProgress = null;

    private TextView filterButton = null;
    private TextView markAllButton = null;

    /**
     * Full merged message list. Each sync replaces it with the incoming object rather than
     * changing it in place.
     */
    private Messages messages = new Messages();
    /**
     * Null means no period has been chosen. In that case applyFilter shows every display message
     * without a range check and keeps the default filter-button label, which differs from choosing
     * ALL.
     */
    private FilterPeriod currentFilter = null;
    private ArrayList<Message> visibleMessages = new ArrayList<>();
    /**
     * Positions of rows the user tapped. They decide each row's view type and therefore whether
     * its extended part is shown.
     */
    private HashSet<Integer> selectedPositions = new HashSet<>();
    private BaseAdapter messageAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return visibleMessages.size();
        }

        @Override
        public Message getItem(int position) {
            return visibleMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, so ids shift whenever a row above is removed.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // setExtendedVisible is applied only when a row view is created. Two view types make
            // the ListView recycle a row only into a row with the same selected state.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return selectedPositions.contains(position) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageFragment messageFragment;
            View rootView;

            // The MessageFragment is created once per new row view and kept in the view's tag, so
            // recycled views reuse it.
            if (convertView == null) {
                messageFragment = new MessageFragment();
                messageFragment.setExtendedVisible(getItemViewType(position) == 1);
                rootView = messageFragment.createView(getApp().getInflater(InboxActivity.this), parent, getIntent().getExtras());
                rootView.setTag(messageFragment);
            } else {
                messageFragment = (MessageFragment) convertView.getTag();
                rootView = convertView;
            }

            // Rows show selection controls only while marking mode is on.
            messageFragment.setSelectable(allMarked);
            Device device = DeviceManager.getInstance().getSelectedDevice();
            messageFragment.setSwipeEnabled(device != null && device.canAccessScreen(InboxActivity.class));
            // The listener is rebound on every bind together with the position, so callbacks
            // always refer to the row currently shown.
            messageFragment.setListener(new MessageFragment.MessageListener() {
                @Override
                public void onCheckChanged(MessageFragment fragment) {
                }

                @Override
                public void onTap(MessageFragment fragment) {
                    toggleSelection(fragment.getPosition());
                }

                @Override
                public void onDelete(MessageFragment fragment) {
                    // Access is checked again when the delete happens, because the selected device
                    // can change between binding and the swipe.
                    Device current = DeviceManager.getInstance().getSelectedDevice();
                    if (current != null && current.canAccessScreen(InboxActivity.class))
                        deleteMessage(fragment.getPosition());
                }

                @Override
                public void onLinkClick(MessageFragment fragment) {
                    try {
                        Message message = fragment.getMessage();
                        // createIntent may return null, in which case nothing starts. Any
                        // exception here is logged at INFO and the tap is otherwise ignored.
                        Intent intentToExecute = message.getMessageType().createIntent(InboxActivity.this);

                        if (intentToExecute != null) {
                            startActivity(intentToExecute);
                        }
                    } catch (Exception e) {
                        LogWriter.logCaller(Level.INFO, "Unable to execute link intent for message: " + fragment.getMessage() ,"InboxActivity");
                    }
                }
            }, position);

            // The message is set last, after the flags and listener are in place.
            messageFragment.setMessage(visibleMessages.get(position));
            return rootView;
        }
    };
    /**
     * Handles a messages-sync broadcast by carrying checked flags into the received list and
     * reapplying the current filter.
     */
    private final BroadcastReceiver messagesSyncReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.galravo.pelrano.ACTION_MESSAGES_SYNC")) {
                messages = mergeSelection(messages, (Messages) intent.getSerializableExtra("EXTRA_MESSAGES"));

                // mergeSelection returns its second argument, so a missing extra reaches this
                // point as null and is replaced by an empty list.
                if (messages == null) {
                    messages = new Messages();
                }

                applyFilter(currentFilter);
            }
        }
    };

    /**
     * Starts true so a check is allowed until measurements report otherwise. The measurements
     * receiver and onDeviceSelected overwrite it.
     */
    private volatile boolean engineRunning = true;
    private final BroadcastReceiver measurementsSyncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent measurementsReceived) {
            // Updates the engine flag first, so a pending check started in checkPendingSync sees
            // the latest engine state.
            if ("com.galravo.pelrano.ACTION_MEASUREMENTS_SYNC".equals(measurementsReceived.getAction())) {
                Measurement[] measurements = (Measurement[]) measurementsReceived.getSerializableExtra("EXTRA_MEASUREMENTS");
                engineRunning = hasEngineRunning(measurements);

                checkPendingSync();
            }
        }
    };

    private CustomDialog filterDialog = null;
    /**
     * Marking mode: rows become selectable and the mark-all button turns into delete-all.
     */
    private boolean allMarked = false;

    @Override
    protected int getBaseFlags() {
        return 1;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves marking mode, and only a second press leaves the screen.
        if (allMarked) {
            setAllMarked(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On a rooted device the method returns before loading messages or registering the
        // receivers.
        if (isDeviceRooted()) {
            return;
        }

        Device device = DeviceManager.getInstance().getSelectedDevice();
        // Sets status 1 on all of the application's messages and saves the read state keyed by the
        // device id, or by -1 when no device is selected.
        getApp().getMessages().setAllStatus(1);
        getApp().getMessages().saveReadState(InboxActivity.this, device == null? -1 : device.getId());
        // fromServer is false, so the last-check label comes from the stored date rather than from
        // now.
        updateMessages(getApp().getMessages(), false);
        refreshMessageCount();
        // Receivers are registered here and removed in onStop, so broadcasts update the screen
        // only between start and stop.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(measurementsSyncReceiver, new IntentFilter("com.galravo.pelrano.ACTION_MEASUREMENTS_SYNC"));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(messagesSyncReceiver2, new IntentFilter("com.galravo.pelrano.ACTION_MESSAGES_SYNC"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiverSafely(measurementsSyncReceiver);
        unregisterReceiverSafely(messagesSyncReceiver2);
    }

    @Override
    protected void onDeviceSelected(Device device) {
        super.onDeviceSelected(device);

        // On a device change, the method recomputes the engine flag from the application's latest
        // measurements, hides the banner, leaves marking mode, and fetches messages without
        // showing the checking spinner.
        engineRunning = hasEngineRunning(PelraNoApp.getInstance2().getMeasurements());
        showMalfunctionState(false, Messages.MalfunctionState.UNKNOWN);
        setAllMarked(false);
        fetchMessages(false);

        // The mark-all button is hidden for devices without access to this screen. This
        // dereferences device, so it expects a non-null device.
        markAllButton.setVisibility(!device.canAccessScreen(InboxActivity.class)? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setContentView(R.layout.inbox_activity);
        setTitle(R.string.alert_activity_title);

        updateDateView = (TextView) findViewById(R.id.inbox_tv_update_date);
        alertsCheckBox = (CheckBox) findViewById(R.id.alerts_activity_check);
        alertsCheckText = (TextView) findViewById(R.id.alerts_activity_check_text);
        alertsProgress = (ProgressBar) findViewById(R.id.alerts_activity_check_progress);
        // The spinner stays hidden until setCheckingState(true) shows it for a user-started check.
        alertsProgress.setVisibility(View.GONE);

        filterButton = (TextView) findViewById(R.id.inbox_tv_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        markAllButton = (TextView) findViewById(R.id.inbox_tv_mark_all);
        // The first press enters marking mode and the second deletes the checked messages.
        markAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!allMarked) {
                    setAllMarked(true);
                } else {
                    deleteMarkedMessages();
                }
            }
        });

        notificationView = findViewById(R.id.inbox_activity_notification);
        notificationText = (TextView) findViewById(R.id.inbox_tv_notification);
        notificationIcon = (ImageView) findViewById(R.id.inbox_activity_notification_ico);
        // INVISIBLE rather than GONE keeps the banner laid out, so getHeight gives a real value
        // for the slide animation in showMalfunctionState.
        notificationView.setVisibility(View.INVISIBLE);

        listView = (ListView) findViewById(R.id.inbox_activity_list);
        listView.setAdapter(messageAdapter);
    }

    @Override
    protected int getTutorialLayoutId() {
        return R.layout.inbox_activity_tutorial;
    }

    /**
     * Slides the banner away. The state argument is not read when show is false.
     */
    public void OnCloseNotification(View v){
        showMalfunctionState(false, messages.getMalfunctionState());
    }

    /**
     * A check runs only while the engine is reported running. Otherwise the checking controls are
     * reset and a dialog explains why. checkPendingSync calls this with a null view.
     */
    public void OnSyncAlertsPressed(View v){
        if (engineRunning) {
            Analytics.getInstance().action("AlertCenter", "Check Pressed");

            fetchMessages(true);
        } else {
            setCheckingState(false);

            getApp().getInflaterBuilder()
                    .setPositiveButtonResId(R.string.ok)
                    .setTitle(TextBundleManager.getInstance().getText2(R.string.inbox_message_title_engine_off))
                    .setMessage(TextBundleManager.getInstance().getText2(R.string.inbox_message_body_engine_off))
                    .create(this)
                    .show();
        }
    }

    /**
     * setCheckingState(true) disables the checkbox, so a disabled box means a user check is still
     * running and this fetch is skipped. Background fetches with showChecking false never disable
     * it.
     */
    private void fetchMessages(final boolean showChecking) {
        if (!alertsCheckBox.isEnabled()) {
            return;
        }

        try {
            new GetMessagesTransaction(new TransactionCallback<RequestBody, Messages>() {
                @Override
                public void onConnectionStart(AbstractAppTransaction<RequestBody, Messages> transaction) {
                    if (showChecking) {
                        setCheckingState(true);
                    }
                }

                @Override
                public void onConnectionAborted(AbstractAppTransaction<RequestBody, Messages> transaction) {
                    if (showChecking) {
                        setCheckingState(false);
                    }
                }

                @Override
                public void onConnectionError(AbstractAppTransaction<RequestBody, Messages> transaction, ResponseError responseError, Exception exception) {
                    if (showChecking) {
                        setCheckingState(false);
                    }
                }

                @Override
                public void onConnectionEnd(AbstractAppTransaction<RequestBody, Messages> transaction) {
                    // fromServer follows showChecking, so only a user-started check stores a new
                    // last-check date. Background fetches keep showing the stored one.
                    updateMessages((Messages) transaction.getResponse().getData(), showChecking);

                    if (showChecking) {
                        showMalfunctionState(true, ((Messages) transaction.getResponse().getData()).getMalfunctionState());
                        setCheckingState(false);
                    }
                }
            }).start2();
        } catch (Exception e) {
            // Failures while creating or starting the transaction are only logged, and the screen
            // keeps its current list.
            LogWriter.logExceptionTag(Level.WARNING, "Unable to get message list", e, "InboxActivity");
        }
    }

    /**
     * Collects the ids of checked messages among the visible ones only.
     */
    private void deleteMarkedMessages() {
        ArrayList<Long> markedIds = new ArrayList<>();

        for (Message message : visibleMessages) {
            if (message != null && message.isChecked()) {
                markedIds.add(message.getId());
            }
        }

        // Returns with no request when nothing is checked.
        if (markedIds.size() < 1) {
            return;
        }

        // With no filter and every visible message checked, null is passed instead of the id list.
        // For example, 5 visible and 5 checked with no filter gives null, while choosing the ALL
        // period keeps the list of 5 ids.
        if (currentFilter == null && markedIds.size() == visibleMessages.size()) {
            markedIds = null;
        }

        new DeleteMessagesTransaction(markedIds, new TransactionCallback<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody>() {
            @Override
            public void onConnectionAborted(AbstractAppTransaction<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody> conn) {
            }

            @Override
            public void onConnectionEnd(AbstractAppTransaction<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody> conn) {
                try {
                    // After success, the list is reloaded from the application's stored messages
                    // rather than from the response, and marking mode ends. On abort or error
                    // nothing changes and marking mode stays on.
                    updateMessages(PelraNoApp.getInstance2().getMessages(), false);
                    setAllMarked(false);
                } catch (Exception e) {
                    LogWriter.logExceptionTag(Level.WARNING, "Unable to process message delete response", e, "InboxActivity");
                }
            }

            @Override
            public void onConnectionError(AbstractAppTransaction<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody> conn, ResponseError responseError, Exception exception) {
            }

            @Override
            public void onConnectionStart(AbstractAppTransaction<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody> conn) {
            }
        }).start2();
    }

    /**
     * Rebuilds visibleMessages for the given period and redraws the list. Every message update
     * ends here, so the chosen period survives syncs.
     */
    private void applyFilter(FilterPeriod filter) {
        currentFilter = filter;

        if (currentFilter == null) {
            visibleMessages = messages.getDisplayMessages();

            TextBundleManager.setTextViewText(filterButton, R.string.inbox_activity_filter_by_date);
        } else {
            // Ranges are recomputed on each call, so a period's end is always the time of
            // filtering.
            FilterPeriod.initFilterRanges();

            visibleMessages.clear();
            for (Message msg : messages.getDisplayMessages()) {
                if (currentFilter.isInRange(msg.getDate())) {
                    visibleMessages.add(msg);
                }
            }

            // Stored positions pointed into the previous list, so they are cleared once it is
            // rebuilt.
            selectedPositions.clear();
            filterButton.setText(TextBundleManager.getInstance().getText2(currentFilter.textResourceId));
        }

        messageAdapter.notifyDataSetChanged();
    }

    private void showFilterDialog() {
        // Offers every FilterPeriod value. There is no entry that sets the filter back to null.
        ListView listView = new ListView(InboxActivity.this);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ArrayAdapter<FilterPeriod> adapter = new ArrayAdapter<>(InboxActivity.this, android.R.layout.simple_list_item_1, FilterPeriod.values());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                applyFilter((FilterPeriod) parent.getItemAtPosition(pos));
                // The dialog is kept in a field so this listener, created before the dialog, can
                // dismiss it.
                filterDialog.dismiss();
            }
        });

        filterDialog = getApp().getInflaterBuilder()
                .setCustomView(listView)
                .create(this);

        filterDialog.show();
    }

    /**
     * Runs on each measurements broadcast. When the launching intent asked for a check, the flag
     * is removed before the check starts so later broadcasts do not repeat it.
     */
    private void checkPendingSync() {
        if (getIntent().getBooleanExtra("EXTRA_DO_CHECK", false)) {
            getIntent().removeExtra("EXTRA_DO_CHECK");
            OnSyncAlertsPressed(null);
        }

        getIntent().removeExtra("EXTRA_DO_CHECK");
    }

    /**
     * Toggles one row's selected state, then redraws so the row's view type and extended part
     * follow.
     */
    private void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }

        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes one message on the server. After success, the message is removed only from
     * visibleMessages, by its position at the time of the request.
     */
    private void deleteMessage(final int position) {
        try {
            Message msg = (Message) messageAdapter.getItem(position);
            new DeleteMessagesTransaction(msg.getId(), new TransactionCallback<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody>() {
                @Override
                public void onConnectionAborted(AbstractAppTransaction<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody> conn) {
                }

                @Override
                public void onConnectionEnd(AbstractAppTransaction<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody> conn) {
                    try {
                        // If the list was rebuilt or shortened in the meantime, the old position
                        // can be out of range. That case is logged and skipped.
                        visibleMessages.remove(position);
                        messageAdapter.notifyDataSetChanged();
                    } catch (IndexOutOfBoundsException ex) {
                        LogWriter.logExceptionTag(Level.WARNING, "Unable to remove item at position: " + position + " probably already removed", ex, "InboxActivity");
                    }
                }

                @Override
                public void onConnectionError(AbstractAppTransaction<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody> conn, ResponseError responseError, Exception exception) {
                }

                @Override
                public void onConnectionStart(AbstractAppTransaction<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody> conn) {
                }
            }).start2();
        } catch (Exception e) {
            LogWriter.logExceptionTag(Level.WARNING, "Probably item already deleted", e, "InboxActivity");
        }
    }

    /**
     * The first ENGINE_STATUS measurement decides: a value above 0 means running, so 0 gives
     * false. A null array, or one with no such measurement, also gives false.
     */
    private boolean hasEngineRunning(Measurement[] measurements) {
        if (measurements != null) {
            for (Measurement measurement : measurements) {
                if (measurement.getType() == MeasurementType.ENGINE_STATUS) {
                    return measurement.getValue() > 0;
                }
            }
        }

        return false;
    }

    /**
     * The parameter shadows the field and is normalised first: a request for true with 0 visible
     * messages becomes false. The field is written only at the end, after every visible message's
     * checked flag and the button's label and color have been updated.
     */
    private void setAllMarked(boolean allMarked) {
        if (allMarked && visibleMessages.size() > 0) {
            allMarked = true;
        } else {
            allMarked = false;
        }

        for (Message message : visibleMessages) {
            message.setChecked(allMarked);
        }

        if (allMarked) {
            TextBundleManager.setTextViewText(markAllButton, R.string.inbox_activity_del_all);
            markAllButton.setTextColor(getResources().getColor(R.color.text_error));
        } else {
            TextBundleManager.setTextViewText(markAllButton, R.string.inbox_activity_mark_all);
            markAllButton.setTextColor(getResources().getColor(R.color.text_link));
        }

        messageAdapter.notifyDataSetChanged();
        this.allMarked = allMarked;
    }

    /**
     * Merges checked flags, updates the last-check label, and reapplies the current filter.
     */
    private void updateMessages(Messages msgList, boolean fromServer) {
        messages = mergeSelection(messages, msgList);

        long lastCheck = System.currentTimeMillis();
        Device device = DeviceManager.getInstance().getSelectedDevice();

        // A server fetch stores now as the device's last-check date. Other callers read the stored
        // date instead.
        if (fromServer) {
            Messages.setLastCheckDate(device, lastCheck);
        } else {
            lastCheck = Messages.getLastCheckDate(device);
        }

        // The label is written only for a positive date, so with no stored check it keeps whatever
        // text it had. The format is the application's configured date pattern followed by HH:mm.
        if (lastCheck > 0) {
            updateDateView.setText(TextBundleManager.getInstance().getText2(R.string.alert_activity_last_update) + new SimpleDateFormat(" " + getApp().getAppConfig().getDateFormat() + " HH:mm").format(lastCheck));
        }

        applyFilter(currentFilter);
    }

    /**
     * Slides the banner in over 500 ms, or out when show is false. Background level and text are
     * set only when showing: level 1 for malfunction, 0 for no malfunction, and 2 for unknown or
     * any other state.
     */
    private void showMalfunctionState(final boolean show, Messages.MalfunctionState mf) {
        if (show) {
            // The banner starts one height above its resting place, so animating to 0 slides it
            // down into view.
            notificationView.setTranslationY(-notificationView.getHeight());
            notificationView.setVisibility(View.VISIBLE);

            LevelListDrawable d = (LevelListDrawable) notificationView.getBackground();
            switch (mf) {
                case MALFUNCTION:
                    d.setLevel(1);
                    TextBundleManager.setTextViewText(notificationText, R.string.alert_activity_checked_failed);
                    notificationIcon.setImageResource(R.drawable.ico_alerts_notification_failed);
                    break;
                case NO_MALFUNCTION:
                    d.setLevel(0);
                    TextBundleManager.setTextViewText(notificationText, R.string.alert_activity_checked_ok);
                    notificationIcon.setImageResource(R.drawable.ico_alerts_notification_ok);
                    break;
                case UNKNOWN:
                default:
                    d.setLevel(2);
                    TextBundleManager.setTextViewText(notificationText, R.string.alert_activity_checked_unknown);
                    notificationIcon.setImageDrawable(null);
                    break;
            }
        }

        notificationView.animate().translationY(show ? 0 : -notificationView.getHeight()).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After sliding out, translation is reset to 0 and the view made invisible, ready
                // for the next show to offset it again.
                if (!show) {
                    notificationView.setTranslationY(0);
                    notificationView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    /**
     * Disabling the checkbox while checking is what the guard in fetchMessages relies on. The text
     * and progress bar swap places so only one is visible.
     */
    private void setCheckingState(boolean checkingState) {
        alertsCheckBox.setEnabled(!checkingState);
        alertsCheckBox.setChecked(checkingState);

        alertsCheckText.setVisibility(checkingState ? View.INVISIBLE : View.VISIBLE);
        alertsProgress.setVisibility(checkingState ? View.VISIBLE : View.INVISIBLE);
    }

    // Carries the checked state of already known messages over to the new list.
    private Messages mergeSelection(Messages originalMessages, Messages newMessages) {
        // Compares every new message with every old one by id and copies the checked flag on a
        // match. If either list is null, nothing is copied and newMessages is returned as it is.
        // For example, an old message with id 7 checked leaves the new message with id 7 checked.
        if (originalMessages != null && newMessages != null) {
            for (Message newMessage : newMessages.getDisplayMessages()) {
                for (Message originalMessage : originalMessages.getDisplayMessages()) {
                    if (originalMessage.getId() == newMessage.getId()) {
                        newMessage.setChecked(originalMessage.isChecked());
                    }
                }
            }
        }

        return newMessages;
    }
}
