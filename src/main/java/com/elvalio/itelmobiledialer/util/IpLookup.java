/*
 * Fetches a look-up service's answer for one IP with an HTTP GET, building the URL by appending
 * the IP to the saved setting. Connecting and reading each time out after 5 seconds. Any status
 * other than 200, and any exception, gives null.
 */
package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the IP look-up service (setting ip_lookup_url, followed by the IP) about an address.
 */
public class IpLookup {

    /**
     * The look-up's JSON body, or null when it fails.
     */
    public static String lookup(String ip) {
        try {
            String url = DialerService.instance.getSharedPreferences("MobileDialer", 0).getString("ip_lookup_url", "");
            HttpURLConnection connection = (HttpURLConnection) new URL(url + ip).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200)
                return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads until the stream reports its end with -1, gathering the whole body before
                // it is decoded as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }
}
