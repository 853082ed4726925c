// Stand-in for com.google.android.gms.auth.api.phone.SmsRetrieverClient
// (play-services-auth-api-phone): starting the retriever succeeds at once; the SMS itself reaches
// the app as the system's SMS broadcast.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SmsRetrieverClient {
    SmsRetrieverClient() {}

    public Task<Void> startSmsRetriever() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
