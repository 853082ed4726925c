/*
 * Downloads a list of image paths one at a time and decodes each HTTP response into the Bitmap
 * slot with the same index. downloadImages starts the request for the current index. The inner
 * listener stores the result, advances the index and calls downloadImages again until every link
 * is fetched, so no two requests are in flight at once. The outer listener gets a start callback
 * only for the first image and an end callback only after the last. It also receives the error or
 * abort of whichever image stopped the chain. Slots that were never reached stay null in the array
 * returned by getBitmaps.
 */
package com.galravo.pelrano.Protocol.Help;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.AbstractTransaction;
import com.galravo.Protocol.BaseResponseError;
import com.galravo.Protocol.IConnection;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.utils.VayoLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;

public class DownloadOBDPortImagesTransaction {

    /**
     * Holds the links in constructor order, and index points into this list and into bitmaps
     * together.
     */
    ArrayList<String> images = new ArrayList<String>();
    Bitmap[] bitmaps = null;

    boolean isAborted = false;

    /**
     * Set by each downloadImages call and used by the inner listener to report batch-level events.
     */
    IConnection<BaseResponseError, DownloadOBDPortImageTransaction> iOuterConnection = null;

    IConnection<BaseResponseError, DownloadOBDPortImageTransaction> iInnerConnetion = new IConnection<BaseResponseError, DownloadOBDPortImageTransaction>() {
        @Override
        public void onConnectionStart(DownloadOBDPortImageTransaction transaction) {
            // Only the first image's start is forwarded, so the caller sees one start for the
            // whole batch.
            if (index == 0) {
                iOuterConnection.onConnectionStart(transaction);
            }
        }

        @Override
        public void onConnectionEnd(DownloadOBDPortImageTransaction transaction) {

            // BitmapFactory returns null for bytes it cannot decode, so a slot can be null even
            // after a successful download.
            bitmaps[index] = transaction.imageBitmap;

            index++;
            // With three links, the third end callback raises index to 3, which equals total, so
            // the outer end fires with the last image's transaction.
            if (index >= total) {
                iOuterConnection.onConnectionEnd(transaction);

            } else if (!isAborted) {
                downloadImages(iOuterConnection);
            }
        }

        @Override
        public void onConnectionError(DownloadOBDPortImageTransaction transaction, BaseResponseError error, Exception e) {
            // The flag stops the chain, and the failing image's slot and every later slot stay
            // null.
            isAborted = true;
            iOuterConnection.onConnectionError(transaction, error, e);
        }

        @Override
        public void onConnectionAborted(DownloadOBDPortImageTransaction transaction) {
            isAborted = true;
            iOuterConnection.onConnectionAborted(transaction);
        }
    };

    DownloadOBDPortImageTransaction downloadOBDPortImageTransaction = null;
    int index = 0;
    int total = 0;
    private final boolean mHaveCompleteLink;

    public DownloadOBDPortImagesTransaction(String[] imageLinks) {
        this(false, imageLinks);
    }

    public DownloadOBDPortImagesTransaction(boolean mHaveCompleteLink, String[] imageLinks) {
        this.mHaveCompleteLink = mHaveCompleteLink;
        // total is fixed here from the link count, so links added to images later are not
        // downloaded.
        Collections.addAll(images, imageLinks);

        total = images.size();

        // One slot per link; an empty link array gives total 0, and downloadImages then throws
        // IndexOutOfBoundsException on images.get(0).
        bitmaps = new Bitmap[total];
    }

    public void abort() {
        isAborted = true;
    }

    public void downloadImages(IConnection<BaseResponseError, DownloadOBDPortImageTransaction> iConnection) {
        iOuterConnection = iConnection;
        // Requests the link at the current index rather than the first, which is how the inner
        // listener continues the chain.
        downloadOBDPortImageTransaction = new DownloadOBDPortImageTransaction(iInnerConnetion, images.get(index));
        downloadOBDPortImageTransaction.connect();
    }

    public Bitmap[] getBitmaps() {
        return bitmaps;
    }

    /**
     * An inner class so each request can read the outer mHaveCompleteLink flag.
     */
    public class DownloadOBDPortImageTransaction extends AbstractTransaction<BaseResponseError> {

        private Bitmap imageBitmap = null;
        private String imagePath;

        protected DownloadOBDPortImageTransaction(IConnection<BaseResponseError, DownloadOBDPortImageTransaction> iConnection, String path) {
            super(path, iConnection);
            imagePath = path;
            // Backslashes become forward slashes, so "ports\a.png" is requested as "ports/a.png".
            imagePath = imagePath.replace('\\', '/');
        }

        @Override
        public void onPrepareConnection(HttpUrlConnectionWrapper connection) {
            try {
                connection.mRequestMethod = HttpUrlConnectionWrapper.RequestMethod.GET;

                // Without a complete link, "ports/a.png" is appended to the settings' help base
                // link with a separating slash.
                String url = mHaveCompleteLink ? imagePath : PelraNoApp.getInstance().getSettings().getDeviceInstallationHelpLink() + "/" + imagePath;
                mConnectionUrl = new URL(url);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPrepareHeaders(HttpUrlConnectionWrapper connection) {

        }

        @Override
        public void prepareHeadersAndData(HttpUrlConnectionWrapper connection) {
            super.prepareHeadersAndData(connection);
            connection.setRequestProperty("ACCEPT", "*/*");
        }

        @Override
        public boolean onProcessResponse(HttpUrlConnectionWrapper connection) throws ProtocolException {
            try {
                byte[] responseData = connection.getInputBuffer();
                imageBitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length);
            } catch (Exception e) {
                VayoLog.log(Level.WARNING,"Unable to decode " + imagePath + " stream");
                // Rethrown after logging so the base transaction sees the decode failure instead
                // of reporting success.
                throw e;
            }

            // 4 = aborted, 1 = ended
            if (abortConnection) {
                fireConnectionStateChanged(4, iConnection);
            } else {
                fireConnectionStateChanged(1, iConnection);
            }

            // Returned after the state change has already been fired, so the listener is notified
            // before this method returns.
            return true;
        }

        @Override
        public BaseResponseError composeLocalError(int status, String errorMessage) {
            return new BaseResponseError(status);
        }
    }
}
