/*
 * Shows the selected device's geofences on a Google map and in a bottom-sheet list of at most
 * three rows, and lets the device owner create, move, resize, rename and delete them. Each change
 * works on a copy held as the pending fence, while the listed overlay with the same id is taken
 * off the map. The copy goes to the server through a settings transaction, and its callbacks
 * decide whether the copy replaces the listed fence or is dropped. onCreateView must build the
 * list adapter and createContentView the edit sheet before editing, touch handling or loadFences
 * run.
 */
package com.galravo.pelrano.UI.Maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.GeoFence;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.Protocol.Settigns.SetSettingsTransaction;
import com.galravo.pelrano.Protocol.TransactionCallback;
import logging.LogWriter;
import analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Also serves as the map's info-window adapter, so marker windows come from the listed fence
 * overlays.
 */
public class GeoFenceMapFragment extends BaseMapFragment implements GoogleMap.InfoWindowAdapter {

    /**
     * MOVE means one finger drags the pending fence. SCALE is a two-finger pinch that changes its
     * radius and can only follow MOVE. NONE passes touches to the map.
     */
    private enum DragMode {NONE, SCALE, MOVE}


    /**
     * Bottom-sheet content while not editing; its height is recomputed from the row height after
     * each layout.
     */
    private ListView fenceList = null;
    /**
     * Copy being created, edited or deleted. While it is set, the listed overlay with the same id
     * is hidden so only the copy is drawn.
     */
    private GeoFenceOverlay pendingFence = null;
    private FenceListAdapter fenceAdapter = null;
    private DragMode dragMode = DragMode.NONE;
    /**
     * Inflated in createContentView and swapped into the bottom sheet by beginEdit.
     */
    private View editItemView = null;
    private EditText titleEdit = null;
    private TextView subtitleView = null;
    private ImageButton editButton = null;
    private Button acceptButton = null;
    private Button cancelButton = null;
    /**
     * True from beginEdit until accept, cancel or endEdit. It blocks a second beginEdit, stops
     * peek-height updates and makes pinch scaling refresh the subtitle.
     */
    private boolean editing = false;
    /**
     * Built on first use by updateSubtitle and then reused.
     */
    private String subtitleFormat = null;

    /**
     * Screen offset from the touch point to the fence centre at ACTION_DOWN, so a drag keeps the
     * grabbed point under the finger instead of jumping the centre to it.
     */
    private float touchOffsetX = 0f;
    private float touchOffsetY = 0f;
    /**
     * Pinch baseline: finger distance and radius when the second finger went down; the new radius
     * scales from these.
     */
    private double initialSpan = 0f;
    private int initialRadius = 0;

    /**
     * Callbacks from list rows to the fragment; onSelectRequested's result decides whether the row
     * becomes selected.
     */
    interface FenceActionListener {
        @Deprecated //Adding from the list is disabled; fences are added by long-clicking the map
        boolean onAddRequested(int index);
        void onEditRequested(int index, GeoFenceOverlay fence);
        void onDeleteRequested(int index, GeoFenceOverlay fence);
        boolean onSelectRequested(int index, GeoFenceOverlay fence);
        void onDeselected(int index, GeoFenceOverlay fence);
    }


