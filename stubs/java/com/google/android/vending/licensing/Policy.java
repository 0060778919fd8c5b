// Stand-in for the licence verification library (not available from a registry): the policy that
// the licence checker hands the server's answer to, and asks whether access is allowed.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response);

    boolean allowAccess();
}
