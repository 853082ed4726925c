/*
 * Hosts a Google map with overlay buttons, a place-search field, a bottom sheet with swappable
 * content and a notification strip, plus a car marker that follows location broadcasts.
 * createContentView builds and wires the views, creates the marker and requests the map
 * asynchronously; onMapReady then attaches the marker, checks location permission and moves to the
 * default location. onStart registers the location receiver and onStop and onDestroy unregister
 * it, while the MapView lifecycle calls are forwarded from the matching fragment callbacks. Bottom
 * sheet peek height and map padding are recomputed from measured view heights on each layout
 * change and whenever content or the notification changes. Subclasses shape the screen by
 * overriding the protected shouldShow..., placeholder and touch hooks.
 */
package com.galravo.pelrano.UI.Maps;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import activity.AbstractSideBarActivity;
import activity.BaseFragment;
import logging.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class BaseMapFragment extends BaseFragment
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnCameraMoveListener
{
    /**
     * A single static lock shared by every instance; moveCamera and animateMap synchronize on it.
     */
    public static final Object mapLock = new Object();

    private View rootView = null;
    protected MapView mapView = null;
    private GoogleMap googleMap = null;

    private ImageButton locationButton = null;
    private ImageButton streetViewButton = null;
    private ImageButton placeHolderButton = null;
    private AutoCompleteTextView searchField = null;
    private NestedScrollView bottomScrollView = null;
    private View bottomSheetView = null;
    private BottomSheetBehavior bottomSheetBehavior = null;
    private FrameLayout bottomPlaceHolder = null;
    private ImageButton dragButton = null;
    private View notificationView = null;
    private TextView notificationTitle = null;
    private TextView notificationMessage = null;

    private GoogleApiClient googleApiClient = null;
    private View.OnClickListener mapClickListener = null;
    private View.OnLongClickListener mapLongClickListener = null;

    /**
     * Accepts only the same action string used when registering in onStart, reads a CarLocation
     * extra and moves the marker, recentering the camera only when shouldAutoRecenter allows it.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals("com.galravo.pelrano.ACTION_LOCATION_SYNC")) return;

            // A null extra is not an error: it moves to the default location only when the marker
            // has no position yet.
            CarLocation location = (CarLocation) intent.getSerializableExtra("EXTRA_LOCATION");
            if (carLocator != null) {
                if (location != null) {
                    carLocator.updatePosition(new LatLng(location.getLatitude(), location.getLongitude()), location.bearing);
                    if (googleMap != null) {
                        if (carLocator.isVisible() && carLocator.getPosition() != null) {
                            // Example: with following on and a touch at t=0, an update at t=9000
                            // ms leaves the camera alone, while one at t=10001 ms animates it to
                            // the car at zoom 16.
                            if (shouldAutoRecenter()) {
                                animateMap(CameraUpdateFactory.newLatLngZoom(carLocator.getPosition(), 16));
                            }
                        }
                    }

                } else if (carLocator.getPosition() == null) {
                    // With no location in the broadcast and no earlier position, the map falls
                    // back to the app's default location at zoom 9.
                    zoomToDefaultLocation();
                }
            }
        }
    };

    /**
     * Stays null when autoCenter is false, and then broadcasts, recentering and the street view
     * button do nothing.
     */
    protected CarMarker carLocator = null;
    private boolean followCar = false;
    protected boolean autoCenter = true;

    /**
     * -1 means the map view's original bottom padding has not been captured yet; updateMapPadding
     * records it once.
     */
    private int basePaddingBottom = -1;
    /**
     * Set by onMapTouch and compared with touchTimeoutMs, so a user gesture pauses
     * auto-recentering for 10 seconds.
     */
    private long lastTouchTime = 0;
    private long touchTimeoutMs = 10000;
    /**
     * Added to the computed peek height in updateBottomSheetPeekHeight.
     */
    private int extraPeekHeight = 0;


    /**
     * @return whether a car location update may move the camera: following is on
     * and the user has not touched the map recently
     */
    private boolean shouldAutoRecenter() {
        // The comparison is strict, so an update exactly 10000 ms after the last touch still does
        // not recenter.
        return isFollowCar() && System.currentTimeMillis() - lastTouchTime > touchTimeoutMs;
    }
    /**
     * Moves the camera while holding the map lock
     * @param cameraUpdate
     */
    public final void moveCamera(CameraUpdate cameraUpdate) {
        synchronized (mapLock) {
            // No null check here, unlike animateMap, so callers must ensure the map is ready;
            // zoomToDefaultLocation checks before calling.
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Does nothing before onMapReady has stored the map.
     */
    public final void animateMap(CameraUpdate cameraUpdate) {
        synchronized (mapLock){
            if(googleMap != null){
                googleMap.animateCamera(cameraUpdate);
            }
        }
    }
    /**
     * Called when the place holder button is clicked
     */
    protected void onPlaceHolderClick(){}

    /**
     * Called when user touches map
     * @param event
     * @return whether the touch was consumed
     */
    protected boolean onMapTouch(MotionEvent event){
        // Returning false lets the MapView still handle the gesture; overrides that return true
        // consume it.
        lastTouchTime = System.currentTimeMillis();
        return false;
    }

    /**
     * @return whether the close button hides the notification
     */
    protected boolean isNotificationDismissable(){
        return true;
    }

    /**
     * Get car position
     * @return
     */
    protected LatLng getCarPosition(){
        if (carLocator != null && carLocator.getPosition() != null)
            return carLocator.getPosition();

        return null;
    }

    /**
     * @return offset in pixels from the top of the map, below the search field when it is shown
     */
    protected int getTopOffset(){
        // 5 is kept only if reading the display metrics throws; otherwise it is 1% of the screen
        // height.
        int offset = 5;
        try {
            offset = getResources().getDisplayMetrics().heightPixels / 100;
        }catch (Exception e){}

        // Example: a 1920 px tall screen gives 19 + 35 = 54, plus a visible 120 px search field,
        // so 174 px is returned.
        offset += 35;
        offset = (searchField.getVisibility()==View.VISIBLE?searchField.getHeight():0) + offset;
        return offset;
    }

    /**
     * @param extraPeekHeight is the new height add to bottom sheet peek height.
     */
    protected void setExtraPeekHeight(int extraPeekHeight) {
        this.extraPeekHeight = extraPeekHeight;
        updateBottomSheetPeekHeight();
    }

    /**
     * Recalculates the bottom sheet peek height from the drag button, the extra peek height and the notification
     */
    private void updateBottomSheetPeekHeight() {
        // Drag button visibility is re-evaluated on every call, so a change in
        // shouldShowDragButton takes effect on the next layout.
        dragButton.setVisibility(shouldShowDragButton()?View.VISIBLE:View.GONE);
        int heightOfPreview = 0;
        if(dragButton.getVisibility()==View.VISIBLE){
            // With the drag button shown, the preview is the part of the sheet outside its content
            // placeholder.
            heightOfPreview = bottomSheetView.getHeight()-bottomPlaceHolder.getHeight();
        }
        heightOfPreview+=extraPeekHeight;
        // The scroll view's height beyond the sheet is added as well, so the notification stays
        // visible in the collapsed state. Example: scroll view 500, sheet 400, placeholder 340,
        // extra 60 gives 60 + 60 + 100 = 220 px peek.
        int notifHeight = (bottomScrollView.getHeight() - bottomSheetView.getHeight());
        bottomSheetBehavior.setPeekHeight(heightOfPreview + notifHeight);
    }

    /**
     * Set the content of bottom sheet without changing the extra peek height
     */
    protected void showBottomSheetLayout(int layoutId){
        // Passing -1 leaves the current extra peek height untouched, because showBottomSheetView
        // only updates it for values of 0 or more.
        showBottomSheetLayout(layoutId, -1);
    }

    /**
     * Set the content of bottom sheet
     * @param bottomLayoutId - Layout id of the content
     * @param extraPeekHeight - peek height will be added to the base peek height of the sheet
     */
    protected void showBottomSheetLayout(int bottomLayoutId, int extraPeekHeight){
        // Inflated without a parent, so the view may carry no layout params; showBottomSheetView
        // then falls back to match_parent width and wrap_content height.
        View view = getApp().getInflater(getContext()).inflate(bottomLayoutId, null);
        ViewGroup.LayoutParams oldLayoutParams = view.getLayoutParams();
        showBottomSheetView(view, extraPeekHeight, oldLayoutParams);
    }

    /**
     * A null view hides and empties the sheet and resets the extra peek height to 0; a negative
     * extraPeekHeight keeps the previous value.
     */
    protected void showBottomSheetView(@Nullable View view, int extraPeekHeight, ViewGroup.LayoutParams layoutParams){
        // Throws before createContentView has run, because the bottom sheet views do not exist
        // yet.
        if(bottomPlaceHolder == null) {
            throw new RuntimeException("Bottom sheet is not yet initialized! Call this method only after view creation");
        }
        // Visibility is set before the content swap so the later padding update sees the new
        // state.
        bottomSheetView.setVisibility(view == null ? View.GONE : View.VISIBLE);
        bottomPlaceHolder.removeAllViews();
        if(view!= null) {
            ViewGroup.LayoutParams oldLayoutParams =
                    layoutParams == null ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            :layoutParams;
            bottomPlaceHolder.addView(view, 0, oldLayoutParams);
            if (extraPeekHeight>=0) {
                setExtraPeekHeight(extraPeekHeight<0?0:extraPeekHeight);
            }
        }else{
            setExtraPeekHeight(0);
        }
        // Runs after the peek height has been set, because the padding is derived from it.
        updateMapPadding();
    }

    protected void setBottomSheetState(int state){
        // Takes one of the BottomSheetBehavior state constants; throws before createContentView
        // because the behavior is still null.
        bottomSheetBehavior.setState(state);
    }

    private void updateMapPadding(){
        if(mapView == null) return;

        // Captured once so that repeated calls add the sheet height to the original padding
        // instead of accumulating.
        if(basePaddingBottom<0){
            basePaddingBottom = mapView.getPaddingBottom();
        }
        int bottomPadding = 0;
        if(bottomSheetView.getVisibility() == View.VISIBLE){
            // Removes the notification part again, so the padding covers only the sheet's own
            // share of the peek. Example: peek 220 with a 100 px notification area adds 120 px.
            bottomPadding = bottomSheetBehavior.getPeekHeight() - (bottomScrollView.getHeight() - bottomSheetView.getHeight());
        }

        mapView.setPadding(mapView.getPaddingLeft(), mapView.getPaddingTop(), mapView.getPaddingRight(), basePaddingBottom+bottomPadding);
    }

    private void initCarLocator(){
        // The marker is built before the map exists and only gets a position here if DeviceManager
        // has a last known location.
        if(isAutoCenter()) {
            carLocator = new CarMarker(DeviceManager.getInstance().getSelectedDevice());
            CarLocation lastKnownLocation = DeviceManager.getInstance().getSelectedLocation();
            if(lastKnownLocation!= null) {
                carLocator.updatePosition(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), lastKnownLocation.bearing);
            }
        }
    }

    /**
     * Animates straight on googleMap, not through mapLock, whether following is switched on or
     * off, provided the marker has a visible position.
     */
    public void setFollowCar(boolean followCar) {
        this.followCar = followCar;
        if (googleMap != null && carLocator != null)
            if (carLocator.getPosition() != null)
                if (carLocator.isVisible()) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(carLocator.getPosition(), 16));
                }

    }

    public void setMapClickListener(View.OnClickListener listener){
        mapClickListener = listener;
    }

    public void setDevice(Device device){
        // Following is switched off while the marker is replaced and then restored, which animates
        // to the new marker when it already has a position.
        boolean followCar = isFollowCar();
        setFollowCar(false);
        //if device is null just clear map
        if(device == null && carLocator != null) {
            carLocator.removeMarker(getMap());
            carLocator = null;
        }else {
            //remove old marker and add the new device
            if (carLocator != null) {
                carLocator.removeMarker(getMap());
            }
            // The new marker is added to whatever getMap returns, which is null before onMapReady.
            carLocator = new CarMarker(device);
            carLocator.addTo(getMap());
        }
        setFollowCar(followCar);
    }

    protected GoogleMap getMap(){return googleMap;}

    /**
     * Returning 0 hides the placeholder button, since createContentView shows it only for values
     * above 0.
     */
    protected int getPlaceHolderImageRes(){return 0;}

    public void setPlaceHolderVisible(boolean visible){
        // Hiding is always allowed; showing throws unless the host activity extends
        // AbstractSideBarActivity.
        if (visible && !(getActivity() instanceof AbstractSideBarActivity)) {
            throw new RuntimeException("In order to enable UICurrentCarAvailable hosting activity must extend AbstractSideBarActivity");
        }
        placeHolderButton.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public void setLocationButtonVisible(boolean visible){
        // Because shouldShowLocationButton returns true by default, subclasses used in other hosts
        // must override it to return false or createContentView throws.
        if (visible && !(getActivity() instanceof AbstractSideBarActivity)) {
            throw new RuntimeException("In order to enable UICurrentCarAvailable hosting activity must extend AbstractSideBarActivity");
        }
        locationButton.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public void setSearchVisible(boolean visible){
        // Affects getTopOffset, which counts the field's height only while it is visible.
        searchField.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * Read once, in createContentView.
     */
    protected boolean shouldShowSearch(){return true;}

    public void setStreetViewVisible(boolean visible){
        streetViewButton.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public boolean shouldShowStreetViewButton(){return false;}

    /**
     * Re-adds the car marker and animates the camera to the car
     */
    protected void recenterOnCar() {
        // Returns quietly when the map is not ready, there is no marker, or the car position is
        // unknown.
        if((googleMap == null) || (carLocator == null) || carLocator.getPosition()==null) return;
        if (carLocator.isVisible())
        {
            // The marker is added again before the camera animates to it at zoom 16.
            carLocator.addTo(getMap());
            animateMap(CameraUpdateFactory.newLatLngZoom(carLocator.getPosition(), 16));
        }
    }

    /**
     * The request path runs only when both coarse and fine location are denied; if either is
     * granted, the my-location layer is enabled, which needs a non-null map.
     */
    protected void requestLocationPermission(){
        //check map permissions
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The fine-location explanation takes priority; the coarse one is shown only when fine
            // needs none.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                getApp().createInflaterBuilder(getActivity())
                        .setMessage("Low power usage location service")
                        .setPositiveButtonText("Accept")
                        .setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button asks for the permission; any other
                                // button leaves it unrequested.
                                if(DialogInterface.BUTTON_POSITIVE == which){
                                    // Accepting the explanation asks for the permission.
                                    askForLocationPermission();
                                }
                            }
                        })
                        .create(getActivity()).show();

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                getApp().createInflaterBuilder(getActivity())
                        .setMessage("High accuracy location service")
                        .setPositiveButtonText("Accept")
                        .setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(DialogInterface.BUTTON_POSITIVE == which){
                                    askForLocationPermission();
                                }
                            }
                        })
                        .create(getActivity()).show();

            } else {
                // No explanation needed, we can request the permission.
                askForLocationPermission();
            }
        } else {
            //already has permissions
            googleMap.setMyLocationEnabled(true);
        }
    }

    /** Asks for both location permissions; the answer comes to onRequestPermissionsResult (code 100). */
    private void askForLocationPermission() {
        // Request code 100 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                100);
    }


    public void zoomToDefaultLocation(){
        //move the camera to the app's default location
        if(googleMap != null){
            // Jumps rather than animates, to the app config's coordinates at zoom 9.
            moveCamera(CameraUpdateFactory.newLatLngZoom(getApp().getAppConfig().getLatLng(), 9));
        }
    }

    public boolean shouldShowLocationButton(){
        return true;
    }

    /**
     * Default false; re-read on every peek height update.
     */
    protected boolean shouldShowDragButton(){
        return false;
    }

    /**
     * The text is always replaced; the peek height is recomputed only when the strip becomes
     * visible, and the layout listener refines it once the new heights are measured.
     */
    protected void showNotification(CharSequence title, CharSequence message){
        notificationMessage.setText(message);
        notificationTitle.setText(title);
        if(!isNotificationVisible()) {
            notificationView.setVisibility(View.VISIBLE);
            updateBottomSheetPeekHeight();
        }
    }

    protected boolean isNotificationVisible(){
       return notificationView.getVisibility() == View.VISIBLE;
    }

    /**
     * Hide the notification window
     */
    protected void hideNotification(){
        // No-op when already hidden, so repeated calls do not trigger extra peek updates.
        if(isNotificationVisible()) {
            notificationView.setVisibility(View.GONE);
            updateBottomSheetPeekHeight();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.map_base_fragment, container, false);
        mapView = rootView.findViewById(R.id.map_view);
        // The MapView must receive onCreate before getMapAsync; onMapReady is called back later.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // The listener result decides whether the map itself still sees the gesture.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onMapTouch(motionEvent);
            }
        });
        //create location button
        locationButton = rootView.findViewById(R.id.map_btn_location);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recenterOnCar();
            }
        });
        // Throws here for hosts other than AbstractSideBarActivity unless shouldShowLocationButton
        // is overridden to return false.
        setLocationButtonVisible(shouldShowLocationButton());
        streetViewButton = rootView.findViewById(R.id.map_btn_street_view);
        streetViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng position = getCarPosition();
                // Street view opens only when the car position is known.
                if (position != null)
                    openStreetView(position);
            }
        });

        placeHolderButton = rootView.findViewById(R.id.map_btn_place_holder);
        int placeHolderImageRes = getPlaceHolderImageRes();
        placeHolderButton.setImageResource(placeHolderImageRes);
        // Any positive image resource also requires an AbstractSideBarActivity host, otherwise
        // this throws.
        setPlaceHolderVisible(placeHolderImageRes > 0);
        placeHolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlaceHolderClick();
            }
        });
        setStreetViewVisible(shouldShowStreetViewButton());
        searchField = rootView.findViewById(R.id.map_et_search);
        searchField.setHint(TextBundleManager.getInstance().getText2(R.string.map_location_search));
        searchField.setVisibility(shouldShowSearch()?View.VISIBLE:View.GONE);
        // The adapter's filter starts an asynchronous prediction request rather than filtering
        // locally.
        searchField.setAdapter(new PlaceSearchAdapter());
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //Handle result selection
                Prediction selectedPrediction = ((PlaceSearchAdapter) adapterView.getAdapter()).getItem(i);
                //set location name
                searchField.setText(selectedPrediction.primaryText + ", " + selectedPrediction.secondaryText);
                //request place information
                Places.getGeoDataClient(getApp()).getPlaceById(selectedPrediction.placeId)
                        .addOnCompleteListener(new OnCompleteListener<PlaceBufferResponse>() {
                            @Override
                            public void onComplete(@NonNull Task<PlaceBufferResponse> task) {
                                // Skips the result if the fragment has lost its activity, the task
                                // failed, or no place came back.
                                if (BaseMapFragment.this.hasActivity() && task.isComplete() && task.isSuccessful() && task.getResult().getCount()>0) {
                                    try {
                                        // Fits the place's viewport with 200 px padding; any
                                        // exception from building or applying the update is logged
                                        // instead of propagated.
                                        animateMap(CameraUpdateFactory.newLatLngBounds(task.getResult().get(0).getViewport(), 200));
                                    } catch (Exception e) {
                                        LogWriter.logExceptionTag(Level.WARNING, "Unable to animate map camera to search result.", e, "BaseMapFragment");
                                    }
                                }
                            }
                        });
            }
        });
        //init bottom panel
        bottomScrollView = rootView.findViewById(R.id.map_nested_scroll_view);
        bottomSheetView = rootView.findViewById(R.id.map_bottom_sheet);
        // The behavior is attached to the scroll view, which wraps both the sheet and the
        // notification.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomScrollView);
        bottomPlaceHolder = rootView.findViewById(R.id.map_bottom_place_holder);
        dragButton = rootView.findViewById(R.id.map_bottom_sheet_drag_button);
        dragButton.setVisibility(shouldShowDragButton()?View.VISIBLE:View.GONE);
        // The sheet stays hidden until showBottomSheetView receives a view.
        bottomSheetView.setVisibility(View.GONE);
        //init notification layout
        notificationView = rootView.findViewById(R.id.map_notification);
        notificationTitle = rootView.findViewById(R.id.map_notification_tv_title);
        notificationMessage = rootView.findViewById(R.id.map_notification_tv_message);
        rootView.findViewById(R.id.map_notification_btn_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button does nothing when isNotificationDismissable returns false.
                if(isNotificationDismissable()) {
                    hideNotification();
                }
            }
        });
        notificationView.setVisibility(View.GONE);
        // Posted so it runs after the first layout pass, when the sheet heights are measured.
        bottomPlaceHolder.post(new Runnable() {
            @Override
            public void run() {
                updateMapPadding();
            }
        });

        // The marker is created here but only attached in onMapReady.
        initCarLocator();

        // Each layout change recomputes the peek height from fresh measurements; the map padding
        // is not updated here.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                updateBottomSheetPeekHeight();
            }
        });

        return rootView;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LogWriter.logCaller(Level.INFO, "Successfully connected google api client", "BaseMapFragment");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        LogWriter.logCaller(Level.INFO, "Google client connection failed with code: " +
            connectionResult.getErrorCode() + " and message: " + connectionResult.getErrorMessage(),
                "BaseMapFragment");
        // If the failure has a resolution intent it is started and no dialog is shown; only a
        // failed start falls through to the error dialog.
        if(connectionResult.hasResolution()) {
            try {
                connectionResult.getResolution().send();
                return;
            } catch (Exception e) {
                LogWriter.logCaller(Level.INFO, "Unable to start resolution intent", "BaseMapFragment");
            }
        }

        getApp().createInflaterBuilder(getActivity())
                .setMessageResId(R.string.map_google_api_error)
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the error dialog finishes the host activity.
                        getActivity().finish();
                    }
                })
                .create(getActivity()).show();
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogWriter.logCaller(Level.INFO, "Google client connection suspended", "BaseMapFragment");
    }
    @Override
    public void onDestroy() {
        // Also called from onStop, so unregistering and disconnecting may happen twice.
        disconnectServices();
        try {
            // Exceptions from clearing or destroying the map are swallowed; the finally block
            // drops the references either way, so later lifecycle callbacks skip the map view
            // through their null checks.
            googleMap.clear();
            mapView.onDestroy();
        } catch (Exception e) {
        } finally {
            mapView = null;
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView!= null) {
            try {
                mapView.onLowMemory();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if(mapClickListener != null){
            // Listeners receive the fragment's root view; the tapped coordinates are not passed
            // on.
            mapClickListener.onClick(getView());
        }
    }

    @Override
    public void onMapLongClick(LatLng location){
        if(mapLongClickListener!=null){
            mapLongClickListener.onLongClick(getView());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnMapClickListener(this);
        this.googleMap.setOnMapLongClickListener(this);
        // The built-in my-location, toolbar and zoom controls are turned off; the fragment's own
        // location button recenters on the car.
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.setOnCameraMoveListener(this);

        // The marker was created in createContentView before the map existed, so it is attached
        // only now.
        if (carLocator != null) {
            // Attaches the marker created in createContentView now that the map exists.
            carLocator.addTo(googleMap);
        }
        // The permission check runs before the default zoom, and the default zoom happens on every
        // map ready regardless of the car's position.
        requestLocationPermission();
        //zoom into default location
        zoomToDefaultLocation();
    }

    @Override
    public void onCameraMove() {
    }

    protected void openStreetView(LatLng p){
        Intent intent = new Intent(StreetViewActivity.getViewAction());
        // The package is set explicitly, so the intent resolves only to activities of this app;
        // startActivity throws if none matches.
        intent.setPackage(requireContext().getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The location URI comes from StreetViewActivity and is sent with the "location/lonlat"
        // MIME type.
        intent.setDataAndType(StreetViewActivity.buildLocationUri(p.latitude, p.longitude), "location/lonlat");
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mapView!= null) {
            try {
                mapView.onPause();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any non-empty answer re-runs the permission check, which enables the my-location layer
        // once a permission was granted.
        if (requestCode == 100 && grantResults.length > 0)
            requestLocationPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mapView!= null) {
            try {
                mapView.onResume();
            } catch (Exception e) {
            }
        }
        Device selectedDevice = DeviceManager.getInstance().getSelectedDevice();
        if (carLocator != null && selectedDevice != null) {
            // When updateDevice reports true, the marker is added to the map again.
            if (carLocator.updateDevice(selectedDevice))
                carLocator.addTo(googleMap);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each forwarded lifecycle call is guarded by a null check and swallows exceptions, since
        // mapView is nulled in onDestroy.
        if(mapView!= null) {
            try {
                mapView.onSaveInstanceState(outState);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only connected when a client exists.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }

        if(mapView!= null) {
            try {
                mapView.onStart();
            } catch (Exception e) {
            }
        }
        //register car location receiver
        if (!(getActivity() instanceof AbstractSideBarActivity)) {
            locationButton.setVisibility(View.GONE);
        } else {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationReceiver,
                    new IntentFilter("com.galravo.pelrano.ACTION_LOCATION_SYNC"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mapView!= null) {
            try {
                mapView.onStop();
            } catch (Exception e) {
            }
        }

        // Pairs with the registration in onStart.
        disconnectServices();
    }
    /**
     * Disconnects the api client and unregisters the car location receiver
     */
    private void disconnectServices(){
        // Each step has its own try block so a failure in the first does not skip the second;
        // exceptions such as a null activity after detaching are swallowed.
        try {
            if(googleApiClient != null && googleApiClient.isConnected()){
                googleApiClient.disconnect();
            }
        }catch (Exception e){}

        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
        } catch (Exception e) {
        }
    }

    public boolean isFollowCar() {
        return followCar;
    }

    public boolean isAutoCenter() {
        return autoCenter;
    }

    /**
     * Results do not flow through Filter: predictions arrive in a task callback and setPredictions
     * swaps the list and notifies the view.
     */
    private class PlaceSearchAdapter extends BaseAdapter implements Filterable {

        private ArrayList<Prediction> predictions = new ArrayList<>();

        private void setPredictions(ArrayList<Prediction> predictions){
            // The list reference is replaced, not copied into, before observers are notified.
            this.predictions = predictions;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {return predictions.size();}

        @Override
        public Prediction getItem(int index) {
            // An index out of range yields null, and getView then leaves the row's old text in
            // place.
            try {
                return predictions.get(index);
            }catch (Exception e){}
            return null;
        }

        @Override
        public long getItemId(int i) {return i;}

        private class ViewHolder{
            final TextView titleView, typeView, descriptionView;

            public ViewHolder(TextView titleView, TextView typeView, TextView descriptionView) {
                this.titleView = titleView;
                this.typeView = typeView;
                this.descriptionView = descriptionView;
            }
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are inflated once and their TextViews kept in the tag, so recycled rows skip
            // the lookups.
            if(view == null){
                view = getApp().getInflater(getActivity()).inflate(R.layout.map_autocomplete_record_layout, null);
                holder = new ViewHolder(view.findViewById(R.id.map_autocomplete_title),
                        view.findViewById(R.id.map_autocomplete_type),
                        view.findViewById(R.id.map_autocomplete_description));
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }

            Prediction prediction = getItem(pos);
            if(prediction != null) {
                holder.titleView.setText(prediction.primaryText);
                holder.typeView.setText(prediction.getTypeLabel());
                holder.descriptionView.setText(prediction.secondaryText);
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    if(constraint != null) {
                        requestPredictions(constraint.toString());
                    }
                    return null;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                }
            };
        }

        private void requestPredictions(String query){
            // Predictions are limited to the country reported by the mobile network.
            String countryCode = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
            AutocompleteFilter filter = new AutocompleteFilter.Builder()
                    .setCountry(countryCode)
                    .setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE)
                    .build();

            // No location bounds are passed, so only the country filter narrows the results.
            Places.getGeoDataClient(getApp()).getAutocompletePredictions(query, null, filter)
                    .addOnCompleteListener(new OnCompleteListener<AutocompletePredictionBufferResponse>() {
                @Override
                public void onComplete(@NonNull Task<AutocompletePredictionBufferResponse> task) {
                    // The callback is dropped once the fragment has lost its activity.
                    if (getActivity() == null) return;

                    ArrayList<Prediction> predictions = new ArrayList<>();
                    if (task.isComplete() && task.isSuccessful()) {
                        AutocompletePredictionBufferResponse res = task.getResult();
                        // The relative size span of 1f styles the matched parts of each text at
                        // unchanged size.
                        for (AutocompletePrediction prediction : res) {
                            predictions.add(new Prediction(prediction.getPlaceId(), prediction.getPrimaryText(new RelativeSizeSpan(1f)), prediction.getSecondaryText(new RelativeSizeSpan(1f)), prediction.getPlaceTypes()));
                        }

                        setPredictions(predictions);
                        // The buffer is released only after its contents have been copied into
                        // Prediction objects.
                        res.release();
                    } else {
                        // The failure branch formats a snackbar's text at 10 dp with up to 100
                        // lines, hides the soft keyboard, logs the exception and then empties the
                        // list.
                        TextView textView = Snackbar.make(searchField, "Failed to retrieve prediction results:\n" + task.getException(), Snackbar.LENGTH_INDEFINITE)
                                .getView().findViewById(R.id.snackbar_text);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
                        textView.setMaxLines(100);

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                        LogWriter.logExceptionTag(Level.WARNING, "Failed to retrieve prediction results ", task.getException(), "BaseMapFragment");
                        setPredictions(new ArrayList<Prediction>());
                    }
                }
            });
        }
    }

    /**
     * Holds one autocomplete result so the buffer can be released; placeTypes holds the numeric
     * type codes reported for the place.
     */
    private class Prediction{
        final String placeId;
        final CharSequence primaryText, secondaryText;
        final List<Integer> placeTypes;

        public Prediction(String placeId, CharSequence primaryTest, CharSequence description, List<Integer> placeTypes) {
            this.placeId = placeId;
            this.primaryText = primaryTest;
            this.secondaryText = description;
            this.placeTypes = placeTypes;
        }

        /**
         * Joins labels with commas, appending unknown codes as numbers. Example: [1020, 34, 1013]
         * gives "Route", then "Route," with its comma removed by 34, then "Route,POI"; [34, 1009]
         * gives just "Locality", because nothing is removed from an empty builder.
         */
        public String getTypeLabel(){
            StringBuilder types = new StringBuilder();
            for (int type : placeTypes){
                // The separator is added before the switch, which is why the dropped codes below
                // must remove it again.
                if (types.length()!=0) types.append(",");
                switch (type){
                    case 1030: types.append("Transit station"); break;
                    case 1011: types.append("Neighborhood"); break;
                    case 1009: types.append("Locality"); break;
                    case 1013: types.append("POI"); break;
                    case 1020: types.append("Route"); break;
                    case 1021: types.append("Street address"); break;
                    case 34:
                    case 1007:
                    case 1012:
                        // type is not shown, drop the last character (the separator just added)
                        if (types.length() > 0) {
                            types.replace(types.length() - 1, types.length(), "");
                        }
                        break;
                    default: types.append(type);
                }
            }
            return types.toString();
        }
    }
}
