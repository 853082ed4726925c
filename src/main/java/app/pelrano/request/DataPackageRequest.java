/*
 * Transaction that fetches the selected device's data package, or its roaming variant, and sends
 * no request body. The path is fixed at construction: a prefix chosen by the provider setting, the
 * device id, "/dataPackage", and "/roaming" when requested.
 */
package app.pelrano.request;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DataPackage;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

public class DataPackageRequest extends AbstractAppTransaction<RequestBody, DataPackage> {

	/**
	 * Returned by usesCustomConnectionSettings. Only the four-argument constructor takes it from
	 * the caller; all the other constructors pass false.
	 */
	private final boolean enabled;

	/**
	 * Chains through the constructors with roaming false and enabled false.
	 */
	public DataPackageRequest(final TransactionCallback<RequestBody, DataPackage> callback) {
		this(false, callback);
	}

    @Override
	public RequestBody getRequest() {
		return null;
	}

    @Override
    protected boolean usesCustomConnectionSettings() {
        return this.enabled;
    }

    public DataPackageRequest(boolean roaming, final TransactionCallback<RequestBody, DataPackage> callback) {
        this(callback, roaming);
    }

    public DataPackageRequest(final TransactionCallback<RequestBody, DataPackage> callback, boolean roaming) {
        this(false, callback, roaming);
    }

	public DataPackageRequest(final boolean enabled, final TransactionCallback<RequestBody, DataPackage> callback, boolean roaming) {
		// The selected device is read once, here, so a later change of selection does not change
		// the path. Example: device id 7, roaming true, and a provider other than the matched one
		// give "mobile/device/7/dataPackage/roaming".
		super((PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE ?
                        "pelephone" : "mobile") +
				"/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/dataPackage" + (roaming ? "/roaming" : ""),
						callback, new TypeToken<ResponseWrapper<DataPackage>>(){});
		this.enabled = enabled;
	}
}
