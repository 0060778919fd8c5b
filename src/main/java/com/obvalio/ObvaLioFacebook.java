/*
 * Wraps the Facebook SDK client so native code can show dialogs, log in, log out and upload photos
 * asynchronously. Each operation reports its outcome through one of the static native
 * kdFacebookEnd* methods, along with the stored native handle. The access token and its expiry are
 * restored from shared preferences at construction, saved after a successful login and cleared
 * after logout. The object registers itself as an activity-result listener so that login results
 * reach authorizeCallback, and destroy unregisters it.
 */
package com.obvalio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

import org.json.JSONObject;

//-----------------------------------------------------------------------

public class ObvaLioFacebook extends Facebook implements ObvaLioContext.OnResultListener
{
	// Construction

	public ObvaLioFacebook (ObvaLioContext context, int iNativeHandle, String sFacebookID)
	{
		super (sFacebookID);

		m_NativeContext = context;
		m_NativeHandle = iNativeHandle;

		// Mode 0 is MODE_PRIVATE; with no saved session the token starts as null and the expiry as
		// 0.
		SharedPreferences oPreferences = context.getActivity ().getSharedPreferences (SESSION_KEY, 0);
		setAccessToken (oPreferences.getString (SESSION_TOKEN, null));
		setAccessExpires (oPreferences.getLong (SESSION_EXPIRES, 0));

		// Without this registration, onActivityResult would never be called and a login running
		// through another activity could not finish.
		m_NativeContext.onResultListeners.add (this);
	}

	// Destruction

	public void destroy ()
	{
		m_NativeContext.onResultListeners.remove (this);
		// Any callback that arrives after destroy passes handle 0 to the native side.
		m_NativeHandle = 0;
	}

	// Operations

