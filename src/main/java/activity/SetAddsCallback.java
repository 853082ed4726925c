/*
 * Result handler for the SetAdds request sent by AdsConsentDialogListener. When it ends, the
 * drawer adapter is redrawn so the ADDS_ENABLED switch reads isAdsEnabled again. A failure is only
 * logged and nothing is redrawn, so the switch keeps its previous state. Abort and start are
 * ignored.
 */
package activity;

import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.TransactionCallback;
import com.galravo.pelrano.Protocol.Settigns.SetAdds;

import logging.LogWriter;

import java.util.logging.Level;

class SetAddsCallback implements TransactionCallback<SetAdds, Object> {

    final AdsConsentDialogListener dialogListener;

    SetAddsCallback(AdsConsentDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onConnectionAborted(AbstractAppTransaction<SetAdds, Object> a_) {

    }

    @Override
    public void onConnectionEnd(AbstractAppTransaction<SetAdds, Object> a_) {
        dialogListener.drawerListener.activity.drawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnectionError(AbstractAppTransaction<SetAdds, Object> a_, ResponseError responseError, Exception exception) {
        LogWriter.logExceptionTag(Level.WARNING, "Error on changing adds state", exception, "AbstractSideBarActivity");

    }

    @Override
    public void onConnectionStart(AbstractAppTransaction<SetAdds, Object> a_) {

    }
}
