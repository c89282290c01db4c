/*
 * Runs in the background to find an address in fetched post text, then, back on the main thread,
 * stores it in FB_PROV_IP.txt and makes the StunManager reload its servers. doInBackground returns
 * fetchProvisionedIp's string, and AsyncTask passes it to onPostExecute. A failed fetch or parse
 * gives an empty string, and that empty string is still written to the file.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class IpLookupTask extends AsyncTask {
    final StunManager stunProvider;

    IpLookupTask(StunManager stunManager) {
        stunProvider = stunManager;
    }

    /**
     * Expects text shaped like {"data":[{"message":...},...]} and keeps the part of each message
     * after StunManager.platformHeader. Each later match overwrites the earlier one, so the last
     * matching post wins. Null text, malformed JSON or no match all leave the result as "".
     */
    private String fetchProvisionedIp() {
        String provIp = "";
        try {
            String fbPostText = stunProvider.fetchFacebookPostText();

            if (fbPostText != null) {
                try {
                    // Getting JSON Array node
                    JSONArray posts = new JSONObject(fbPostText).getJSONArray("data");


                    // looping through All Posts
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject post = posts.getJSONObject(i);

                        if (!post.isNull("message") && post.getString("message").startsWith(StunManager.platformHeader)) {

                            provIp = post.getString("message").substring(StunManager.platformHeader.length());

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return provIp;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.fetchProvisionedIp();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String ip = (String) result;
        ByteArray bytes = new ByteArray(ip);
        RandomUtil.writeFile(stunProvider.sipProvider.context, "FB_PROV_IP.txt", bytes.arr, 0, bytes.length);

        // loadServerList runs after the file is written and while networkId is 1. Then
        // setNetworkId(2) switches mode, the same sequence StunSendThread.run uses when it finds
        // networkId 2.
        stunProvider.loadServerList();
        stunProvider.networkId = 1;
        stunProvider.setNetworkId(2);
    }
}
