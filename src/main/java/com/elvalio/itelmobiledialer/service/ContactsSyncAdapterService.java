/*
 * Creates the contacts sync adapter once per service instance and returns its binder to every
 * bind.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the contacts sync adapter for the system's sync manager.
 */
public class ContactsSyncAdapterService extends Service
{
    ContactsSyncAdapter syncAdapter;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created in onCreate, which runs before any onBind call.
        syncAdapter = new ContactsSyncAdapter(this, getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }
}
