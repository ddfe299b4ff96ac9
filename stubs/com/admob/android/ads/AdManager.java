// Stand-in for the AdMob SDK's AdManager, which no registry here serves: it only keeps the test
// devices that the app names, and shows no ads.
package com.admob.android.ads;

public class AdManager {
    private static String[] testDevices;

    public static void setTestDevices(String[] devices) {
        testDevices = devices;
    }
}
