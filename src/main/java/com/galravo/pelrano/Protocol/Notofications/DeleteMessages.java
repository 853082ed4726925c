package com.galravo.pelrano.Protocol.Notofications;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

import java.util.ArrayList;

/**
 * POSTs a list of message ids to delete. A null list stands for all messages of the device.
 */
public class DeleteMessages extends AbstractAppTransaction<DeleteMessages.IdArrayWrapper, IRequestContainer> {

	private IdArrayWrapper mIDs;
	private final long deviceId;

	public DeleteMessages(long[] aIDs, IAppConnection<IdArrayWrapper, IRequestContainer>  ic) {
		// A null array passes null and clears everything. An empty array gives an empty, non-null
		// wrapper, so nothing is removed locally.
		this(aIDs == null ? null : new IdArrayWrapper(aIDs), ic);
	}

	public DeleteMessages(ArrayList<Long> aIDs, IAppConnection<IdArrayWrapper, IRequestContainer>  ic) {
		this(aIDs == null ? null : new IdArrayWrapper(aIDs), ic);
	}

	public DeleteMessages(long aID, IAppConnection<IdArrayWrapper, IRequestContainer>  ic) {
		this(new long[] {aID}, ic);
	}

	private DeleteMessages(IdArrayWrapper aIDs, IAppConnection<IdArrayWrapper, IRequestContainer>  ic) {
		super("mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/events/delete/", ic, new TypeToken<BaseObjectWrapperResponse>(){});
		mIDs = aIDs;
		// The device is captured at construction, so the local update below targets the device the
		// request was built for.
		deviceId = DeviceManager.getInstance().getSelectedDevice().getId();
	}

	@Override
	public IdArrayWrapper composeRequest() {
		return mIDs;
	}

	@Override
	public void prepareHeadersAndData(HttpUrlConnectionWrapper con) {
		super.prepareHeadersAndData(con);
		// Set after super so this method is the one left in place.
		con.mRequestMethod = HttpUrlConnectionWrapper.RequestMethod.POST;
	}

	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper response, BaseObjectWrapperResponse<IRequestContainer> resp)
			throws ProtocolException {
		if (super.onProcessResponse(response, resp)) {
			if (resp.getStatus() == 1) {
				/** If list not specified clear all list.
				 * Otherwise remove specified messages only **/
				if(mIDs == null) {
					PelraNoApp.getInstance().setMessages(null, deviceId);
				} else {
					for (long id : mIDs) {
						// getMessages takes no device id, so removal acts on whatever list it
						// returns.
						PelraNoApp.getInstance().getMessages().removeMessageById(id);
					}
				}
			}
		}
		// Returns true even when super fails or the status is not 1. Local messages change only on
		// status 1.
		return true;
	}

	static public class IdArrayWrapper extends ArrayList<Long> implements IRequestContainer {
		IdArrayWrapper(long... id) {
			// A null varargs array yields an empty list.
			if(id != null) {
				for(long _id : id) {
					add(_id);
				}
			}
		}

		IdArrayWrapper(ArrayList<Long> id) {
			if(id != null) {
				addAll(id);
			}
		}
	}
}
