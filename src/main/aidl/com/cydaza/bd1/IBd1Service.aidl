package com.cydaza.bd1;

/**
 * Binder interface of the BD1 satellite module service, registered as "bd1Service".
 */
interface IBd1Service {
    boolean enable();
    boolean disable();
    boolean settingsDisable();
    boolean isEnabled();
    int[] getICInfo();
    boolean requestDWSQ(int freq);
    boolean requestTXSQ(String uid, String message);
    boolean requestICJC();
    boolean requestXTZJ(int freq);
    boolean requestSJSC(int freq);
}
