/*
 * Builds trip requests for the selected device. The chosen ACTION and an optional trip id set the
 * service path, and the action also changes how the response is processed. A flag picks the
 * fast-response configuration. The path is fixed at construction, so each TripData serves one
 * action, and the one-argument constructor fetches the current trip.
 */
package com.galravo.pelrano.Protocol.Measurements;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TripItem;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

public class TripData extends AbstractAppTransaction<IRequestContainer,TripItem> {

    private final boolean useFastResponse;

    private ACTION curentAction;

    /**
     * Static because it runs inside the super(...) argument, before any field is set. With device
     * id 7: GET with 42 gives mobile/device/7/trip/42, GET with null gives mobile/device/7/trip,
     * DELETE with 42 gives mobile/device/7/trip/42/delete, DELETE with null and CLEAR both give
     * mobile/device/7/trip/delete, and GET_CURRENT gives mobile/device/7/currentTrip, ignoring
     * tripId.
     */
    private static String prepareServiceName(ACTION action, Long tripId) {
    	final StringBuilder sb = new StringBuilder();
    	sb.append("mobile/device/");
    	sb.append(DeviceManager.getInstance().getSelectedDevice().getId());
    	sb.append("/trip");
    	switch (action) {
			case GET_CURRENT:
				return "mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/currentTrip";
			case GET:
				if(tripId != null){
					sb.append("/");
					sb.append(tripId);
				}
				return sb.toString();

			case DELETE:
				if(tripId != null) {
					sb.append("/");
					sb.append(tripId);
				}
				sb.append("/delete");
				return sb.toString();
			case CLEAR:
				sb.append("/delete");
				return sb.toString();
			default:
				throw new RuntimeException("Invalid action and input variables, please verify");
		}
    }

	public TripData(IAppConnection<IRequestContainer,TripItem> ic) {
    	this(false, ACTION.GET_CURRENT, null, ic);
    }

    public TripData(ACTION action, Long tripId, IAppConnection<IRequestContainer,TripItem> ic) {
        this(false, action, tripId, ic);
    }

	public TripData(boolean useFastResponse, ACTION action, Long tripId, IAppConnection<IRequestContainer,TripItem> ic) {
        super(prepareServiceName(action, tripId), ic, new TypeToken<BaseObjectWrapperResponse<TripItem>>(){});
        // Kept so onProcessResponse can tell a current-trip fetch from the other actions.
        curentAction = action;
        this.useFastResponse = useFastResponse;
    }

    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper response, BaseObjectWrapperResponse<TripItem> resp) throws ProtocolException {
        boolean b = super.onProcessResponse(response, resp);
        if(b && resp.getStatus() == 1)
            resp.getData().sortLocations();
        // The current trip gets a null id and is marked unfinished. This runs whatever b and the
        // status are, whenever data is present.
        if(curentAction == ACTION.GET_CURRENT && resp.getData() != null) {
            resp.getData().id = null;
            resp.getData().setFinishedTrip(false);
        }
        return b;
    }

    @Override
    protected boolean isToUseFastResponseConfiguration() {
        // Only the four-argument constructor can set this to true; the other constructors pass
        // false.
        return useFastResponse;
    }

    @Override
    public IRequestContainer composeRequest() {
        // Returns null for every action; only the service path differs between actions.
        return null;
    }

    public enum ACTION {
    	CLEAR, GET, DELETE, GET_CURRENT
    }
}
