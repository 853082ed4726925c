/*
 * Fetches trip headers for the selected device between two timestamps. After a successful response
 * with status 1 it sorts each trip's locations. The one-argument constructor covers the month that
 * ends now.
 */
package com.galravo.pelrano.Protocol.Measurements;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TripBaseItem;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.GlobalDefs;
import com.galravo.pelrano.Protocol.IAppConnection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class GetTripHeaders extends AbstractAppTransaction<IRequestContainer, ArrayList<TripBaseItem>> {

    public GetTripHeaders(IAppConnection<IRequestContainer, ArrayList<TripBaseItem>> iConnection) {
        // Reads the clock twice, so the "to" bound may be a few milliseconds after the "from"
        // bound plus one month.
        this(
                addTime(System.currentTimeMillis(), Calendar.MONTH, -1),
                System.currentTimeMillis(),
                iConnection
        );
    }

    /**
     * Uses a UTC calendar so the shift does not depend on the device's time zone. Calendar clamps
     * the day, so a month back from 31 March lands on the last day of February.
     */
    private static long addTime(long timestamp, int unit, int calendarOffset){
        Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        localCalendar.setTimeInMillis(timestamp);
        localCalendar.add(unit, calendarOffset);
        return localCalendar.getTimeInMillis();
    }


    public GetTripHeaders(long dateFrom, long dateTo, IAppConnection<IRequestContainer, ArrayList<TripBaseItem>> iConnection) {
        // Both bounds pass through GlobalDefs.toLocalMillis before going into the query, and a
        // selected device must exist at construction.
        super("mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/trip?from=" + GlobalDefs.toLocalMillis(dateFrom) + "&to=" + GlobalDefs.toLocalMillis(dateTo),
                iConnection,
                new TypeToken<BaseObjectWrapperResponse<ArrayList<TripBaseItem>>>() {}
        );
    }

    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper connection, BaseObjectWrapperResponse<ArrayList<TripBaseItem>> wrapper) throws ProtocolException {
        boolean result = super.onProcessResponse(connection, wrapper);

        // The same status-1 rule as in GetCarLocations applies. With any other status the items
        // stay unsorted, though true may still be returned.
        if (result && wrapper.getStatus() == 1) {
            // Expects getData() to be non-null whenever the status is 1.
            for (TripBaseItem item : wrapper.getData())
                item.sortLocations();
        }
        return result;
    }

    @Override
    public IRequestContainer composeRequest() {
        return null;
    }
}
