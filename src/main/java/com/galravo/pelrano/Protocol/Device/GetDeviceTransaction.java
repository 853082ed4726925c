/*
 * Fetches one device by id and handles the server's request delay error (604) itself: it sleeps
 * for the time the error carries, then retransmits. Events for an optional IGetDeviceConnection
 * listener pass through an adapter built in the constructor, which turns a 604 error into
 * onRequestDelay. abortConnection and onProcessResponse share the waitingThread field under this
 * object's lock, so an abort can cut a delay short.
 */
package com.galravo.pelrano.Protocol.Device;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class GetDeviceTransaction extends AbstractAppTransaction<IRequestContainer, Device> {
	
	public interface IGetDeviceConnection extends IAppConnection<IRequestContainer, Device>{
		/**
		 * 
		 * @param iTransaction - the current paused transaction
		 * @param timeout - time in milliseconds 
		 */
		void onRequestDelay(AbstractAppTransaction<IRequestContainer, Device>  iTransaction, long timeout);
	}
	private IGetDeviceConnection mConnection;
	/** The thread waiting out a 604 delay, which abortConnection interrupts. */
	private Thread waitingThread;
			
	public GetDeviceTransaction(long id) {
		this(id, null);
	}
	
	public GetDeviceTransaction(long id, IGetDeviceConnection mConnection) {
		super("mobile/device/"+Long.toString(id), null, new TypeToken<BaseObjectWrapperResponse<Device>>(){});
		this.mConnection = mConnection;
		// forwards events to the listener, reporting error 604 as a request delay
		iConnection = new IAppConnection<IRequestContainer, Device>() {
			@Override
			public void onConnectionStart(AbstractAppTransaction<IRequestContainer, Device> iTransaction) {
				// Each forwarding method does nothing when no listener was given, as with the
				// one-argument constructor.
				if(GetDeviceTransaction.this.mConnection != null){
					GetDeviceTransaction.this.mConnection.onConnectionStart(iTransaction);
				}
			}
			
			@Override
			public void onConnectionEnd(AbstractAppTransaction<IRequestContainer, Device> iTransaction) {
				if(GetDeviceTransaction.this.mConnection != null){
					GetDeviceTransaction.this.mConnection.onConnectionEnd(iTransaction);
				}
			}
			
			@Override
			public void onConnectionError(AbstractAppTransaction<IRequestContainer, Device> iTransaction,
										  ResponseError error, Exception e) {
				if(GetDeviceTransaction.this.mConnection != null){
					if( error.getErrorCode() == 604){
						// The error value is parsed as milliseconds; for example, "3000" reports a
						// delay of 3000.
						GetDeviceTransaction.this.mConnection.onRequestDelay(iTransaction, Long.parseLong(error.getValue()));
					}else{
						GetDeviceTransaction.this.mConnection.onConnectionError(iTransaction, error, e);
					}
				}
			}
			
			@Override
			public void onConnectionAborted(
					AbstractAppTransaction<IRequestContainer, Device> iTransaction) {
				if(GetDeviceTransaction.this.mConnection != null){
					GetDeviceTransaction.this.mConnection.onConnectionAborted(iTransaction);
				}
			}
		};
	}

	/**
	 * Handles the request delay response error (604): waits for the given time and then
	 * performs a full retransmit, unless the wait is interrupted.
	 */
	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper con, BaseObjectWrapperResponse<Device> response) throws ProtocolException {
		super.onProcessResponse(con, response);
		if(response.getError() != null){
			final ResponseError error = response.getError();
			
			// For example, a value of "2000" waits two seconds and then retransmits. A value that
			// is not a number makes parseLong throw NumberFormatException out of this method.
			if(error.getErrorCode() == 604 ){
				long timeMS = Long.parseLong(error.getValue());
				try{
					// wait releases the monitor, so abortConnection can enter its synchronized
					// block and interrupt this thread while it waits.
					synchronized(this){
						waitingThread = Thread.currentThread();
						// wait(0) would wait until notified, which nothing does.
						if (timeMS > 0) wait(timeMS);
						waitingThread = null;
					}
					try {
						// The retransmit count is cleared so that the delayed retransmit starts
						// from zero.
						clearRetransmitCount();
						_retransmit();
					} catch (Exception e) {
						throw new ProtocolException("Retransmit on waiting for device had failed", e);
					}
					// After a retransmit this returns false, and the final super call is skipped.
					return false;
				}catch(InterruptedException e){
					VayoLog.log(Level.INFO, "Waiting for device had been interrupted");
					waitingThread = null;
					// The interrupt flag is set again so callers can still see it; control then
					// falls through to the final super call.
					Thread.currentThread().interrupt();
				}
			}
		}
		return super.onProcessResponse(con, response);
	}
	
	@Override
	public void abortConnection() {
		super.abortConnection();
		synchronized(this){
			// Interrupts the thread waiting in onProcessResponse, if one is.
			if (waitingThread != null) waitingThread.interrupt();
		}
	}

	@Override
	public IRequestContainer composeRequest() {
		return null;
	}
}
