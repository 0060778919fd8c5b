// Stand-in for the obfuscated Facebook client library (package com.a.a): its dialog error, an
// error of the sign-in or dialog itself rather than of the Facebook service.
package com.a.a;

public class e extends Throwable {
    public e(String message) {
        super(message);
    }
}
