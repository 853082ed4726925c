/*
 * Fetches event messages for the selected device, either all of them or one by event id. On
 * success it stamps them with the fetch time and stores them in the app instance under that
 * device's id.
 */
package transaction;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.Messages;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

import net.jalvovia.HttpWrapper;

public class GetMessagesTransaction extends AbstractAppTransaction<RequestBody, Messages> {
	private final boolean useFastResponse;
	private final long deviceId;

	public GetMessagesTransaction(TransactionCallback<RequestBody, Messages> ic) {
		this(false, ic);
	}

	public GetMessagesTransaction(boolean useFastResponse, TransactionCallback<RequestBody, Messages> ic) {
		this(useFastResponse, -1, ic);
	}

	public GetMessagesTransaction(long eventId, TransactionCallback<RequestBody, Messages> ic) {
		this(false, eventId, ic);
	}

	public GetMessagesTransaction(boolean useFastResponse, long eventId, TransactionCallback<RequestBody, Messages> ic) {
		// Only a positive eventId adds a path segment: device 7 with -1 or 0 gives
		// mobile/device/7/events, and with 12 gives mobile/device/7/events/12.
		super("mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/events" +
				(eventId > 0 ? "/" + eventId : ""), ic,
				new TypeToken<ResponseWrapper<Messages>>(){});
		this.useFastResponse = useFastResponse;
		// Read at construction, so processResponse stores the messages under this id even if
		// another device is selected later.
		deviceId = DeviceManager.getInstance().getSelectedDevice().getId();
	}

	@Override
	protected boolean usesCustomConnectionSettings() {
		return useFastResponse;
	}

	@Override
	public boolean processResponse(HttpWrapper response, ResponseWrapper<Messages> resp) throws ProtocolException {
		boolean b = super.processResponse(response, resp);
		if (b) {
			// The update time is set before the messages are handed to the app instance.
			resp.getData().setUpdateDate(System.currentTimeMillis());
			PelraNoApp.getInstance2().setMessages(resp.getData(), deviceId);
		}
		return b;
	}

	@Override
	public RequestBody getRequest() {
		return null;
	}
}
