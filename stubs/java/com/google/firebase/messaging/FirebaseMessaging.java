// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging): getToken
// answers this installation's token, a random UUID made on first use and kept in the app's
// SharedPreferences ("com.google.firebase.messaging", key "token"). The application is found
// through ActivityThread.currentApplication(), as there is no FirebaseApp here.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {}

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null) throw new IllegalStateException("No application is running");
            SharedPreferences preferences = app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
            String token;
            synchronized (FirebaseMessaging.class) {
                token = preferences.getString("token", null);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    preferences.edit().putString("token", token).commit();
                }
            }
            source.setResult(token);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
