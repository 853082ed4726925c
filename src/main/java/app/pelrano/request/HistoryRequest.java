/*
 * Requests history data for one measurement type of the selected device over a time range, with no
 * body, parsed into ChartData.
 */
package app.pelrano.request;

import com.google.gson.reflect.TypeToken;
import com.galravo.pelrano.Model.ChartData;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TimeUtils;
import com.galravo.pelrano.Protocol.TransactionCallback;
import com.galravo.Protocol.RequestBody;

public class HistoryRequest extends AbstractAppTransaction<RequestBody, ChartData> {
	
	public HistoryRequest(final MeasurementType type, long from, long timeSpan, TransactionCallback<RequestBody, ChartData> callback) {
		// Passing -1 as the end omits "&to" for any from of -1 or more, because the end is
		// appended only when it is after from.
		this(type, from, -1, timeSpan, callback);
	}
	
	public HistoryRequest(MeasurementType type, long from, long to, long timeSpan, TransactionCallback<RequestBody, ChartData> callback) {
		// Example: type id 3 and timeSpan 60 with to not after from give
		// "mobile/device/<id>/history/3?from=<local from>&timeSpan=60"; a later to adds
		// "&to=<local to>".
		super("mobile/device/" +
                DeviceManager.getInstance().getSelectedDevice().getId() + "/history/" + type.id + "?from=" + TimeUtils.toLocalTime(from) +
				"&timeSpan=" + timeSpan + (to > from ? "&to=" + TimeUtils.toLocalTime(to) : ""), callback,
                new TypeToken<ResponseWrapper<ChartData>>(){});
	}

	@Override
	public RequestBody getRequest() {
		return null;
	}
}
