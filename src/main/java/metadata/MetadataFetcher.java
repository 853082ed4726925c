package metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.JsonTransaction;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.Protocol.TransactionError;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.MediaData;

import net.jalvovia.HttpWrapper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads a JSON array of app items from a URL chosen in setupRequest instead of from an app
 * service path.
 */
public class MetadataFetcher extends JsonTransaction<TransactionError, RequestBody, MediaData>{

	private MediaData mediaData = null;
	private URL metaDataUrl = null;

	public MetadataFetcher(ConnectionListener connection){
		// This service name is not what the request goes to, because setupRequest sets the
		// URL itself.
		super("some/thing/not/crash", connection, new TypeToken<MediaData>(){});
	}

	public MetadataFetcher(URL metaDataUrl, ConnectionListener connection){
		this(connection);
		this.metaDataUrl = metaDataUrl;
	}

	@Override
	public void addHeaders(HttpWrapper connection) {}

	@Override
	public void setupRequest(HttpWrapper connection){
		try {
			// Without a metadata URL, the post-paid media portal setting is used. If that setting
			// is malformed, an IllegalStateException is thrown.
			mConnectionUrl = metaDataUrl == null ? new URL(PelraNoApp.getInstance2().getSettings().getPostPaidMediaUrl()) : metaDataUrl;
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Invalid post-paid media URL setting", e);
		}
	}

	@Override
	public boolean isBuffered() {
		return true;
	}

	@Override
	public void onResponseRead(HttpWrapper response, InputStream inputStream) {
		// Only fields marked @Expose are read, so AppItem fields without it stay at their
		// defaults.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		ArrayList<MediaData.AppItem> listdata= gson.fromJson(new InputStreamReader(inputStream),
				new TypeToken<ArrayList<MediaData.AppItem>>() {}.getType());
		mediaData = new MediaData(listdata);
	}

	@Override
	public TransactionError buildError(int errCode, String msg) {
		return new TransactionError(errCode);
	}

	@Override
	public boolean processResponse(HttpWrapper response, MediaData o) throws ProtocolException {
		this.mediaData = o;
		return true;
	}

	@Override
	public RequestBody getRequest() {
		return null;
	}

	@Override
	public boolean parseResponse(HttpWrapper response) throws ProtocolException {
		boolean data_processed = false;
		try {
			data_processed = processResponse(response, mediaData);
			if (data_processed) {
				if (abortConnection) {
					fireConnectionEvent(CONNECTION_ABORTED, iConnection);
				} else {
					fireConnectionEvent(CONNECTION_END, iConnection);
				}
			}
		} catch (Exception e) {
			// Any failure, including one from processResponse, surfaces as a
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
