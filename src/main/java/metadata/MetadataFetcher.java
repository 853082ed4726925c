package com.galravo.pelrano.Protocol.Media;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.AbstractJsonTransaction;
import com.galravo.Protocol.BaseResponseError;
import com.galravo.Protocol.IConnection;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.MediaData;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads a JSON array of app items from a URL chosen in onPrepareConnection instead of from an app
 * service path.
 */
public class GetMediaDataTransaction extends AbstractJsonTransaction<BaseResponseError, IRequestContainer, MediaData>{

	private MediaData mediaData = null;
	private URL metaDataUrl = null;

	public GetMediaDataTransaction(IConnection connection){
		// This service name is not what the request goes to, because onPrepareConnection sets the
		// URL itself.
		super("some/thing/not/crash", connection, new TypeToken<MediaData>(){});
	}

	public GetMediaDataTransaction(URL metaDataUrl, IConnection connection){
		this(connection);
		this.metaDataUrl = metaDataUrl;
	}

	@Override
	public void onPrepareHeaders(HttpUrlConnectionWrapper connection) {}

	@Override
	public void onPrepareConnection(HttpUrlConnectionWrapper connection){
		try {
			// Without a metadata URL, the post-paid media portal setting is used. If that setting
			// is malformed, only the stack trace is printed and setURL is not called.
			connection.setURL(metaDataUrl == null ? new URL(PelraNoApp.getInstance().getSettings().getMediaPortalURLPostPaid()) : metaDataUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isToProcessRawInputStream() {
		return true;
	}

	@Override
	public void processRawInputStream(HttpUrlConnectionWrapper response, InputStream inputStream) throws Exception {
		// Only fields marked @Expose are read, so AppItem fields without it stay at their
		// defaults.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		ArrayList<MediaData.AppItem> listdata= gson.fromJson(new InputStreamReader(inputStream),
				new TypeToken<ArrayList<MediaData.AppItem>>() {}.getType());
		mediaData = new MediaData(listdata);
	}

	@Override
	public BaseResponseError composeLocalError(int errCode, String msg) {
		return new BaseResponseError(errCode);
	}

	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper response, MediaData o) throws ProtocolException {
		this.mediaData = o;
		return true;
	}

	@Override
	public IRequestContainer composeRequest() {
		return null;
	}

	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper response) throws ProtocolException {
		boolean data_processed = false;
		try {
			data_processed = onProcessResponse(response, mediaData);
			if (data_processed) {
				// 4 = idle, 1 = data received
				if (abortConnection) {
					this.fireConnectionStateChanged(4, iConnection);
				} else {
					this.fireConnectionStateChanged(1, iConnection);
				}
			}
		} catch (Exception e) {
			// Any failure, including one from the two-argument onProcessResponse, surfaces as a
			// ProtocolException.
			throw new ProtocolException(
					"General error: failed to process response [See the exception stack]", e);
		}
		return data_processed;
	}

	public MediaData getMediaData() {
		return mediaData;
	}
}
