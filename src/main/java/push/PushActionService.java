/*
 * Turns numeric push action codes into PendingIntents that open app screens, and separately
 * reports campaign opens to a remote endpoint. createPendingIntent takes the target activity from
 * getComponentForAction. If that gives none, it falls back to the app's top component and then to
 * HomeActivity. putActionExtras then adds per-code extras that tell the screen which category,
 * menu or event to show. notifyCampaignOpened builds a query URL and sends a GET on an AsyncTask
 * without waiting for the result.
 */
package push;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Event;
import com.galravo.pelrano.UI.DashBoard.DashBoardActivity;
import com.galravo.pelrano.UI.DeviceManagement.CarProfileActivity;
import com.galravo.pelrano.UI.DeviceManagement.CarProfileAnnoyingActivity;
import com.galravo.pelrano.UI.DeviceManagement.DeviceManagementActivity;
import com.galravo.pelrano.UI.DeviceManagement.DeviceRegistrationActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventAndChartsActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventCategory;
import com.galravo.pelrano.UI.FotaActivity;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.Maps.GeoFenceActivity;
import com.galravo.pelrano.UI.Maps.MapMainActivity;
import com.galravo.pelrano.UI.Maps.RouteActivity;
import com.galravo.pelrano.UI.MediaPageActivity;
import com.galravo.pelrano.UI.Messages.InboxActivity;
import com.galravo.pelrano.UI.Settings.DataPackageUpgradeActivity;
import com.galravo.pelrano.UI.Settings.WifiConfigActivity;

import logging.LogWriter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import activity.AbstractSideBarActivity;

public class PushActionService extends Service {

    private static AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Returns null for action 2 and for any code without a case, such as 0 or 26, and
     * createPendingIntent then reuses the top activity. Several codes share one screen and differ
     * only in the extras putActionExtras adds, so a new code usually needs a case in both
     * switches.
     */
    private static ComponentName getComponentForAction(Context context, int action) {
        ComponentName componentName = null;

        switch (action) {
            // Codes 3, 4, 14, 15, 17, 19 and 20 all open the events screen, and only the extras
            // tell them apart. For example, 3 sets just the mechanic category, while 19 also
            // selects the stats menu item.
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 3:
            case 4: {
                componentName = new ComponentName(context, EventAndChartsActivity.class);
                break;
            }
            case 1: {
                componentName = new ComponentName(context, HomeActivity.class);
                break;
            }
            case 8: {
                componentName = new ComponentName(context, WifiConfigActivity.class);
                break;
            }
            case 22: {
                componentName = new ComponentName(context, DashBoardActivity.class);
                break;
            }
            case 21: {
                componentName = new ComponentName(context, GeoFenceActivity.class);
                break;
            }
            case 24: {
                componentName = new ComponentName(context, RouteActivity.class);
                break;
            }
            case 5: {
                componentName = new ComponentName(context, MapMainActivity.class);
                break;
            }
            // Codes 7 and 13 open the inbox; only 13 also gets EXTRA_DO_CHECK.
            case 7:
            case 13: {
                componentName = new ComponentName(context, InboxActivity.class);
                break;
            }
            case 6: {
                componentName = new ComponentName(context, MediaPageActivity.class);
                break;
            }
            // Codes 25 and 10 open the car profile and differ only in the AutoOpenProperty value
            // passed in EXTRA_AUTO_OPEN_PROP_4_EDIT.
            case 25:
            case 10: {
                componentName = new ComponentName(context, CarProfileActivity.class);
                break;
            }
            case 11: {
                componentName = new ComponentName(context, FotaActivity.class);
                break;
            }
            case 9: {
                componentName = new ComponentName(context, DeviceManagementActivity.class);
                break;
            }
            case 16:
            case 23: {
                componentName = new ComponentName(context, DataPackageUpgradeActivity.class);
                break;
            }
            case 18: {
                componentName = new ComponentName(context, CarProfileAnnoyingActivity.class);
                break;
            }
            case 12: {
                componentName = new ComponentName(context, DeviceRegistrationActivity.class);
                break;
            }
            // Code 2 yields no component, so the intent targets whatever activity is on top, and
            // putActionExtras asks it to open its side bar.
            case 2: {
                break;
            }
            default: break;
        }

        return componentName;
    }


