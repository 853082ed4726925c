/*
 * Rebuilds SmsMessage objects from the raw PDUs an SMS intent carries in its "pdus" extra. It
 * creates one message per PDU, in the same order.
 */
package logging;

import android.content.Intent;
import android.telephony.SmsMessage;

public final class SmsUtils {
    public static SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object[] pduObjList = (Object[]) intent.getSerializableExtra("pdus");
        String std = intent.getStringExtra("format");

        byte[][] pdus = new byte[pduObjList.length][];
        for(int i = 0; i< pduObjList.length; i++) {
            // Each entry must be a byte[], or the cast throws ClassCastException.
            pdus[i] = (byte[]) pduObjList[i];
        }

        byte[][] pduObjs = new byte[pdus.length][];

        for(int i = 0; i < pduObjs.length; i++) {
            pduObjs[i] = pdus[i];
        }

        SmsMessage[] msgs = new SmsMessage[pduObjs.length];
        for(int i=0; i<msgs.length; i++){
            msgs[i] = SmsMessage.createFromPdu(pduObjs[i]);
        }

        return msgs;
    }
}
