// Stand-in for the licence verification library (not available from a registry): the callback
// that the licence checker answers through.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
