// Stand-in for the obfuscated Facebook client library (package com.a.a): the listener of a dialog
// or of a sign-in (f.dialog, f.authorize).
package com.a.a;

import android.os.Bundle;

public interface h {
    void onComplete(Bundle values);

    void onFacebookError(l error);

    void onError(e error);

    void onCancel();
}
