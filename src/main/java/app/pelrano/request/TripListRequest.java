/*
 * Fetches the selected device's trips within a time window and, on success, sorts each trip's
 * locations. The no-argument-range constructor covers the month up to now.
 */
package app.pelrano.request;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TripBaseItem;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TimeUtils;
import com.galravo.pelrano.Protocol.TransactionCallback;
import net.jalvovia.HttpWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class TripListRequest extends AbstractAppTransaction<RequestBody, ArrayList<TripBaseItem>> {
	
	public TripListRequest(final TransactionCallback<RequestBody, ArrayList<TripBaseItem>> callback) {
		// Defaults to the last month, from now minus one calendar month to now. Each bound goes
		// through TimeUtils.toLocalTime in the main constructor.
		this(shiftMillis(System.currentTimeMillis(), Calendar.MONTH, -1),
				System.currentTimeMillis(), callback);
	}

	public TripListRequest(long startDate, long endDate, final TransactionCallback<RequestBody, ArrayList<TripBaseItem>> callback) {
		// Both bounds go through TimeUtils.toLocalTime; nothing checks that start is before end.
		super("mobile/device/" +
                DeviceManager.getInstance().getSelectedDevice().getId() + "/trip?from=" + TimeUtils.toLocalTime(startDate)
				+ "&to=" + TimeUtils.toLocalTime(endDate),
				callback, new TypeToken<ResponseWrapper<ArrayList<TripBaseItem>>>(){});
	}
	
	@Override
	public RequestBody getRequest() {
		return null;
	}

    @Override
    public boolean processResponse(HttpWrapper conn, ResponseWrapper<ArrayList<TripBaseItem>> response) throws ProtocolException {
        boolean result = super.processResponse(conn, response);
        // Sorting runs only when base processing succeeds and the status is 1.
        if(result && response.getStatus() == 1) {
            for(TripBaseItem trip : response.getData()) {
                trip.sortLocations();
            }
        }
        return result;
    }

    /**
     * Uses a UTC calendar, so Calendar.add clamps the day to the target month. For example, 31
     * March minus one month gives 28 or 29 February at the same time of day.
     */
    private static long shiftMillis(long millis, int field, int offset) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        c.add(field, offset);
        return c.getTimeInMillis();
    }
}
