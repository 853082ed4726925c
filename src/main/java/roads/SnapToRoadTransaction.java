package roads;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.JsonTransaction;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.Protocol.ResponseBody;
import com.galravo.Protocol.TransactionError;

import geo.Coordinates;
import logging.LogWriter;
import net.jalvovia.HttpWrapper;

import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Asks the Roads snapToRoads endpoint for snapped points in groups of at most 99 positions, one
 * request per group, and gathers every group's points and warnings into one list and one log.
 */
public class SnapToRoadTransaction extends JsonTransaction<TransactionError, RequestBody, SnapToRoadTransaction> implements ResponseBody {

    public static final int LOCAL_ERROR_CODE_INVALID_POSITION_SIZE = -100;
    /**
     * Kept below 100 so that every group built by splitToGroups passes the size check in
     * setupRequest.
     */
    private static final int MAX_ITEMS_IN_GROUP = 99;

    private static final String LOG_TAG = SnapToRoadTransaction.class.getSimpleName();
    private static final String CON_URL = "https://roads.googleapis.com/v1/snapToRoads";

    private ConnectionListener<TransactionError, SnapToRoadTransaction> iConnection = null;
    private int mCurranGroupIndex = 0;

    @Expose
    @SerializedName("snappedPoints")
    private ArrayList<RoadPoint> mSnappedPoints = new ArrayList<>();

    @Expose
    @SerializedName("warningMessage")
    private String mWarningMessage = "";

    private String mGoogleApiId = null;

    private boolean mIsInterpolated = false;
    private boolean mIsHasAnyNoneSnapToRoadPoints = false;

    private Coordinates[] mCurrentPositionsList = null;
    private Coordinates[][] mGlobalPositionList = null;
    private ArrayList<RoadPoint> mSnappedPointList = new ArrayList<>();
    private StringBuilder mStringBuilderWarnings = new StringBuilder();

    public SnapToRoadTransaction(String aGoogleApiId, ConnectionListener<TransactionError, SnapToRoadTransaction> iConnection) {
        // The URL is left empty here because setupRequest sets a fresh one for each group.
        super("",null, new TypeToken<SnapToRoadTransaction>(){});
        this.iConnection = iConnection;
        mGoogleApiId = aGoogleApiId;
    }

    @Override
    public void addHeaders(HttpWrapper urlConnection) {

    }

