/*
 * Works out which ISP serves the current Wi-Fi. It looks up an IP through IpLookup on a background
 * thread and reads the "org" field of the JSON reply. It then sets ConnectionService's static
 * networkType to DU_WIFI, ETISALAT_WIFI or OTHER_WIFI and calls onNetworkTypeChanged on the UI
 * thread. A null reply and a parse error both end in OTHER_WIFI, so each path assigns a type and
 * then notifies.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.IpLookup;

import org.json.JSONObject;

final class IspLookupTask extends AsyncTask<String, Void, String> {
    final ConnectionService service;

    IspLookupTask(ConnectionService service) {
        this.service = service;
    }

    protected final void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected final String doInBackground(String... params) {
        // The IP must be the first execute argument; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        String ip = params[0];

        return IpLookup.lookup(ip);
    }

    @Override
    protected final void onPostExecute(String result) {
        super.onPostExecute(result);

        if (result !=null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                ConnectionService.ispName = jsonObject.getString("org");
                // Drops everything before the first space but keeps that space: "AS123 Example
                // Net" becomes " Example Net". An org with no space makes indexOf return -1 and
                // substring throw, which the catch turns into OTHER_WIFI. A reply without "org"
                // ends the same way through JSONException.
                ConnectionService.ispName = ConnectionService.ispName.substring(ConnectionService.ispName.indexOf(" "));

                // The org is lower-cased before the substring check, so letter case in the reply
                // does not change the result.
                if(ConnectionService.ispName.toLowerCase().contains("emirates integrated telecommunications company")){
                    ConnectionService.networkType = ConnectionService.NetworkType.DU_WIFI;
                    ConnectionService.onNetworkTypeChanged();
                    Log.i("Network","ISP: DU");
                }else if(ConnectionService.ispName.toLowerCase().contains("emirates telecommunications corporation")){
                    ConnectionService.networkType = ConnectionService.NetworkType.ETISALAT_WIFI;
                    ConnectionService.onNetworkTypeChanged();
                    Log.i("Network","ISP: ETISALAT");
                }else{
                    ConnectionService.networkType = ConnectionService.NetworkType.OTHER_WIFI;
                    ConnectionService.onNetworkTypeChanged();
                    Log.i("Network","OTHER_WIFI");
                }

            } catch (Exception e) {
                e.printStackTrace();
                ConnectionService.networkType = ConnectionService.NetworkType.OTHER_WIFI;
                ConnectionService.onNetworkTypeChanged();
                Log.i("Network","OTHER_WIFI");
            }
        }
        else {
            ConnectionService.networkType = ConnectionService.NetworkType.OTHER_WIFI;
            ConnectionService.onNetworkTypeChanged();
            Log.i("Network","OTHER_WIFI");
        }
    }
}
