/*
 * Downloads a list of help images one at a time and collects them as bitmaps in URL order.
 * startLoading fires a BitmapRequest for the URL at the current index. The inner chain listener
 * stores each decoded bitmap, advances the shared index and starts the next request until all are
 * loaded. The outer listener sees only the first start, the final end, and any abort or error,
 * after which the aborted flag stops further requests. The URL list must not be empty, since the
 * first request reads index 0.
 */
package com.galravo.pelrano.Protocol.Help;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.Transaction;
import com.galravo.Protocol.TransactionError;
import com.galravo.pelrano.PelraNoApp;

import logging.LogWriter;

import net.jalvovia.HttpWrapper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;

public class HelpImageDownloader {
	ArrayList<String> urls = new ArrayList();
	Bitmap[] bitmaps = null;
	ConnectionListener<TransactionError, HelpImageDownloader.BitmapRequest> callback = null;
	// Loads the images one after another and reports to the outer callback only at start, end or failure
	ConnectionListener<TransactionError, HelpImageDownloader.BitmapRequest> chainCallback = new ConnectionListener<TransactionError, HelpImageDownloader.BitmapRequest>() {
		@Override
		public void onConnectionStart(HelpImageDownloader.BitmapRequest aSender) {
			if (HelpImageDownloader.this.index == 0) {
				HelpImageDownloader.this.callback.onConnectionStart(aSender);
			}

		}

		@Override
		public void onConnectionEnd(HelpImageDownloader.BitmapRequest aSender) {
			// Stores into the slot of the request that just finished. For three URLs the bitmaps
			// land in slots 0, 1 and 2, and the third end raises index to 3, which equals total
			// and ends the chain.
			HelpImageDownloader.this.bitmaps[HelpImageDownloader.this.index] = ((HelpImageDownloader.BitmapRequest) aSender).bitmap;
			++HelpImageDownloader.this.index;
			if (HelpImageDownloader.this.index >= HelpImageDownloader.this.total) {
				HelpImageDownloader.this.callback.onConnectionEnd(aSender);
			} else {
				// An abort or error seen earlier in the chain keeps the next request from
				// starting.
				if (!HelpImageDownloader.this.aborted) {
					HelpImageDownloader.this.startLoading(HelpImageDownloader.this.callback);
				}

			}
		}

		@Override
		public void onConnectionAborted(HelpImageDownloader.BitmapRequest aSender) {
			HelpImageDownloader.this.aborted = true;
			HelpImageDownloader.this.callback.onConnectionAborted(aSender);
		}

		@Override
		public void onConnectionError(HelpImageDownloader.BitmapRequest aSender, TransactionError anError, Exception anException) {
			HelpImageDownloader.this.aborted = true;
			HelpImageDownloader.this.callback.onConnectionError(aSender, anError, anException);
		}
	};
	HelpImageDownloader.BitmapRequest currentRequest = null;
	/**
	 * Position of the request in flight, shared by startLoading and the chain listener. Nothing in
	 * this class resets it, so one downloader serves a single pass.
	 */
	int index = 0;
	int total = 0;
	boolean aborted = false;
	private final boolean isAbsolute;

	public HelpImageDownloader(String[] anUrls) {
		this.isAbsolute = false;
		Collections.addAll(this.urls, anUrls);
		this.total = this.urls.size();
		this.bitmaps = new Bitmap[this.total];
	}

	public void startLoading(ConnectionListener<TransactionError, HelpImageDownloader.BitmapRequest> aCallback) {
		this.callback = aCallback;
		// Every request reports to the same chain listener, which forwards to whichever outer
		// listener was passed last.
		this.currentRequest = new HelpImageDownloader.BitmapRequest(this.chainCallback, (String) this.urls.get(this.index));
		this.currentRequest.start2();
	}

	public Bitmap[] getBitmaps() {
		return this.bitmaps;
	}

	public class BitmapRequest extends Transaction<TransactionError> {
		private String path;
		private Bitmap bitmap = null;

		protected BitmapRequest(ConnectionListener<TransactionError, HelpImageDownloader.BitmapRequest> aCallback,
								String aPath) {
			super(aPath, aCallback);
			this.path = aPath;
			// Backslashes become forward slashes so such paths work as URL paths.
			this.path = aPath.replace('\\', '/');
		}

		@Override
		public void onRequestPrepared(HttpWrapper aRequest) {
			super.onRequestPrepared(aRequest);
			aRequest.addHeader("ACCEPT", "*/*");
		}

		@Override
		public TransactionError buildError(int aCode, String anErrorDetails) {
			return new TransactionError(aCode);
		}

		@Override
		public void setupRequest(HttpWrapper aHttp) {
			try {
                aHttp.method = HttpWrapper.HttpMethod.GET;
                String qualifiedUrl;
                // A relative path is appended to the install help link after a slash; path
                // img/a.png gives the help link followed by /img/a.png.
                if (isAbsolute) {
                    qualifiedUrl = (this.path);
                } else {
                    qualifiedUrl = (
                            PelraNoApp.getInstance2().getSettings().getInstallHelpLink() + "/" + this.path);
                }
                mConnectionUrl = new URL(qualifiedUrl);
			} catch (MalformedURLException malformedURLException) {
				// On a malformed URL only the stack trace is printed, and this call leaves the
				// connection URL unset.
				malformedURLException.printStackTrace();
			}

		}

		@Override
		public void addHeaders(HttpWrapper request) {
		}

		@Override
		public boolean parseResponse(HttpWrapper aHttp) {
			try {
				// decodeByteArray returns null for data it cannot decode, so a stored bitmap may
				// be null. Thrown exceptions are logged with the path and rethrown.
				this.bitmap = BitmapFactory.decodeByteArray(aHttp.getResponse(), 0, aHttp.getResponse().length);
			} catch (Exception anException) {
				LogWriter.logDefault(Level.WARNING, "Unable to decode " + this.path + " stream");
				throw anException;
			}

			// After decoding, the listener is told the outcome, and which event is fired depends
			// on abortConnection.
			if (this.abortConnection) {
				this.fireConnectionEvent(4, this.iConnection);
			} else {
				this.fireConnectionEvent(1, this.iConnection);
			}
			return true;
		}
	}

}
