/*
 * Single-trip transactions for the selected device. The action picks the path through buildPath,
 * and successful responses get their locations sorted. A current-trip response is stripped of its
 * id and marked unfinished. The device id used is kept for callers.
 */
package app.pelrano.request;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TripItem;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;
import net.jalvovia.HttpWrapper;

public class TripRequest extends AbstractAppTransaction<RequestBody, TripItem> {

	public static enum TripAction {
		CLEAR,
		GET,
		DELETE, 
		GET_CURRENT
	}
	/**
	 * Read in processResponse to apply the current-trip handling.
	 */
	private TripAction action = null;
	private final long deviceId;
	private final boolean enabled;

    public TripRequest(final TransactionCallback<RequestBody, TripItem> callback) {
		this(false, TripAction.GET_CURRENT, null, callback);
	}

	public TripRequest(TripAction act, final Long tripId, final TransactionCallback<RequestBody, TripItem> callback) {
		this(false, act, tripId, callback);
	}

	/**
	 * Examples with device 5 and trip 9: GET gives "mobile/device/5/trip/9", or ".../trip" with a
	 * null id; DELETE gives ".../trip/9/delete"; CLEAR gives ".../trip/delete"; GET_CURRENT gives
	 * "mobile/device/5/currentTrip" and ignores tripId.
	 */
	private static String buildPath(TripAction act, long deviceId, final Long tripId) {
		String path = "mobile/device/" + deviceId + "/trip";
		switch(act) {
			case CLEAR:
				path += "/delete";
				break;
			case GET:
				if(tripId != null) {
					path += "/" + tripId;
				}
				break;
			case DELETE:
				if(tripId != null) {
					path += "/" + tripId;
				}
				path += "/delete";
				break;
			case GET_CURRENT:
				path = "mobile/device/" + deviceId + "/currentTrip";
				break;
			default:
				throw new RuntimeException("Invalid action and input variables, please verify");
		}
		return path;
	}

	public TripRequest(boolean enabled, final TripAction act, final Long tripId, final TransactionCallback<RequestBody, TripItem> callback) {
		super(buildPath(act, DeviceManager.getInstance().getSelectedDevice().getId(), tripId), callback,
				new TypeToken<ResponseWrapper<TripItem>>(){});
		// getDeviceId reports this value; it is read from the selection separately from the path
		// above.
		this.deviceId = DeviceManager.getInstance().getSelectedDevice().getId();
		this.action = act;
		this.enabled = enabled;
	}

	@Override
	public RequestBody getRequest() {
		return null;
	}
	
	@Override
	protected boolean usesCustomConnectionSettings() {
		return this.enabled;
	}

	@Override
	public boolean processResponse(HttpWrapper conn, ResponseWrapper<TripItem> response) throws ProtocolException {
		boolean result = super.processResponse(conn, response);
		// Locations are sorted only when base processing succeeds, the status is 1, and data is
		// present.
		if(result && response.getStatus() == 1 && response.getData() != null) {
			response.getData().sortLocations();
		}
		// A current trip, when present, is returned without an id and marked unfinished.
		if(action == TripAction.GET_CURRENT && response.getData() != null) {
			// Applied whether or not base processing succeeded, whenever data is present.
			response.getData().id = null;
			response.getData().setFinishedTrip(false);
		}
		return result;
	}

	public long getDeviceId() {
		return deviceId;
	}
}
