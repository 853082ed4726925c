/*
 * Sets up a media check for one device and app. Its only input is the service path, it returns no
 * request container, and its response is read with a raw BaseObjectWrapperResponse token. For
 * device 5 and app abc the path is pelephone/device/5/media/abc.
 */
package com.galravo.pelrano.Protocol.Media;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.IResponseContainer;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

public class VerifySoc extends AbstractAppTransaction<IRequestContainer, IResponseContainer> {

	private final long mDeviceId;
	private final String mAppId;
	
	public VerifySoc(long aDeviceId, String aAppId, IAppConnection<IRequestContainer, IResponseContainer> ic) {
		super("pelephone/device/" + aDeviceId + "/media/" + aAppId, ic, new TypeToken<BaseObjectWrapperResponse>(){});
		mAppId = aAppId;
		mDeviceId = aDeviceId;
	}

	@Override
	public IRequestContainer composeRequest() {
		return null;
	}
}
