package firmware;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.FirmwareDetails;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

/**
 * Fetches firmware details for one device. The device id is fixed into the path at construction,
 * so each device needs its own instance.
 */
public class FirmwareDetailsRequest extends AbstractAppTransaction<RequestBody, FirmwareDetails> {

    public FirmwareDetailsRequest(long deviceId, TransactionCallback<RequestBody, FirmwareDetails> iConnection) {
        super("mobile/device/" + deviceId + "/firmware",
                iConnection,
                new TypeToken<ResponseWrapper<FirmwareDetails>>(){}
        );
    }

    @Override
    public RequestBody getRequest() {
        return null;
    }
}
