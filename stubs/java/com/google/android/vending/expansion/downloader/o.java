// Stand-in for the expansion-file downloader library (obfuscated, not available from a
// registry): the policy type that the download service takes from a(Context).
package com.google.android.vending.expansion.downloader;

import com.google.android.vending.licensing.Policy;

public interface o extends Policy {
}
