package com.elvalio.itelmobiledialer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvalio.itelmobiledialer.ims.ImsActivity;

/**
 * The launcher activity: shows the message history.
 */
public class MainActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ImsActivity()).commit();
    }
}
