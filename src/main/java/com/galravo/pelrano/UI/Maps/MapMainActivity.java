/*
 * Routes screen made of a route map fragment, a slide-in trip list fragment and a bottom menu. The
 * list fragment is added and at once detached in onContentReady, then setRouteListVisible shows or
 * hides it by attach and detach while fading a drag handle that covers the left part of the
 * screen. As the map's StyleHost and the list's listener, the activity picks the route style by
 * provider, reacts to the first loaded trip and opens RouteActivity for a tapped trip. Choosing a
 * car clears the map's trip, sets the device and reloads the list.
 */
package com.galravo.pelrano.UI.Maps;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Model.TripBaseItem;
import com.galravo.pelrano.Model.TripItem;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TransactionCallback;
import com.galravo.Protocol.RequestBody;
import activity.AbstractSideBarActivity;
import analytics.Analytics;
import font.CustomFontSpan;
import font.FontManager;
import logging.LogWriter;

import java.io.Serializable;
import java.util.logging.Level;

public class MapMainActivity extends AbstractSideBarActivity implements
        RouteMapFragment.StyleHost, RouteListFragment.RouteListListener {

    private BottomNavigationView bottomMenu = null;
    private RouteListFragment routeListFragment = null;
    private RouteMapFragment routeMapFragment = null;

    /**
     * Each handled item logs an analytics action first; "all routes" opens the trip list in place,
     * geofence starts GeoFenceActivity, and any other item id is ignored.
     */
    private void onBottomMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.map_menu_all_routes:
                Analytics.getInstance().action("MapnRouts", "All Trips Pressed");
                setRouteListVisible(true);
                break;
            case R.id.map_menu_geofence:
                Analytics.getInstance().action("MapnRouts", "Geo Fences Pressed");
                startActivity(new Intent(this, GeoFenceActivity.class));
                break;
        }
    }

    private void setRouteListVisible(final boolean visible){
        // A hide request for a list that is already detached returns at once, so the fade-out and
        // detach are not run again.
        if(!visible && routeListFragment.isDetached()) return;
        try{
            // The handle is made visible when the animation starts, so a fade-in from alpha 0 can
            // be seen, and set GONE only when a fade-out ends, so a hidden handle takes no space
            // and gets no clicks.
            dragHandle.animate().alpha(visible ? 1 : 0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    dragHandle.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!visible)
                        dragHandle.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            }).start();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_animation, R.anim.slide_out_animation, R.anim.slide_in_animation, R.anim.slide_out_animation);
            if (visible)
                transaction.attach(routeListFragment);
            else
                transaction.detach(routeListFragment);
            // commitAllowingStateLoss lets the toggle run even after the activity state has been
            // saved; such a change may be missing after a restore.
            transaction.commitAllowingStateLoss();
            animateTint(visible, true);
        }catch(Exception e){
            LogWriter.logExceptionTag(Level.SEVERE, "Attaching fragment problem", e, "MapMainActivity");
        }
    }

    /**
     * Created hidden in onContentReady and added to the root view the first time wrapView runs.
     */
    private ImageButton dragHandle = null;

    @Override
    public void onCloseClicked() {
        setRouteListVisible(false);
    }

    @Override
    public RouteMapFragment.RouteStyle getStyle() {
        // The boxed style is used for this one provider, and the style without info for every
        // other provider.
        if(getApp().getSettings().getProvider() == AppSettings.Provider.PELEPHONE){
            return RouteMapFragment.RouteStyle.BOXED;
        }else{
            return RouteMapFragment.RouteStyle.NO_INFO;
        }
    }

    @Override
    public void onFirstTripLoaded(TripBaseItem trip) {
        if(getApp().getSettings().getProvider() == AppSettings.Provider.PELEPHONE){
            routeMapFragment.setTripItem(trip);
        }else{
            routeMapFragment.fetchTrips(new TransactionCallback<RequestBody, TripItem>() {
                @Override
                public void onConnectionStart(AbstractAppTransaction<RequestBody, TripItem> transaction) {
                }

                @Override
                public void onConnectionAborted(AbstractAppTransaction<RequestBody, TripItem> transaction) {
                }

                @Override
                public void onConnectionError(AbstractAppTransaction<RequestBody, TripItem> transaction, ResponseError error, Exception cause) {
                }

                @Override
                public void onConnectionEnd(AbstractAppTransaction<RequestBody, TripItem> transaction) {
                    routeMapFragment.setFollowCar(true);
                }
            });
        }

    }

    @Override
    public void onTripSelected(TripBaseItem trip) {
        // The tapped trip goes in EXTRA_TRIP_HEADER, which RouteActivity reads, and the whole list
        // as a TripBaseItem array in EXTRA_TRIP_HEADERS; the cast makes putExtra use its
        // Serializable overload for the array.
        Intent intent = new Intent(this, RouteActivity.class);
        intent.putExtra("EXTRA_TRIP_HEADER", trip);
        intent.putExtra("EXTRA_TRIP_HEADERS", (Serializable)
                routeListFragment.getTripItems().toArray(new TripBaseItem[0]));
        startActivity(intent);
    }

    @Override
    public View wrapView(View view) {
        ViewGroup contentView = findViewById(R.id.root_view);
        int dragHandleWidth = Math.round(contentView.getWidth() * 0.2f);
        if(dragHandle.getParent() == null){
            dragHandle.setLayoutParams(new ViewGroup.LayoutParams(dragHandleWidth, contentView.getHeight()));
            dragHandle.setBackgroundColor(Color.TRANSPARENT);
            dragHandle.setImageResource(R.drawable.ico_map_routes_drag);
            dragHandle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRouteListVisible(false);
                }
            });
            contentView.addView(dragHandle);
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.width = contentView.getWidth() - dragHandleWidth;
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(lp);
        return view;
    }

    @Override
    protected int getBaseFlags() {
        return 4;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a list that is added and attached; only when the list is hidden does
        // it fall through to the default back handling.
        if (routeListFragment.isAdded() && !routeListFragment.isDetached()) {
            setRouteListVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDeviceSelected(Device activeDevice) {
        // The map is updated inside its own try, so a failure there is logged and the base
        // selection and list reload still run; the old trip is cleared before the new device is
        // set.
        try {
            if(routeMapFragment != null){
                routeMapFragment.clearTrip();
                routeMapFragment.setDevice(activeDevice);
            }
        }catch(Exception e){
            LogWriter.logExceptionTag(Level.SEVERE, "Unable to hide car location", e, "MapMainActivity");
        }
        super.onDeviceSelected(activeDevice);
        try{
            // The list reloads after the base class has handled the selection.
            routeListFragment.reloadTrips();
        }catch(Exception e){
            LogWriter.logExceptionTag(Level.SEVERE, "Unable to load route list", e, "MapMainActivity");
        }
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        // The list fragment is added and then detached in one transaction, so the fragment manager
        // holds it without a view until setRouteListVisible(true) attaches it.
        routeListFragment = new RouteListFragment();
        setContentView(R.layout.map_main_activity);
        setTitle(R.string.map_menu_routes_locations_title);
        routeMapFragment = (RouteMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.root_view, routeListFragment);
        transaction.detach(routeListFragment);
        // Keeping this off the back stack leaves the back key to onBackPressed.
        transaction.disallowAddToBackStack();
        transaction.commit();
        // The handle starts GONE and fully transparent, so the first fade-in starts from alpha 0.
        dragHandle = new ImageButton(this);
        dragHandle.setVisibility(View.GONE);
        dragHandle.setAlpha(0);
        bottomMenu = (BottomNavigationView) findViewById(R.id.map_bottom_menu);
        Menu menu = bottomMenu.getMenu();
        FontManager fontManager = FontManager.getInstance(this);
        // Each menu title is replaced by its localized text, looked up by item id with the current
        // title as the fallback argument, and a custom font span covers the whole title.
        for(int index=0; index < menu.size(); index++){
            SpannableString spanText = new SpannableString(TextBundleManager.getInstance().getInternalText(
                    menu.getItem(index).getItemId(), menu.getItem(index).getTitle()));
            spanText.setSpan(new CustomFontSpan(getAssets(), fontManager), 0, spanText.length(), 0);
            menu.getItem(index).setTitle(spanText);
        }
        bottomMenu.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                onBottomMenuItemSelected(item);
                // Returning false tells BottomNavigationView not to mark the item as selected.
                return false;
            }
        });
        // The extra spinner option, labelled with the localized "show all" text, opens
        // CarLocationsActivity whatever position is clicked.
        View contentView = inflateExtraView(R.layout.spinner_aditional_option_layout);
        TextView view = contentView.findViewById(R.id.spinner_additional_option_text);
        view.setText(TextBundleManager.getInstance().getText2(R.string.map_show_all));
        setExtraItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MapMainActivity.this, CarLocationsActivity.class));
            }
        });
    }

    @Override
    protected int getTutorialLayoutId() {
        return R.layout.map_main_activity_tutorial;
    }
}
