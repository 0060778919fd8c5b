// Stand-in for the Facebook client library (com.facebook.android): its Facebook error, an error
// that the Facebook service reported (a refused sign-in, a request without a session).
package com.facebook.android;

public class FacebookError extends Throwable {
    /**
     * The library's FacebookError also carries an error type and code; this one holds only a
     * message.
     */
    public FacebookError(String message) {
        super(message);
    }
}
