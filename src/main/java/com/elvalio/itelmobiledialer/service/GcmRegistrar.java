/*
 * Starts GCM registration for a context through GcmRegisterTask. On old platform versions it first
 * requires a Google account on the device.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

public final class GcmRegistrar {

    Context context = null;

    public GcmRegistrar(Context c) {
        this.context = c;
    }

    public final void register(){
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d("debug", "device level " + sdkVersion);


        // On API 15 or lower with no "com.google" account, only a toast is shown and no task runs.
        // Those versions with an account fall through to the branches below.
        if ((sdkVersion <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (AccountManager.get(context).getAccountsByType("com.google").length <= 0)) {
            Toast.makeText(context, "You need to login to your Google Account", Toast.LENGTH_LONG).show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            GcmRegisterTask task = new GcmRegisterTask(this);
            // On Honeycomb and later the task runs on the thread pool executor, so it is not
            // queued behind other AsyncTasks on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            GcmRegisterTask task = new GcmRegisterTask(this);
            task.execute((Void) null);
        }

    }

}