    /**
     * Does nothing if already editing or nothing is pending. The accept and cancel listeners are
     * replaced on each call. Accept leaves the pending fence set until the server replies, so
     * onMapLongClick cannot start another fence in the meantime.
     */
    private synchronized void beginEdit() {
        if (editing) { return; }

        if(getPendingFence() == null) {
            return;
        }
        titleEdit.setText(getPendingFence().getName());
        updateSubtitle(getPendingFence());

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no pending fence, accept only returns the sheet to the list.
                if (getPendingFence() != null) {
                    getPendingFence().setName(titleEdit.getText().toString());
                    Analytics.getInstance().action("MapnRouts", "Edit GeoFence", getPendingFence().getName());
                    // Kept apart from getPendingFence because the pending fence may be replaced,
                    // for example by loadFences, before the reply arrives.
                    final GeoFenceOverlay sentFence = getPendingFence();
                    sendPendingFence(new TransactionCallback<AppSettingsTransport, ResponseWrapper>() {
                        @Override
                        public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                            // Abort or error drops the copy and redraws the listed original.
                            clearSentFence(sentFence);
                        }

                        @Override
                        public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                        }

                        @Override
                        public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                            try {
                                // On success the copy takes the list slot with its id, or is
                                // appended for a new fence. clearSentFence then finds the list
                                // holding that same object, so the copy stays drawn.
                                fenceAdapter.updateFence(sentFence);
                                clearSentFence(sentFence);
                            }catch (Exception e){
                                LogWriter.logException(Level.WARNING, "Unable to add or update pending fence to list", e);
                            }
                        }

                        @Override
                        public void onConnectionError(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction, ResponseError error, Exception e) {
                            clearSentFence(sentFence);
                        }
                    });
                }
                // Switches back to the list at once without waiting for the reply, and without the
                // selection reset done by endEdit.
                showBottomSheetView(fenceList, 0, null);
                editing = false;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops the copy and redraws the original before leaving edit mode.
                clearPendingFence();
                endEdit();
            }
        });
        editing = true;
        showBottomSheetView(editItemView, 0, null);
        setBottomSheetState(3); // expanded
    }
    /**
     * refreshSelection calls setSelected with toggle on the current index, so any selection is
     * cleared. For example, selectedIndex 1 becomes -1 and every overlay is marked unselected.
     */
    private synchronized void endEdit() {
        fenceAdapter.refreshSelection();
        showBottomSheetView(fenceList, 0, fenceList.getLayoutParams());
        editing = false;
    }

    /**
     * Straight-line distance in screen pixels between two touch points.
     */
    private static double distance(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    private GeoFenceOverlay getPendingFence()
    {
        return pendingFence;
    }

    private void clearPendingFence() {
        setPendingFence(null);
    }

    /**
     * Ends a request for a fence that may no longer be the pending one. While it still is, this is
     * clearPendingFence. Otherwise its copy is removed unless the list now holds it, and the list's
     * overlay with its id is drawn again unless that id is being edited.
     */
    private void clearSentFence(GeoFenceOverlay sentFence) {
        if (getPendingFence() == sentFence) {
            clearPendingFence();
            return;
        }
        GeoFenceOverlay listed = fenceAdapter.getFenceById(sentFence.getId());
        // If the list now holds this exact object, a successful update already put it there, so it
        // is left on the map.
        if (listed != sentFence) {
            sentFence.removeFrom(getMap());
            // The original is not redrawn while a newer pending edit has the same id, because
            // setPendingFence hid it for that edit.
            if (listed != null && (getPendingFence() == null || getPendingFence().getId() != listed.getId())) {
                listed.addTo(getMap());
            }
        }
    }

    /**
     * Returns the lowest id from 0 to 2 that no listed fence uses, or 3 when all are taken. Each
     * listed id is used directly as a slot index. Example: ids 0 and 2 listed gives 1.
     */
    private int findFreeSlot() {
        int[] slots = new int[3];
        Arrays.fill(slots, -1);
        for (GeoFenceOverlay f : fenceAdapter.getFences()) {
            slots[f.getId()] = f.getId();
        }
        for (int i = 0; i < 3; i++) {
            if (slots[i] == -1) {
                return i;
            }
        }
        return 3;
    }
    /**
     * Sends only the pending fence, as a one-element array. With nothing pending it returns
     * without ever calling the callback.
     */
    private void sendPendingFence(TransactionCallback<AppSettingsTransport, ResponseWrapper> callback) {
        if (getPendingFence() == null) {
            return;
        }
        AppSettingsTransport request = new AppSettingsTransport();
        request.setGeofences(new GeoFence[]{ getPendingFence().getGeoFence() });
        new SetSettingsTransaction(request, callback).start2();
    }

    /**
     * The radius is shown in kilometres with one decimal in the app locale; 1500 m becomes "1.5".
     */
    private void updateSubtitle(GeoFenceOverlay fence) {
        if (subtitleFormat == null) {
            subtitleFormat = TextBundleManager.getInstance().getText2(R.string.map_geofence_edit_subtitle).toString();
            // A localized text without a placeholder gets " %s " and the kilometre unit appended,
            // so the radius is still shown.
            if (!subtitleFormat.contains("%s")) {
                subtitleFormat += " %s " + TextBundleManager.getInstance().getText2(R.string.unit_type_KMILOMETER).toString();
            }
        }
        subtitleView.setText(String.format(subtitleFormat, String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), "%.1f", ((float)fence.getRadius()) / 1000f)));
    }

    /**
     * Null clears: if the pending copy differs from the listed fence with its id, the listed one
     * is redrawn and the copy removed. If they are the same object, it stays drawn. Non-null hides
     * the listed overlay with that id, then draws the copy selected and zooms to it. Exceptions
     * are logged, not rethrown.
     */
    private void setPendingFence(GeoFenceOverlay fence) {
        try {
            if (fence == null) {
                if (pendingFence != null) {
                    GeoFenceOverlay existingFence = fenceAdapter.getFenceById(pendingFence.getId());
                    if (pendingFence != existingFence) {
                        if (existingFence != null) {
                            existingFence.addTo(getMap());
                        }
                        pendingFence.removeFrom(getMap());
                    }
                    pendingFence = null;
                }
            } else {
                pendingFence = fence;
                GeoFenceOverlay existingFence = fenceAdapter.getFenceById(fence.getId());
                if (existingFence != null) {
                    existingFence.removeFrom(getMap());
                }
                pendingFence.setSelected(true);
                pendingFence.addTo(getMap());
                // Fits the camera to the fence with 200 pixels of padding.
                animateMap(CameraUpdateFactory.newLatLngBounds(pendingFence.getBounds(getMap()), 200));
            }
        }catch (Exception e) {
            LogWriter.logException(Level.SEVERE, "Unable to set pending fence", e);
        }
    }

    /**
     * Shown only to the owner, and only when no other notification is visible.
     */
    private void showSettingsTip() {
        if (DeviceManager.getInstance().getSelectedDevice().isOwner() && !isNotificationVisible()) {
            showNotification(
                    TextBundleManager.getInstance().getText2(R.string.map_geofence_settings_tip_title),
                    TextBundleManager.getInstance().getText2(R.string.map_geofence_settings_tip));
        }
    }

    /**
     * Touches are intercepted only while a fence is pending; otherwise the map handles them.
     * Returning true consumes the event, so the map does not pan or zoom during a fence gesture.
     */
    @Override
    protected boolean onMapTouch(MotionEvent event) {
        if (fenceAdapter == null) { return super.onMapTouch(event); }

        GeoFenceOverlay fence = getPendingFence();
        if (fence == null) {
            return super.onMapTouch(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a single-finger press inside the pending fence starts a drag; presses
                // outside it go to the map.
                if (event.getPointerCount() == 1)
                    if (fence.contains(getMap().getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())))) {
                        dragMode = DragMode.MOVE;
                        Point pt = getMap().getProjection().toScreenLocation(fence.getCenter());
                        touchOffsetX = pt.x - event.getX();
                        touchOffsetY = pt.y - event.getY();
                        return true;
                    }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (dragMode == DragMode.MOVE) {
                    dragMode = DragMode.SCALE;
                    // Baseline from the first two pointers.
                    initialSpan = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    initialRadius = fence.getRadius();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == DragMode.MOVE) {
                    // Adds the saved offset back and converts the screen point to a map position
                    // for the new centre.
                    Point pt = new Point((int) (event.getX() + touchOffsetX), (int) (event.getY() + touchOffsetY));
                    fence.setCenter(getMap().getProjection().fromScreenLocation(pt));
                    return true;
                } else if (dragMode == DragMode.SCALE) {
                    // If reading the second pointer throws, span stays 0, giving radius 0, which
                    // the clamp raises to 500.
                    double span = 0;
                    try {
                        span = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    }catch (IllegalArgumentException ex){
                        LogWriter.logExceptionTag(Level.SEVERE, "Getting motion position error",ex,"GeoFenceMapFragment");
                    }
                    // Radius scales with the finger spread. Example: initialRadius 2000 m,
                    // initialSpan 300 px and span 450 px give 3000 m. The result is then kept
                    // between 500 m and 100 km.
                    int radius = (int) (initialRadius * span / initialSpan);
                    if (radius < 500) { radius = 500; }
                    else if (radius > 100000) { radius = 100000; }
                    fence.setRadius(radius);
                    if (editing) {
                        updateSubtitle(fence);
                    }
                    return true;
                }
                break;
            // Lifting any finger ends the gesture, so moves of a remaining finger then go to the
            // map.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (dragMode != DragMode.NONE) {
                    dragMode = DragMode.NONE;
                    return true;
                }
                break;
        }

        return super.onMapTouch(event);
    }

    /**
     * Builds the edit sheet shown by beginEdit. The title field is limited to 30 characters and
     * stays disabled until the edit button is pressed.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(inflater, container, savedInstanceState);
        editItemView = inflater.inflate(R.layout.map_geofence_edit_item, null);
        titleEdit = editItemView.findViewById(R.id.map_geofence_title);
        titleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Asks for a new layout on each change so the field resizes with its text.
                titleEdit.requestLayout();
            }
        });
        titleEdit.setEnabled(false);
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Defaults to ADJUST_PAN in case focus is lost before it was ever gained.
            private int savedSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            @Override
            public void onFocusChange(View view, boolean b) {
                // On focus the window's soft-input mode is saved and set to ADJUST_RESIZE so the
                // sheet moves above the keyboard. On losing focus the saved mode is restored and
                // the field is disabled again.
                if (b) {
                    savedSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(titleEdit.getApplicationWindowToken(), 0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    getActivity().getWindow().setSoftInputMode(savedSoftInputMode);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(titleEdit.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
                    titleEdit.setEnabled(false);
                }
            }
        });
        subtitleView = editItemView.findViewById(R.id.map_geofence_subtitle);
        editButton = editItemView.findViewById(R.id.map_geofence_btn_edit);
        // Enables the title, focuses it and selects all text so typing replaces the name.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleEdit.setEnabled(true);
                titleEdit.requestFocus();
                titleEdit.selectAll();
            }
        });
        acceptButton = editItemView.findViewById(R.id.map_geofence_btn_accept);
        cancelButton = editItemView.findViewById(R.id.map_geofence_btn_cancel);
        return view;
    }

    /**
     * Returns the first listed overlay's own view for this marker; null lets the map use its
     * default. The pending copy is not consulted.
     */
    @Override
    public View getInfoContents(Marker marker) {
        if (fenceAdapter != null) {
            for (GeoFenceOverlay fence : fenceAdapter.getFences()) {
                if (fence != null) {
                    View info = fence.getInfoContents(marker);
                    if (info != null) { return info; }
                }
            }
        }
        return null;
    }

    /**
     * Same search as getInfoContents. Under the Maps API, null here makes the map ask
     * getInfoContents.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        if (fenceAdapter != null) {
            for (GeoFenceOverlay fence : fenceAdapter.getFences()) {
                if (fence != null) {
                    View info = fence.getInfoWindow(marker);
                    if (info != null) { return info; }
                }
            }
        }
        return null;
    }

    /**
     * Owns the listed fence overlays: adding or removing one also adds it to or removes it from
     * the map. selectedIndex ties row highlight to each overlay's selected flag.
     */
    private class FenceListAdapter extends BaseAdapter {

        private ArrayList<GeoFenceOverlay> fences = new ArrayList<>(0);
		/**
		 * Names for ids 0 to 2, used for new fences and for rows without a fence.
		 */
		private String[] defaultAliases = new String[]{
				(String) TextBundleManager.getInstance().getText2(R.string.map_geofence_default_aliases_1),
				(String) TextBundleManager.getInstance().getText2(R.string.map_geofence_default_aliases_2),
				(String) TextBundleManager.getInstance().getText2(R.string.map_geofence_default_aliases_3)
		};
        /**
         * -1 means no row is selected.
         */
        private int selectedIndex = -1;
        private FenceActionListener listener;

        public FenceListAdapter(FenceActionListener listener) {
            this.listener = listener;
        }

        public void addFence(GeoFenceOverlay fence) {
            fences.add(fence);
            fence.addTo(getMap());
            notifyDataSetChanged();
        }

        /**
         * Null entries and entries with enabled false are skipped.
         */
        public void addFences(GeoFence[] geoFences) {
            for (GeoFence f : geoFences) {
                if (f != null && f.enabled) {
                    addFence(new GeoFenceOverlay(f));
                }
            }
        }

        /**
         * Replaces by id in place, so an edited fence keeps its row; an unknown id is appended.
         */
        public void updateFence(GeoFenceOverlay fence) {
            if (fence == null) { return; }

            int index = indexOfFence(fence.getId());
            if (index > -1) {
                fences.set(index, fence);
                fence.addTo(getMap());
                notifyDataSetChanged();
            } else {
                addFence(fence);
            }
        }

        public void refreshSelection() {
            setSelected(selectedIndex, true);
        }

        /**
         * Empty string for ids outside 0 to 2, such as the 3 that findFreeSlot returns when full.
         */
        public String getAlias(int id) {
            if (id >= 0 && id < defaultAliases.length) {
                return defaultAliases[id];
            }
            return "";
        }

        @Override
        public int getCount() {
            // Capped at the alias count so getView's defaultAliases[i] stays in range; four listed
            // fences still show three rows.
            return Math.min(fences.size(), defaultAliases.length);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FenceViewHolder holder;
            if (view == null) {
                LayoutInflater inflater = getApp().getInflater(getContext());
                view = inflater.inflate(R.layout.map_geofence_list_item, null);
                holder = new FenceViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (FenceViewHolder) view.getTag();
            }
            holder.bind(i, getItem(i), defaultAliases[i]);
            return view;
        }

        public GeoFenceOverlay getFenceById(int id) {
            int index = indexOfFence(id);
            return (index > -1) ? fences.get(index) : null;
        }
        public int indexOfFence(int id) {
            for (int i = 0; i < fences.size(); i++) {
                if (fences.get(i).getId() == id) { return i; }
            }
            return -1;
        }

        /**
         * Returns the live list; callers iterate it directly.
         */
        public ArrayList<GeoFenceOverlay> getFences() {
            return fences;
        }

        @Override
        public GeoFenceOverlay getItem(int i) {
            return fences.get(i);
        }

        /**
         * Removes from the front until empty, so each overlay is also taken off the map.
         */
        public void clearFences() {
            while (fences.size() > 0) {
                removeFenceAt(0);
            }
        }
        public GeoFenceOverlay removeFenceAt(int index) {
            GeoFenceOverlay fence = fences.remove(index);
            if (fence != null) {
                fence.removeFrom(getMap());
            }
            return fence;
        }
        /**
         * Matches by id, so a copy can remove the listed original. It returns right after
         * removing, before the loop advances, so the changed list is never iterated further.
         */
        public boolean removeFence(GeoFenceOverlay fence) {
            for (GeoFenceOverlay f : fences) {
                if (fence.getId() == f.getId() && fences.remove(f)) {
                    fence.removeFrom(getMap());
                    return true;
                }
            }
            return false;
        }

        /**
         * Toggling the selected index clears the selection; anything else selects that index.
         * Example: selectedIndex 2 with setSelected(2, true) gives -1, while setSelected(0, true)
         * gives 0.
         */
        public void setSelected(int index, boolean toggle) {
            if (toggle && index == selectedIndex) {
                selectedIndex = -1;
            } else {
                selectedIndex = index;
            }
            for (int i = 0; i < fences.size(); i++) {
                fences.get(i).setSelected(i == selectedIndex);
            }
            notifyDataSetChanged();
        }

        private class FenceViewHolder {
            final TextView titleView;
            final ImageButton deleteButton;
            final ImageButton editButton;
            private int position = -1;
            private GeoFenceOverlay fence;

            public FenceViewHolder(View itemView) {
                // Owner status is read once when the row view is created; reused rows keep that
                // visibility.
                final boolean owner = DeviceManager.getInstance().getSelectedDevice().isOwner();
                deleteButton = itemView.findViewById(R.id.map_geofence_btn_delete);
                deleteButton.setVisibility(owner ? View.VISIBLE : View.INVISIBLE);
                editButton = itemView.findViewById(R.id.map_geofence_btn_edit);
                editButton.setVisibility(owner ? View.VISIBLE : View.INVISIBLE);
                titleView = itemView.findViewById(R.id.map_geofence_text);
            }
            
            /**
             * Position and fence are refreshed on each bind, and the listeners are recreated so
             * clicks act on this binding.
             */
            public void bind(int i, GeoFenceOverlay fence, String defaultAlias) {
                this.fence = fence;
                position = i;
                deleteButton.setSelected(position == selectedIndex);
                editButton.setSelected(position == selectedIndex);
                titleView.setText((fence != null) ? fence.getName() : defaultAlias);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A row without a fence asks to add. Clicking the selected row deselects
                        // it and stops there. Any other row hides the keyboard and is selected if
                        // the listener agrees.
                        boolean doSelect = true;
                        if (listener != null) {
                            if (fence == null) {
                                doSelect = listener.onAddRequested(position);
                            } else {
                                if (position == selectedIndex) {
                                    listener.onDeselected(position, fence);
                                    setSelected(position, true);
                                    return; //do not fire select event if deselected
                                } else {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(titleView.getApplicationWindowToken(), 0);
                                    doSelect = listener.onSelectRequested(position, fence);
                                }
                            }
                        }
                        if (doSelect) {
                            setSelected(position, true);
                        }
                    }
                });
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onDeleteRequested(position, fence);
                        }
                    }
                });
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null && fence != null) {
                            listener.onEditRequested(position, fence);
                        }
                    }
                });
                // The highlight follows the overlay's selected flag, set by setSelected.
                if (fence != null) {
                    titleView.setSelected(fence.isSelected());
                    ((ViewGroup) titleView.getParent()).setBackgroundResource(fence.isSelected() ?
                            R.color.list_item_selected : android.R.color.transparent);
                }
            }
        }

    }


    /**
     * Creates the list and its adapter; the fragment's action listener is defined here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        fenceList = new ListView(getContext());
        final float DEFAULT_ITEM_HEIGHT_DP = 100 + 1;
        final float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_ITEM_HEIGHT_DP, getResources().getDisplayMetrics());
        fenceList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(height)));
        fenceList.setBackgroundResource(R.color.white);
        fenceList.setDivider(getResources().getDrawable(R.drawable.list_item_divider));
        fenceList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // Waits 100 ms so the first row has been laid out. The list height becomes one row
                // plus divider per counted row; example: 100 px rows, 1 px dividers and 3 fences
                // give 303 px.
                fenceList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View cell = fenceList.getChildAt(0);
                        if (cell == null) { return; }
                        int h = 0;
                        for (int i = 0; i < fenceAdapter.getCount(); i++) {
                            h += cell.getHeight() + fenceList.getDividerHeight();
                        }
                        ViewGroup.LayoutParams params = fenceList.getLayoutParams();
                        params.height = h;
                        fenceList.setLayoutParams(params);
                        // Outside editing, the sheet's extra peek height is set to one row.
                        if (!editing) {
                            setExtraPeekHeight(cell.getHeight() + fenceList.getDividerHeight());
                        }
                    }
                }, 100);
            }
        });
        fenceAdapter = new FenceListAdapter(new FenceActionListener() {
            @Override
            public boolean onAddRequested(int index) {
                // Adding from the list is disabled, so false keeps the row unselected.
                return false;
            }

            // Owner only. Edits go to a copy, so the listed fence is unchanged until the server
            // confirms.
            @Override
            public void onEditRequested(int index, GeoFenceOverlay fence) {
                if (!DeviceManager.getInstance().getSelectedDevice().isOwner()) { return; }

                if (fence != null && getMap() != null) {
                    try {
                        setPendingFence(GeoFenceOverlay.copyOf(fence));
                        animateMap(CameraUpdateFactory.newLatLngBounds(fence.getBounds(getMap()), 200));
                        beginEdit();
                    }catch (Exception e){
                        LogWriter.logException(Level.SEVERE, "Unable to animate google camera to bounds", e);
                    }
                }
            }

            @Override
            public void onDeleteRequested(int index, GeoFenceOverlay fence) {
                if (!DeviceManager.getInstance().getSelectedDevice().isOwner()) { return; }

                setPendingFence(GeoFenceOverlay.copyOf(fence));
                final GeoFenceOverlay sentFence = getPendingFence();
                getPendingFence().getGeoFence().enabled = false;
                Analytics.getInstance().action("MapnRouts", "Delete GeoFence", getPendingFence().getName());
                sendPendingFence(new TransactionCallback<AppSettingsTransport, ResponseWrapper>() {
                    @Override
                    public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                        try {
                            clearSentFence(sentFence);
                        }catch (Exception e){
                            LogWriter.logExceptionTag(Level.WARNING, "Unable to process onConnectionAborted", e, "GeoFenceMapFragment");
                        }
                    }

                    @Override
                    public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {

                    }

                    @Override
                    public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                        try {
                            // removeFence matches by id, so it removes the list's original even
                            // though the copy is passed. The original's overlay was already hidden
                            // by setPendingFence, and clearSentFence then removes the copy.
                            fenceAdapter.removeFence(sentFence);
                            clearSentFence(sentFence);
                            // When the last fence is gone the sheet is hidden and the settings tip
                            // shown.
                            if(fenceList.getAdapter().getCount() == 0){
                                showBottomSheetView(null, 0, null);
                                showSettingsTip();
                            }
                        }catch (Exception e){
                            LogWriter.logExceptionTag(Level.WARNING, "Unable to process onConnectionEnd", e, "GeoFenceMapFragment");
                        }
                    }

                    @Override
                    public void onConnectionError(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction, ResponseError error, Exception e) {
                        try {
                            clearSentFence(sentFence);
                        }catch (Exception ex){
                            LogWriter.logExceptionTag(Level.WARNING, "Unable to process onConnectionError", ex, "GeoFenceMapFragment");
                        }
                    }
                });
            }

            @Override
            public boolean onSelectRequested(int index, GeoFenceOverlay fence) {
                if (fence != null && getMap() != null) {
                    try {
                        animateMap(CameraUpdateFactory.newLatLngBounds(fence.getBounds(getMap()), 200));
                    }catch (Exception e){
                        LogWriter.logException(Level.SEVERE, "Unable to animate google camera to bounds", e);
                    }
                }
                return true;
            }

            @Override
            public void onDeselected(int index, GeoFenceOverlay fence) { }
        });
        fenceList.setAdapter(fenceAdapter);

        return view;
    }

    /**
     * Shown while the list has rows or an edit is open.
     */
    @Override
    protected boolean shouldShowDragButton() {
        return (fenceList != null && fenceList.getCount() > 0) || editing;
    }

    /**
     * Owner only. A new fence needs a free id and no pending fence, so it cannot start during an
     * edit or while a request is waiting. It starts at the alias name and a 500 m radius, the
     * scaling minimum.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        if (!DeviceManager.getInstance().getSelectedDevice().isOwner()) { return; }
        int newId = findFreeSlot();
        if (newId < 3 && getPendingFence() == null) {
            setPendingFence(new GeoFenceOverlay(newId, fenceAdapter.getAlias(newId), latLng, 500));
            beginEdit();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // Registers this fragment so marker windows come from the fence overlays.
        getMap().setInfoWindowAdapter(this);
    }

    /**
     * Replaces all listed fences. The edit is closed and the pending copy dropped first, since
     * clearFences only removes listed overlays and would leave the copy drawn. Null leaves the
     * list empty without showing the tip.
     */
    public void loadFences(GeoFence[] fences) {
        hideNotification();
        endEdit();
        setPendingFence(null);
        fenceAdapter.clearFences();
        if (fences == null) {
            fenceAdapter.notifyDataSetChanged();
            return;
        }
        try {
            fenceAdapter.addFences(fences);
            if (fenceAdapter.getCount() > 0) {
                hideNotification();
            } else {
                showSettingsTip();
            }
            // Shown full size; the layout listener then shrinks the list to its rows.
            showBottomSheetView(fenceList, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }finally {
            // Runs even if adding fails, so the list reflects what was added.
            fenceAdapter.notifyDataSetChanged();
        }
    }


}
