/*
 * Requests the selected device's data package, or its roaming package. The path prefix is chosen
 * from the provider setting. Every shorter constructor ends in the three-argument one, which
 * defaults fast response to off.
 */
package com.galravo.pelrano.Protocol.Measurements;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.CarODBSettings;
import com.galravo.pelrano.Model.DataPackage;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

public class GetDataPackage extends AbstractAppTransaction<IRequestContainer, DataPackage> {

    public GetDataPackage(IAppConnection<IRequestContainer, DataPackage> iConnection) {
        // Defaults to the non-roaming package.
        this(false, iConnection);
    }

    public GetDataPackage(boolean isRoaming, IAppConnection<IRequestContainer, DataPackage> iConnection) {
        // Only reorders the arguments; the boolean here means roaming, not fast response.
        this(iConnection, isRoaming);
    }

    public GetDataPackage(IAppConnection<IRequestContainer, DataPackage> iConnection, boolean isRoaming) {
        this(false, iConnection, isRoaming);
    }

    private final boolean useFastResponse;
    public GetDataPackage(boolean useFastResponse, IAppConnection<IRequestContainer, DataPackage> iConnection, boolean isRoaming) {
        // The path is built once at construction from the selected device. For device 5 with
        // roaming, the matching provider gets "pelephone/device/5/dataPackage/roaming" and any
        // other provider gets "mobile/device/5/dataPackage/roaming".
        super("" + (PelraNoApp.getInstance().getSettings().getProvider() == CarODBSettings.Provider.PELEPHONE ? "pelephone" : "mobile") + "/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/dataPackage" + (isRoaming?"/roaming":""),
                iConnection,
                new TypeToken<BaseObjectWrapperResponse<DataPackage>>(){}
        );
        this.useFastResponse = useFastResponse;
    }

    @Override
    protected boolean isToUseFastResponseConfiguration() {
        return useFastResponse;
    }

    @Override
    public IRequestContainer composeRequest() {
        return null;
    }
}
