// Stand-in for the obfuscated Facebook client library (package com.a.a): the listener of a request
// run by the async runner (a), each call carrying the state the request was given.
package com.a.a;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public interface d {
    void onComplete(String response, Object state);

    void onFacebookError(l error, Object state);

    void onFileNotFoundException(FileNotFoundException error, Object state);

    void onIOException(IOException error, Object state);

    void onMalformedURLException(MalformedURLException error, Object state);
}
