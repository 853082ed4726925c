/*
 * Fetches one device by id from the server. The caller's callback is not handed to the base class;
 * it is wrapped in a listener that forwards each connection event only when a callback was given.
 * When the server answers with error 604, the response handler waits the delay carried in the
 * error, resets the retransmit counter and sends the request again.
 */
package app.device.transaction;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

import logging.LogWriter;

import net.jalvovia.HttpWrapper;

import java.util.logging.Level;

public class GetDeviceTransaction extends AbstractAppTransaction<RequestBody, Device> {
	public interface Callback extends TransactionCallback<RequestBody, Device> {};

	public GetDeviceTransaction(final long deviceId) {
		this(deviceId, null);
	}

	public GetDeviceTransaction(final long deviceId, final Callback callback)
	{
		super(
				"mobile/device/" + Long.toString(deviceId),
				null,
				new TypeToken<ResponseWrapper<Device>>() {});
		// Each forwarding method checks callback for null, so events are simply dropped when the
		// one-argument constructor was used.
		this.iConnection = new TransactionCallback<RequestBody, Device>() {
			@Override public void onConnectionStart(
					AbstractAppTransaction<RequestBody, Device> tr) {
				if (callback != null)
					callback.onConnectionStart(tr);			
			}
			@Override public void onConnectionEnd(
					AbstractAppTransaction<RequestBody, Device> tr) {
				if (callback != null)
					callback.onConnectionEnd(tr);			
			}
			@Override public void onConnectionError(
					AbstractAppTransaction<RequestBody, Device> tr,
					ResponseError error, Exception ex) {
				if (callback != null)
					callback.onConnectionError(tr, error, ex);			
			}
			@Override public void onConnectionAborted(
					AbstractAppTransaction<RequestBody, Device> tr) {
				if (callback != null)
					callback.onConnectionAborted(tr);			
				
			}
		};
	}

	@Override public RequestBody getRequest() {
		return null;
	}

	@Override
	public boolean processResponse(HttpWrapper http,
			ResponseWrapper<Device> pkt) throws ProtocolException {
		// The result of this first call is ignored; the method returns the result of a second call
		// at its end.
		super.processResponse(http, pkt);

		// Error 604 carries a delay in milliseconds before the request is sent again
		if (pkt.getError() != null && pkt.getError().getErrorCode() == 604) {
			// The error value is read as milliseconds: "2000" waits two seconds. A non-numeric
			// value makes parseLong throw NumberFormatException out of this method.
			final long delay = Long.parseLong(pkt.getError().getValue());
			try {
				synchronized (this) {
					// wait(0) would wait until notified, which nothing does.
					if (delay > 0) wait(delay);
				}
				try {
					// After the wait, the counter is reset before retransmitting. The method then
					// returns false, and any failure of the retransmit is rethrown as
					// ProtocolException.
					resetRetransmitCounter();
					retransmit();
					return false;
				} catch (Exception ex) {
					throw new ProtocolException("Retransmit on waiting for device had failed", ex);
				}
			} catch (InterruptedException ex) {
				LogWriter.logDefault(Level.INFO, "Waiting for device had been interrupted");
				// Restores the interrupt flag that wait cleared, then falls through to the final
				// call without retransmitting.
				Thread.currentThread().interrupt();

				// nothing to do here but repeat the processResponse call.
			}
		}

		// Reached when there is no 604 error or the wait was interrupted.
		return super.processResponse(http, pkt);
	}
}
