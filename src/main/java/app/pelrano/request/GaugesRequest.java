/*
 * Fetches the gauge measurements and location of the selected device and, on success, writes them
 * into shared state: the measurements on the app instance and the location on DeviceManager's
 * selected device. It always asks for custom connection settings.
 */
package app.pelrano.request;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.Measurements.MeasurementsTransport;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;
import net.jalvovia.HttpWrapper;

public class GaugesRequest extends AbstractAppTransaction<RequestBody, MeasurementsTransport> {

	public GaugesRequest(TransactionCallback<RequestBody, MeasurementsTransport> callback) {
		// The device id is captured at construction; changing the selection later does not
		// redirect this request.
		super("mobile/device/" +
                DeviceManager.getInstance().getSelectedDevice().getId() +"/gauges", callback,
                new TypeToken<ResponseWrapper<MeasurementsTransport>>(){});
	}

	@Override
	public RequestBody getRequest() {
		return null;
	}

    @Override
    protected boolean usesCustomConnectionSettings() {
        return true;
    }
	
	@Override
	public boolean processResponse(HttpWrapper conn, ResponseWrapper<MeasurementsTransport> response) throws ProtocolException {
		boolean result = super.processResponse(conn, response);
		// Runs only when base processing succeeds. A success with no data sets both stored values
		// to null, so earlier readings are not left in place.
		if(result) {
			if(response.getData() != null) {
				PelraNoApp.getInstance2().setMeasurements(response.getData().getMeasurements());
                DeviceManager.getInstance().setSelectedDeviceLocation(response.getData().getLocation());
			} else {
				PelraNoApp.getInstance2().setMeasurements(null);
				DeviceManager.getInstance().setSelectedDeviceLocation(null);
			}
		}
		return result;
	}

    @Override
    public void setupRequest(HttpWrapper conn) {
        // Adds nothing to the base setup.
        super.setupRequest(conn);
    }
}
