// Stand-in for the licence verification library's checker. The licence server is not here, so
// every check is refused: the policy is told NOT_LICENSED and the callback hears dontAllow, on a
// background thread as the server's answer would arrive. No key, setting or policy makes it pass.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                policy.processServerResponse(Policy.NOT_LICENSED);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        }).start();
    }

    /**
     * This is empty here. The library's checker unbinds from the licensing service here.
     */
    public void onDestroy() {
    }
}
