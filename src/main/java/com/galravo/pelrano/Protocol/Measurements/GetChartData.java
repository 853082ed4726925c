/*
 * Requests chart history for one measurement type of the currently selected device. All parameters
 * travel in the URL, no request body is sent, and response handling is left to the base class.
 */
package com.galravo.pelrano.Protocol.Measurements;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.pelrano.Model.ChartData;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.GlobalDefs;
import com.galravo.pelrano.Protocol.IAppConnection;

public class GetChartData extends AbstractAppTransaction<IRequestContainer, ChartData> {
    public GetChartData(MeasurementType measurementType, long from, long timeSpan, IAppConnection<IRequestContainer, ChartData> iConnection) {
        // An end time of -1 is never greater than a from of zero or more, so the "&to" parameter
        // is left out.
        this(measurementType, from,-1, timeSpan, iConnection);
    }

    public GetChartData(MeasurementType measurementType,  long from, long to, long timeSpan, IAppConnection<IRequestContainer, ChartData> iConnection) {

        // A selected device must exist at construction. For device 7 and type id 3 the path begins
        // "mobile/device/7/history/3?from=", and "&to" is added only when to is greater than from.
        super("mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/history/" + measurementType.id + "?from=" + GlobalDefs.toLocalMillis(from) + "&timeSpan=" + timeSpan + (to > from ? "&to=" + GlobalDefs.toLocalMillis(to) : ""),
                iConnection,
                new TypeToken<BaseObjectWrapperResponse<ChartData>>(){}
        );
    }


    @Override
    public IRequestContainer composeRequest() {

        return null;
    }
}
