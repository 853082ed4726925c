/*
 * Stores or refreshes a device on the server in two steps and then makes it the selected device.
 * Unless the device is marked as already set, a SetDeviceTransaction stores it first and the
 * returned id is written into the device. A GetDeviceTransaction then fetches it, repeating while
 * the server answers error 604 and waiting the delay given. Both steps run on one thread: the
 * caller's own, or a worker thread when started asynchronously, in which case retry notices are
 * posted back to the calling thread. The listener learns the outcome through connection events.
 */
package app.device.transaction;

import android.os.Handler;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

import logging.LogWriter;

import java.util.logging.Level;

public class SyncDeviceTransaction extends AbstractAppTransaction<SyncDeviceTransaction, Device> implements RequestBody {
	public interface Listener extends TransactionCallback<SyncDeviceTransaction, Device> {
		/**
		 * Called before each 604 wait with the delay in milliseconds.
		 */
		void onRetryDelay(SyncDeviceTransaction tran, long delay);
	};

	private final Listener listener;
	private SetDeviceTransaction setTransaction = null;
	private GetDeviceTransaction getTransaction = null;
	private final boolean deviceSet;
	private final Device device;
	private Thread worker = null;

	public SyncDeviceTransaction(Device device, boolean alreadySet, Listener listener) {
		// No request of its own is made: startConnection is overridden, and only the inner
		// transactions contact the server.
		super("dummy_transaction", null, new TypeToken<ResponseWrapper<RequestBody>>() {});

		this.deviceSet = alreadySet;
		this.listener = listener;
		this.device = device;

		setTransaction = new SetDeviceTransaction(device);
	}

	// Connection events: 0 started, 1 finished, 3 error, 4 aborted; status 1 means OK.
	private boolean checkResponse(final AbstractAppTransaction tr) {
		// Abort is checked first, so an aborted inner call yields only event 4.
		if (tr.isAborted()) {
			fireConnectionEvent(4, listener);

			return false;
		}	

		// A non-OK status copies the inner response, error and exception into this transaction and
		// delivers them, ending in event 1 or 3.
		if (tr.getResponse() != null && tr.getResponse().getStatus() != 1) {
			response = new ResponseWrapper(tr.getResponse());
			mResponseError = (ResponseError) tr.getResponseError();
			currentException = tr.getException();

			deliverResult();

			return false;
		}

		// A missing response is reported as event 3 with a NullPointerException as the cause.
		if (tr.getResponse() == null) {
			currentException = new NullPointerException("Response is null");
			fireConnectionEvent(3, listener);

			return false;
		}

		return true;
	}

	private void performSync() {
		long delay = 0;

		fireConnectionEvent(0, listener);

		// When alreadySet is false, the device is stored first, and the id for the fetch comes
		// from the Long the set call returns.
		if (!deviceSet) {
			setTransaction.startConnection(false);

			if (!checkResponse(setTransaction))
				return;

			// get id of newly added device
			device.setId((Long)setTransaction.getResponse().getData());
		}

		getTransaction = new GetDeviceTransaction(device.getId()); 

		int errorCode = 0;
		// Starting delay, kept when the 604 value cannot be parsed: the first unparseable value
		// waits 30000 ms, and a later one reuses the last parsed delay.
		delay = 30000;
		// Error 604 carries a retry delay in milliseconds
		do {
			getTransaction.startConnection(false);
			// Error code 0 means no error, which ends the loop.
			errorCode = getTransaction.getResponseError() != null ? getTransaction.getResponseError().getErrorCode() : 0;
			// A missing response leaves the loop early and is reported through checkResponse
			// below.
			if (getTransaction.getResponse() == null)
				break;
			
			if (getTransaction.getResponse().getStatus() != 1 && errorCode == 604) {
				try {
					delay = Long.parseLong(getTransaction.getResponseError().getValue());
				} catch (Exception parseErr) {
					// We should never be here.
					LogWriter.logDefault(Level.SEVERE, "Expected Int64 value, received: " + getTransaction.getResponseError().getValue());
				}
				// The listener hears about the wait before it begins.
				scheduleRetry(delay);
				synchronized(SyncDeviceTransaction.this) {
					try {
						// A delay of zero or less retries at once.
						if (delay > 0) this.wait(delay);
					} catch (InterruptedException ex) {
						// An interrupt, such as one sent by abort, clears errorCode. The continue
						// then ends the loop, and the last 604 response is delivered as the
						// result.
						errorCode = 0;
						continue;
					}
				}
			}
		} while (errorCode == 604);
		if (getTransaction.getResponse() == null) {
			checkResponse(getTransaction);
			return;
		}
		// A status of 1 with no data is replaced below by error -5, so a reported success always
		// carries a device.
		response = getTransaction.getResponse();

		// check the call result
		if (response.getStatus() == 1 &&  response.getData() == null)
			response = new ResponseWrapper<Device>(new ResponseError(-5, 
					"Server expected to return device object and not null"));

		// store and select the received device
		if(response.getStatus() == 1) {
			// Only reached with status 1, so response is still the GET response and its data is
			// not null.
			Device selected = getTransaction.getResponse().getData();
			DeviceManager.getInstance().addDevice(selected);
			DeviceManager.getInstance().selectDevice(selected);
		}

		// deliver result
		deliverResult();
	}

	// Returns 2 without a listener, 1 when notified on the calling thread, 0 when posted to it.
	private int scheduleRetry(final long delay) {
		if (listener == null)
			return 2;

		// On the worker thread the call is reposted through mHandler, so onRetryDelay always runs
		// on the calling thread. The return value is not used by performSync.
		if (callingThread == Thread.currentThread()) {
			listener.onRetryDelay(this, delay);
			return 1;
		} else {
			mHandler.post(new Runnable(){
				@Override public void run() {
					scheduleRetry(delay);
				}});
			return 0;
		}
	}

	private void deliverResult() {
		try {
			// A ProtocolException from processResponse is stored and reported as event 3;
			// otherwise event 1 follows.
			processResponse(conMan, response);

			fireConnectionEvent(1, listener);
		} catch (ProtocolException ex) {
			currentException = ex;
			fireConnectionEvent(3, listener);
		}
	}

	@Override
	public boolean isAutoAuthenticationAvailable() { return false; }

	@Override public SyncDeviceTransaction getRequest() { return null; }

	@Override public void abort() {
		super.abort();	
		// The field is read into a local because the worker sets it to null when it finishes. The
		// interrupt wakes a pending 604 wait.
		Thread worker = this.worker;
		if (worker != null)
			worker.interrupt();
	}

	@Override
	public void start2() {
		// start2 always runs asynchronously.
		startConnection(true);
	}

	@Override
	public void startConnection(boolean async) {
		// A synchronous start runs both steps on the caller's thread and returns when done.
		if (!async)
			performSync();
		else {
			// Both values are recorded before the worker starts, because scheduleRetry uses them
			// from the worker. Creating a Handler this way needs a calling thread with a Looper.
			callingThread = Thread.currentThread();
			mHandler = new Handler(this);

			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					performSync();
					worker = null;
				}}
			);
			worker.start();
		}
	}
}
