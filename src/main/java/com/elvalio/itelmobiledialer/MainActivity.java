/*
 * Hosts the message history fragment and keeps the dialer service bound for the activity's whole
 * lifetime.
 */
package com.elvalio.itelmobiledialer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvalio.itelmobiledialer.ims.ImsActivity;
import com.elvalio.itelmobiledialer.service.DialerServiceBinder;

/**
 * The launcher activity: shows the message history and binds the dialer service.
 */
public class MainActivity extends FragmentActivity
{
    DialerServiceBinder serviceBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps what bind() returns, so that onDestroy unbinds the same binding.
        serviceBinder = new DialerServiceBinder(this).bind();
        // After a recreation the fragment manager restores the fragment itself, so it is added
        // only on a first start.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ImsActivity()).commit();
    }

    @Override
    protected void onDestroy()
    {
        serviceBinder.unbind();
        super.onDestroy();
    }
}