    /**
     * Each case returns right after adding its extras. Codes without a case, such as 1, 5, 6 or 7,
     * leave the intent with no extras. The keys must match what the target activity reads.
     */
    private static void putActionExtras(Intent targetIntent, int action) {
        switch (action) {
            case 2: {
                targetIntent.putExtra(AbstractSideBarActivity.openSideBarExtra, true);
                return;
            }
            case 3:
            {
                targetIntent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.CAR_MECHANIC);
                return;
            }
            case 4: {
                targetIntent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.SAFETY_AND_CAUTION);
                return;
            }
            case 19: {
                targetIntent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.CAR_MECHANIC);
                targetIntent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_stats);
                return;
            }
            case 20: {
                targetIntent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.SAFETY_AND_CAUTION);
                targetIntent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_stats);
                return;
            }
            case 10: {
                targetIntent.putExtra("EXTRA_AUTO_OPEN_PROP_4_EDIT", CarProfileActivity.AutoOpenProperty.NONE.getProp());
                return;
            }
            case 13: {
                targetIntent.putExtra("EXTRA_DO_CHECK", true);
                return;
            }
            // Codes 14, 15 and 17 open the alert menu and also name the event type to show: 14 and
            // 15 in the mechanic category, 17 in safety.
            case 14: {
                targetIntent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.CAR_MECHANIC);
                targetIntent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                targetIntent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.OIL_CHANGE_BY_MILEAGE);
                return;
            }
            case 15: {
                targetIntent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.CAR_MECHANIC);
                targetIntent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                targetIntent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.MILEAGE_QUOTA_EXCEEDED_ONCE);
                return;
            }
            case 17: {
                targetIntent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.SAFETY_AND_CAUTION);
                targetIntent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                targetIntent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.SPEED_EXCEEDING);
                return;
            }
            case 25: {
                targetIntent.putExtra("EXTRA_AUTO_OPEN_PROP_4_EDIT", CarProfileActivity.AutoOpenProperty.CAR_SYMBOL.getProp());
                return;
            }
            default: break;
        }
    }

    /**
     * Returns at once and gives the caller no result. Nothing is sent unless the provider matches
     * the one checked and both the campaign id and the primary phone number are non-empty;
     * TextUtils.isEmpty treats null and an empty string alike.
     */
    public static void notifyCampaignOpened(String campaignId) {
        if(PelraNoApp.getInstance2().getSettings().getProvider() != AppSettings.Provider.PELEPHONE) {
            return;
        }

        String mdm = PelraNoApp.getInstance2().getProperties().getPrimaryPhoneNumber();
        if(TextUtils.isEmpty(campaignId) || TextUtils.isEmpty(mdm)) {
            LogWriter.logDefault(Level.WARNING, "Won't notify on empty values campaignID: " + campaignId + " MDM: " + mdm);
            return;
        }

        // Uri.encode keeps characters such as & or = in either value from splitting or changing
        // the query string.
        String url = String.format("http://campaigns.example:9102/NotifyService.svc/PushMsgOpened?campaign_id=%s&Customer_User_id=%s",
                Uri.encode(campaignId), Uri.encode(mdm));

        // Runs on an AsyncTask because Android forbids network access on the main thread; the
        // response body is never read.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... url) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url[0]).openConnection();
                    conn.setRequestMethod("GET");
                    // getResponseCode sends the request and blocks until the status arrives. A
                    // status other than 200 is only logged, and an exception such as an
                    // unreachable host is printed and swallowed.
                    int response = conn.getResponseCode();
                    if (response != HttpURLConnection.HTTP_OK) {
                        LogWriter.logDefault(Level.WARNING, "Failed to notify operator for push resulted with response: " + response + " message: " + conn.getResponseMessage());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Placing disconnect in finally releases the connection after success, error
                    // status and exception alike.
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
        }.execute(url);
    }

    /**
     * The target is chosen in this order: the code's own component, then the app's current top
     * component, then HomeActivity. For example, code 5 always opens MapMainActivity. Code 2 opens
     * the top activity with its side bar, or HomeActivity when nothing is on top. An unknown code
     * such as 99 reopens the top activity without extras.
     */
    public static PendingIntent createPendingIntent(int action, PelraNoApp app) {
        ComponentName pushActionActivity = app.getTopComponent();
        ComponentName component = getComponentForAction(app, action);

        // This check guarantees that the ternary below never sets a null component.
        if(component == null && pushActionActivity == null) {
            component = new ComponentName(app, HomeActivity.class);
        }

        Intent targetIntent = new Intent();
        targetIntent.setComponent(component != null? component: pushActionActivity);

        // Extras depend only on the action code, so a fallback target still receives them.
        putActionExtras(targetIntent, action);
        // The action code is the request code, since PendingIntent identity ignores extras. So
        // pushes with different codes aimed at one activity keep their own extras.
        return PendingIntent.getActivity(app, action, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Returning null refuses every bind request.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
