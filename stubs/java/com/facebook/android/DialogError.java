// Stand-in for the Facebook client library (com.facebook.android): its dialog error, an error of
// the sign-in or dialog itself rather than of the Facebook service.
package com.facebook.android;

public class DialogError extends Throwable {
    /**
     * The library's DialogError also takes an error code and a failing URL; this one takes only a
     * message.
     */
    public DialogError(String message) {
        super(message);
    }
}
