// Stand-in for the obfuscated Facebook client library (package com.a.a): its async runner, which
// runs the Facebook object's calls on a background thread and answers the listener there.
// Facebook's Graph service is not here: log out clears the session; a request needs a valid
// session and answers with a small JSON echo of its path, method and parameters (strings as they
// are, bytes as their content type and length), which it logs as the library logs its requests.
package com.a.a;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class a {
    private final f facebook;

    public a(f facebook) {
        this.facebook = facebook;
    }

    /** Logs out. */
    public void a(Context context, final d listener) {
        new Thread(() -> {
            facebook.setAccessToken(null);
            facebook.setAccessExpires(0);
            listener.onComplete("true", null);
        }).start();
    }

    /** A Graph request. */
    public void a(final String path, final Bundle params, final String method, final d listener, final Object state) {
        new Thread(() -> {
            if (!facebook.isSessionValid()) {
                listener.onFacebookError(new l("no session"), state);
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
            Log.d(f.TAG, response.toString());
            listener.onComplete(response.toString(), state);
        }).start();
    }
}
