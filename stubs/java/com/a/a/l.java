// Stand-in for the obfuscated Facebook client library (package com.a.a): its Facebook error, an
// error that the Facebook service reported (a refused sign-in, a request without a session).
package com.a.a;

public class l extends Throwable {
    public l(String message) {
        super(message);
    }
}
