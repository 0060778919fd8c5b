// Stand-in for the Facebook client library (com.facebook.android): its async runner, which
// runs the Facebook object's calls on a background thread and answers the listener there.
// Facebook's Graph service is not here: log out clears the session; a request needs a valid
// session and answers with a small JSON echo of its path, method and parameters (strings as they
// are, bytes as their content type and length), which it logs as the library logs its requests.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
    /** The listener of a request, each call carrying the state the request was given. */
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onFacebookError(FacebookError error, Object state);

        void onFileNotFoundException(FileNotFoundException error, Object state);

        void onIOException(IOException error, Object state);

        void onMalformedURLException(MalformedURLException error, Object state);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void logout(Context context, final RequestListener listener) {
        new Thread(() -> {
            // This stub only clears the token and expiry. The library's logout also clears the web
            // view's cookies and asks the service to expire the session.
            facebook.setAccessToken(null);
            facebook.setAccessExpires(0);
            listener.onComplete("true", null);
        }).start();
    }

    /** A Graph request. */
    public void request(final String path, final Bundle params, final String method, final RequestListener listener, final Object state) {
        new Thread(() -> {
            // This stub refuses a request without a valid session and makes no network call. The
            // library sends it anyway and lets the service answer.
            if (!facebook.isSessionValid()) {
                listener.onFacebookError(new FacebookError("no session"), state);
                return;
            }
            JSONObject response = new JSONObject();
            try {
                JSONObject sent = new JSONObject();
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    if (value instanceof byte[]) {
                        byte[] bytes = (byte[]) value;
                        value = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes)) + ", " + bytes.length + " bytes";
                    }
                    sent.put(key, String.valueOf(value));
                }
                response.put("path", path).put("method", method).put("params", sent);
            } catch (IOException | JSONException x) {
                listener.onIOException(new IOException(x), state);
                return;
            }
            Log.d(Facebook.TAG, response.toString());
            listener.onComplete(response.toString(), state);
        }).start();
    }
}
