package com.elvalio.itelmobiledialer.service;

/**
 * The kind of network the phone is on, as the ISP look-up (IspLookupTask) finds it; unknown
 * (null) until then.
 */
public class ConnectionService {

    public enum NetworkType {
        ETISALAT_3G, ETISALAT_WIFI, DU_WIFI, OTHER_WIFI
    }

    public static volatile NetworkType networkType;
}
