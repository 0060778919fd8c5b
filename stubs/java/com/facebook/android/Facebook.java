// Stand-in for the Facebook client library (com.facebook.android): its Facebook object, which
// holds the app id and the session (access token, expiry in ms since the epoch, 0 = no expiry).
// Facebook's sign-in and web dialogs are not here. authorize starts the Facebook app's login
// activity for result and authorizeCallback reads that result; dialog logs the dialog address it
// would open and answers on a background thread from the session it holds.
package com.facebook.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class Facebook {
    /** The listener of a dialog or of a sign-in (dialog, authorize). */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError error);

        void onError(DialogError error);

        void onCancel();
    }

    public static final String LOGIN_PACKAGE = "com.facebook.katana";
    static final String TAG = "Facebook";

    private final String appId;
    private String accessToken;
    private long accessExpires;
    private int authCode;
    private DialogListener authListener;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public void authorize(Activity activity, String[] permissions, int requestCode, DialogListener listener) {
        Intent intent = new Intent().setClassName(LOGIN_PACKAGE, LOGIN_PACKAGE + ".ProxyAuth");
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", TextUtils.join(",", permissions));
        authCode = requestCode;
        authListener = listener;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException x) {
            authListener = null;
            listener.onError(new DialogError("Facebook app not installed"));
        }
    }

    /** Finishes the pending sign-in from its activity result; other request codes are not taken. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        DialogListener listener = authListener;
        if (listener == null || requestCode != authCode) {
            return;
        }
        authListener = null;
        Bundle values = (data == null || data.getExtras() == null) ? new Bundle() : data.getExtras();
        String error = values.getString("error");
        String token = values.getString("access_token");
        String expiresIn = String.valueOf(values.get("expires_in"));
        if (resultCode != Activity.RESULT_OK) {
            if (error == null) {
                listener.onCancel();
            } else {
                listener.onError(new DialogError(error));
            }
        } else if (error != null || token == null || !expiresIn.matches("\\d+")) {
            listener.onFacebookError(new FacebookError(error != null ? error : "no access token"));
        } else {
            long seconds = Long.parseLong(expiresIn);
            setAccessToken(token);
            setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
            listener.onComplete(values);
        }
    }

    /** Answers with the string parameters it was handed, or a Facebook error without a session. */
    public void dialog(Context context, String action, final Bundle params, final DialogListener listener) {
        final StringBuilder address = new StringBuilder("https://m.facebook.com/dialog/" + action + "?app_id=" + appId);
        final Bundle values = new Bundle();
        for (String key : params.keySet()) {
            if (params.get(key) instanceof String) {
                values.putString(key, params.getString(key));
                address.append('&').append(Uri.encode(key)).append('=').append(Uri.encode(params.getString(key)));
            }
        }
        // The library opens the dialog whether or not a session is valid. This stub answers at
        // once from the session state read here.
        final boolean session = isSessionValid();
        new Thread(() -> {
            Log.d(TAG, address.toString());
            if (session) {
                listener.onComplete(values);
            } else {
                listener.onFacebookError(new FacebookError("no session"));
            }
        }).start();
    }
}