    @Override
    public void setupRequest(HttpWrapper urlConnection) {

        // Reads the group that getSnappedLocations assigned just before super.startConnection, so it must
        // run after that assignment.
        if (mCurrentPositionsList == null || mCurrentPositionsList.length < 1 || mCurrentPositionsList.length >= 100) {
            mResponseError = createError(-2);
            throw new RuntimeException("The position list must be between 0 and  100 items");
        }

        try {
            mConnectionUrl = new URL(composeURLString());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public RequestBody getRequest() {
        // No request body is built, since the path, the interpolate flag and the key all travel in
        // the query string.
        return null;
    }

    private String composeURLString() {

        // Example for two points with interpolation off:
        // path=1.5,2.5|3.0,4.0&interpolate=false&key=... with the key added last.
        StringBuilder url = new StringBuilder(CON_URL);
        url.append("?");
        url.append("path=");

        positionsToString(url, mCurrentPositionsList);

        url.append("&");
        url.append("interpolate=");
        url.append(mIsInterpolated);

        url.append("&");
        url.append("key=");
        url.append("" + mGoogleApiId);

        return url.toString();
    }

    /**
     * Writes the points as "lat,lng" pairs joined by "|" with no separator at either end; a null
     * builder gets a new one, so use the returned value.
     */
    private StringBuilder positionsToString(StringBuilder builder, Coordinates... aPathPositionList) {

        if (builder == null) {
            builder = new StringBuilder();
        }

        boolean isFirst = true;

        for (Coordinates position : aPathPositionList) {
            if (!isFirst) {
                builder.append("|");
            }

            builder.append(position.getLatitude());
            builder.append(",");
            builder.append(position.getLongitude());

            isFirst = false;
        }

        return builder;

    }

    public boolean hasErrors(){
        return mIsHasAnyNoneSnapToRoadPoints;
    }

    @Override
    public boolean processResponse(HttpWrapper connection, SnapToRoadTransaction transaction) throws ProtocolException {

        if (transaction.mSnappedPoints == null) {
            transaction.mSnappedPoints = new ArrayList<>();
        }

        // An empty answer falls back to the sent positions so the result list keeps one entry per
        // input point, and the flag records that this happened; these fallback points have
        // originalIndex 0 and no placeId.
        if (transaction.mSnappedPoints.size() == 0) {

            mIsHasAnyNoneSnapToRoadPoints = true;

            for (Coordinates location : mCurrentPositionsList) {
                transaction.mSnappedPoints.add(RoadPoint.fromLocation(location.getLongitude(), location.getLatitude()));
            }
        }

        this.mSnappedPointList.addAll(transaction.mSnappedPoints);

        if (!TextUtils.isEmpty(transaction.mWarningMessage)) {

            String theMessage = "[" + mCurranGroupIndex + "]: " + transaction.mWarningMessage;

            mStringBuilderWarnings.append(theMessage).append("\n");

            LogWriter.logCaller(Level.WARNING, "Snapped to road result with warning: " + theMessage, LOG_TAG);
        }

        // The return value is true only when the group index points at the last group.
        return mCurranGroupIndex == mGlobalPositionList.length - 1;
    }

    @Override
    public TransactionError buildError(int errorCode, String reason) {
        return new TransactionError(errorCode);
    }

    @Override
    public void startConnection(boolean aAsync) {
        // Only the overload that takes positions can start this transaction.
        throw new RuntimeException("connect without arguments is not supported for this connection");
    }

    public void snap(boolean aAsync, boolean isInterpolated, Coordinates... apPhatPositions) {

        mIsHasAnyNoneSnapToRoadPoints = false;

        mIsInterpolated = isInterpolated;

        // The flag is reset and the groups are rebuilt on every call, so the previous call's
        // positions are never reused.
        mGlobalPositionList = splitToGroups(apPhatPositions);

        if (!aAsync) {
            mSnappedPointList = new ArrayList<>();
            mStringBuilderWarnings = new StringBuilder();
            getSnappedLocations(mGlobalPositionList);
        } else {
            new AsyncTask<Coordinates[][], Void, TransactionError>() {

                @Override
                protected void onPreExecute() {
                    // Runs on the calling thread before the background work, so results and
                    // warnings start empty for each asynchronous run.
                    mSnappedPointList = new ArrayList<>();
                    mStringBuilderWarnings = new StringBuilder();

                    if (iConnection != null) {
                        iConnection.onConnectionStart(SnapToRoadTransaction.this);
                    }
                }

                @Override
                protected TransactionError doInBackground(Coordinates[][]... params) {

                    // Uses the field rather than params, and both refer to the same groups.
                    TransactionError baseError = getSnappedLocations(mGlobalPositionList);

                    if (isAborted()) {
                        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so
                        // an abort is reported once through onConnectionAborted.
                        cancel(true);
                    }

                    return baseError;

                }

                @Override
                protected void onCancelled() {
                    if (iConnection != null) {
                        iConnection.onConnectionAborted(SnapToRoadTransaction.this);
                    }
                }

                @Override
                protected void onCancelled(TransactionError baseResponseError) {
                    // Sends the overload that receives a result to the same abort callback.
                    onCancelled();
                }

                @Override
                protected void onPostExecute(TransactionError baseError) {

                    if (iConnection != null) {

                        if (isAborted()) {
                            iConnection.onConnectionAborted(SnapToRoadTransaction.this);
                        } else if (baseError == null) {
                            iConnection.onConnectionEnd(SnapToRoadTransaction.this);
                        } else {
                            iConnection.onConnectionError(SnapToRoadTransaction.this, baseError, new Exception("Snap to road returned error"));
                        }
                    }
                }

            }.execute(mGlobalPositionList);
        }
    }

    /**
     * Runs the groups in order and stops at the first error, which it returns; an abort returns
     * null, and so does an empty group array.
     */
    private TransactionError getSnappedLocations(Coordinates[][] aCurrentPositionsList) {

        for (int i = 0; i < aCurrentPositionsList.length; i++) {

            // This must be set before super.startConnection, because setupRequest and
            // processResponse both read it.
            mCurrentPositionsList = aCurrentPositionsList[i];
            mCurranGroupIndex = i;
            super.startConnection(false);

            if (getResponseError() != null) {
                return getResponseError();
            }

            if (isAborted()) {
                return null;
            }
        }

        return null;
    }

    private Coordinates[][] splitToGroups(Coordinates[] apPhatPositions) {

        if (apPhatPositions == null) {
            return ((Coordinates[][]) Array.newInstance(Coordinates.class, 0, 0));
        }

        // Rounds up the group count. For example, 250 positions give 250/99 = 2 plus 1 for the
        // remainder 52, which makes 3 groups: [0,99), [99,198) and [198,250).
        Coordinates[][] thePositionsGroups = new Coordinates[apPhatPositions.length / MAX_ITEMS_IN_GROUP + (apPhatPositions.length % MAX_ITEMS_IN_GROUP > 0 ? 1 : 0)][];

        for (int i = 0; i < thePositionsGroups.length; i++) {

            int theGroupStartIndex = i * MAX_ITEMS_IN_GROUP;

            int theGroupEndIndex = theGroupStartIndex + MAX_ITEMS_IN_GROUP;

            // Only the last group is cut short, and only when the length is not a multiple of 99;
            // 198 positions give two full groups.
            if (i == (thePositionsGroups.length - 1) && ((apPhatPositions.length % MAX_ITEMS_IN_GROUP) != 0)) {
                theGroupEndIndex = theGroupStartIndex + (apPhatPositions.length % MAX_ITEMS_IN_GROUP);
            }

            thePositionsGroups[i] = Arrays.copyOfRange(apPhatPositions, theGroupStartIndex, theGroupEndIndex);
        }

        return thePositionsGroups;
    }

    public ArrayList<RoadPoint> getRoadPoints() {
        return mSnappedPointList;
    }

    public String getWarningMessage() {
        return mStringBuilderWarnings.toString();
    }

    @Override
    public SnapToRoadTransaction getResponse() {
        return this;
    }


}
