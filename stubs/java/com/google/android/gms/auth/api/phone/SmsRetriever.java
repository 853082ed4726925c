// Stand-in for com.google.android.gms.auth.api.phone.SmsRetriever (play-services-auth-api-phone):
// the client factory and the names of the retrieved-SMS broadcast and its extras.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    private SmsRetriever() {}

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
