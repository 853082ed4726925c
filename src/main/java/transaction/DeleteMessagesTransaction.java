package transaction;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

import net.jalvovia.HttpWrapper;

import java.util.ArrayList;

/**
 * POSTs a list of message ids to delete. A null list stands for all messages of the device.
 */
public class DeleteMessagesTransaction extends AbstractAppTransaction<DeleteMessagesTransaction.DeleteMessagesRequest, RequestBody> {

	private DeleteMessagesRequest mIDs;
	private final long deviceId;

	public DeleteMessagesTransaction(long[] aIDs, TransactionCallback<DeleteMessagesRequest, RequestBody>  ic) {
		// A null array passes null and clears everything. An empty array gives an empty, non-null
		// wrapper, so nothing is removed locally.
		this(aIDs == null ? null : new DeleteMessagesRequest(aIDs), ic);
	}

	public DeleteMessagesTransaction(ArrayList<Long> aIDs, TransactionCallback<DeleteMessagesRequest, RequestBody>  ic) {
		this(aIDs == null ? null : new DeleteMessagesRequest(aIDs), ic);
	}

	public DeleteMessagesTransaction(long aID, TransactionCallback<DeleteMessagesRequest, RequestBody>  ic) {
		this(new long[] {aID}, ic);
	}

	private DeleteMessagesTransaction(DeleteMessagesRequest aIDs, TransactionCallback<DeleteMessagesRequest, RequestBody>  ic) {
		super("mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/events/delete/", ic, new TypeToken<ResponseWrapper>(){});
		mIDs = aIDs;
		// The device is captured at construction, so the local update below targets the device the
		// request was built for.
		deviceId = DeviceManager.getInstance().getSelectedDevice().getId();
	}

	@Override
	public DeleteMessagesRequest getRequest() {
		return mIDs;
	}

	@Override
	public void onRequestPrepared(HttpWrapper con) {
		super.onRequestPrepared(con);
		// Set after super so this method is the one left in place.
		con.method = HttpWrapper.HttpMethod.POST;
	}

	@Override
	public boolean processResponse(HttpWrapper response, ResponseWrapper<RequestBody> resp)
			throws ProtocolException {
		if (super.processResponse(response, resp)) {
			if (resp.getStatus() == 1) {
				/** If list not specified clear all list.
				 * Otherwise remove specified messages only **/
				if(mIDs == null) {
					PelraNoApp.getInstance2().setMessages(null, deviceId);
				} else {
					for (long id : mIDs) {
						// getMessages takes no device id, so removal acts on whatever list it
						// returns.
						PelraNoApp.getInstance2().getMessages().removeMessage(id);
					}
				}
			}
		}
		// Returns true even when super fails or the status is not 1. Local messages change only on
		// status 1.
		return true;
	}

	static public class DeleteMessagesRequest extends ArrayList<Long> implements RequestBody {
		DeleteMessagesRequest(long... id) {
			// A null varargs array yields an empty list.
			if(id != null) {
				for(long _id : id) {
					add(_id);
				}
			}
		}

		DeleteMessagesRequest(ArrayList<Long> id) {
			if(id != null) {
				addAll(id);
			}
		}
	}
}