	public void dialogAsync (String sAction, String sParams)
	{
		// Every dialog outcome ends in exactly one kdFacebookEndDialog call; only onComplete
		// reports success, and its result bundle is ignored.
		DialogListener oListener = new DialogListener () {
        	public void onCancel ()
        	{
        		kdFacebookEndDialog(m_NativeHandle, false);
        	}

        	public void onComplete (android.os.Bundle values)
        	{
        		kdFacebookEndDialog (m_NativeHandle, true);
        	}

        	public void onError (DialogError oError)
        	{
        		kdFacebookEndDialog(m_NativeHandle, false);
        	}

        	public void onFacebookError (FacebookError oError)
        	{
        		kdFacebookEndDialog(m_NativeHandle, false);
        	}
        };

		android.os.Bundle oParams = new android.os.Bundle ();

		try
		{
			// sParams must be a JSON object; each value is coerced to a string, so {"count":3}
			// becomes "count" -> "3".
			JSONObject oObject = new JSONObject (sParams);

			for (Iterator<?> oIterator = oObject.keys (); oIterator.hasNext (); )
			{
				String sKey = (String) oIterator.next ();
				oParams.putString (sKey, oObject.getString (sKey));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			// A parse failure ends the dialog as failed before any UI is shown.
			kdFacebookEndDialog (m_NativeHandle, false);
			return;
		}

		dialog (m_NativeContext.getActivity (), sAction, oParams, oListener);
	}

	public void loginAsync (String sParams)
	{
		final DialogListener oListener = new DialogListener () {
        		public void onCancel ()
        		{
        			kdFacebookEndLogin (m_NativeHandle, false);
        		}

        		public void onComplete (android.os.Bundle values)
        		{
            		// The token and expiry are read back from the base class after authorize has
            		// set them, so that the next construction restores this session.
            		SharedPreferences.Editor oEditor = m_NativeContext.getActivity ().getSharedPreferences (SESSION_KEY, 0).edit ();
            		oEditor.putString (SESSION_TOKEN, getAccessToken ());
            		oEditor.putLong (SESSION_EXPIRES, getAccessExpires ());
            		oEditor.commit ();

        			kdFacebookEndLogin (m_NativeHandle, true);
        		}

        		public void onError (DialogError oError)
        		{
        			kdFacebookEndLogin (m_NativeHandle, false);
        		}

        		public void onFacebookError (FacebookError oError)
        		{
        			kdFacebookEndLogin (m_NativeHandle, false);
        		}
		};

		// The permission list stays empty when scope is absent or the JSON fails to parse; parse
		// errors are only logged and login still proceeds.
		String[] sAuthPermissions = new String[0];

		if (sParams != null && sParams.length () != 0)
		{
			// NOTE: sub-optimal parsing of dictionary

			try
			{
				JSONObject oParams = new JSONObject (sParams);

				if (oParams.has ("scope"))
				{
					String sPermissions = oParams.getString ("scope");

					if (sPermissions != null)
					{
						// "email,user_photos" splits into ["email", "user_photos"]; spaces around
						// the commas are kept.
						sAuthPermissions = TextUtils.split (sPermissions, ",");
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
		}

		String sCode = AndroidUtils.getMetaDataString (m_NativeContext.getActivity (), "KD_FACEBOOK_SSO_CODE");
		// The meta-data value is used as the activity request code, and its absence gives -1; a
		// non-numeric value throws NumberFormatException out of loginAsync.
		int iCode = (sCode != null) ? Integer.parseInt (sCode) : -1;

		authorize (m_NativeContext.getActivity (), sAuthPermissions, iCode, oListener);
	}

	public void logoutAsync ()
	{
		AsyncFacebookRunner oRequest = new AsyncFacebookRunner (this);

		oRequest.logout (m_NativeContext.getActivity (), new AsyncFacebookRunner.RequestListener () {
			public void onComplete (String response, Object state)
			{
        		SharedPreferences.Editor oEditor = m_NativeContext.getActivity ().getSharedPreferences (SESSION_KEY, 0).edit ();
        		// Removes every key in the session preferences, token and expiry alike.
        		oEditor.clear ();
        		oEditor.commit ();

				kdFacebookEndLogout (m_NativeHandle, true);
			}

            public void onFacebookError (FacebookError e, Object state)
            {
    			kdFacebookEndLogout (m_NativeHandle, false);
            }

			public void onFileNotFoundException (FileNotFoundException e, Object state)
			{
    			kdFacebookEndLogout (m_NativeHandle, false);
			}

			public void onIOException (IOException e, Object state)
			{
    			kdFacebookEndLogout (m_NativeHandle, false);
			}

			public void onMalformedURLException (MalformedURLException e, Object state)
			{
    			kdFacebookEndLogout (m_NativeHandle, false);
			}
        });
	}

	// Callbacks

	public void onActivityResult (int iRequestCode, int iResultCode, Intent oData)
	{
		// Every activity result is forwarded without filtering by request code.
		authorizeCallback (iRequestCode, iResultCode, oData);
	}

	// Native

	public void uploadPhotoAsync (int[] iPixels, int iWidth, int iHeight, String sMessage)
	{
		// iPixels holds ARGB ints row by row and needs at least width times height entries, so a
		// 100x50 image needs 5000.
		Bitmap oBitmap = Bitmap.createBitmap (iPixels, iWidth, iHeight, Bitmap.Config.ARGB_8888);

		if (oBitmap == null)
		{
			kdFacebookEndUpload (m_NativeHandle, false);
		}
		else
		{
			ByteArrayOutputStream oStream = new ByteArrayOutputStream ();

			// The bitmap is encoded as JPEG at quality 90 entirely in memory before upload.
			if (!oBitmap.compress (Bitmap.CompressFormat.JPEG, 90, oStream))
			{
				kdFacebookEndUpload (m_NativeHandle, false);
			}
			else
			{
				android.os.Bundle oParams = new android.os.Bundle ();
				oParams.putString ("message", sMessage);

				oParams.putByteArray ("image", oStream.toByteArray());
				// The request posts the message and image bytes to me/photos; the local save below
				// runs at once, without waiting for the upload result.
				AsyncFacebookRunner oRequest = new AsyncFacebookRunner (this);

				oRequest.request ("me/photos", oParams, "POST", new AsyncFacebookRunner.RequestListener () {
					public void onComplete (String response, Object state)
        	        {
        				kdFacebookEndUpload (m_NativeHandle, true);
                    }

					public void onFacebookError (FacebookError e, Object state)
					{
        				kdFacebookEndUpload (m_NativeHandle, false);
        	        }

					public void onFileNotFoundException (FileNotFoundException e, Object state)
        	        {
        				kdFacebookEndUpload (m_NativeHandle, false);
					}

					public void onIOException (IOException e, Object state)
					{
        				kdFacebookEndUpload (m_NativeHandle, false);
					}

					public void onMalformedURLException (MalformedURLException e, Object state)
					{
        				kdFacebookEndUpload (m_NativeHandle, false);
					}
        		}, null);

				// Also create the photo locally for user access

				StringBuilder oTitle = new StringBuilder ();
				oTitle.append (m_NativeContext.getActivity ().getTitle ());
				oTitle.append (" ");
				// The title becomes the activity title, a space, then the current date and time in
				// the device's format.
				oTitle.append (DateUtils.formatDateTime (m_NativeContext.getActivity (), System.currentTimeMillis (), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));

				// The photo is saved to the device gallery with the message as its description,
				// whether or not the upload later succeeds.
				MediaStore.Images.Media.insertImage (m_NativeContext.getActivity ().getContentResolver (), oBitmap, oTitle.toString (), sMessage);
			}
		}
	}

	/**
	 * Each end callback receives the handle given at construction and whether the operation
	 * succeeded.
	 */
	static native void kdFacebookEndDialog (int iNativeHandle, boolean bSuccess);
	static native void kdFacebookEndLogin (int iNativeHandle, boolean bSuccess);
	static native void kdFacebookEndLogout (int iNativeHandle, boolean bSuccess);
	static native void kdFacebookEndUpload (int iNativeHandle, boolean bSuccess);

	// Members

	protected ObvaLioContext m_NativeContext;
	/**
	 * Identifies the native object on whose behalf callbacks are reported; it is zero after
	 * destroy.
	 */
	protected int m_NativeHandle;

	/**
	 * This preferences file holds only the session token and expiry, so clearing it on logout
	 * removes nothing else.
	 */
	private static final String SESSION_KEY = "facebook-session";
	private static final String SESSION_TOKEN = "access_token";
	private static final String SESSION_EXPIRES = "expires_in";
}

//-----------------------------------------------------------------------
