/*
 * Fetches a Google Cloud Messaging registration id on a background thread. On the UI thread it
 * then stores that id in the "MobileDialer" shared preferences under "gcm_registration_id",
 * writing only when it differs from the value already saved.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public final class GcmRegisterTask extends AsyncTask<Void, Void, String> {

    final GcmRegistrar registrar;

    public GcmRegisterTask(GcmRegistrar registrar){
        this.registrar = registrar;
    }

    private String fetchRegistrationId(){
        // Stays empty when register throws IOException or NullPointerException, so onPostExecute
        // never receives null.
        String regId = "";
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.registrar.context);
            regId = gcm.register("YOUR_GCM_SENDER_ID");
        } catch (IOException | NullPointerException ex) {
            // registration failed, keep the empty id
        }
        return regId;
    }

    @Override
    protected final String doInBackground(Void... params) {
        return fetchRegistrationId();
    }

    @Override
    protected final void onPostExecute(String regId) {
        String previousRegId = registrar.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", "");
        // After a failed fetch, the empty id differs from any saved non-empty id, so the saved
        // value is replaced with an empty string. commit writes synchronously on the UI thread.
        if (!previousRegId.equals(regId)) {
            registrar.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", regId).commit();
        }
    }
}
