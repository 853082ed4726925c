package firmware;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.FirmwareDetails;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

/**
 * Uses the same path as FirmwareDetailsRequest plus "/update". It composes no request body, and the response
 * is parsed with the FirmwareDetails wrapper token.
 */
public class FirmwareUpdateRequest extends AbstractAppTransaction<RequestBody, ResponseWrapper> {

    public FirmwareUpdateRequest(long deviceId,TransactionCallback<RequestBody, ResponseWrapper> iConnection) {
        super("mobile/device/" + deviceId + "/firmware/update",
                iConnection,
                new TypeToken<ResponseWrapper<FirmwareDetails>>(){}
        );
    }

    @Override
    public RequestBody getRequest() {
        return null;
    }
}
