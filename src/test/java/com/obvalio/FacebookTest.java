/*
 * Exercises the engine's Facebook binding under Robolectric, always creating it through
 * ShadowObvaLioContext.current with handle 7 after the recording Engine is reset and an
 * ObvaLioActivity is started. Login is driven by answering the activity-for-result the binding
 * starts. Dialog and upload outcomes are read from the kdFacebookEnd* calls that Engine records,
 * which ends polls for because they may arrive later on another thread. The "facebook-session"
 * preferences are the shared state: withSession seeds a token there before creation, and the login
 * tests check what the binding writes back or clears.
 */
package com.obvalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import engine.Engine;
import engine.ShadowObvaLioContext;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private ObvaLioActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Clears calls recorded by earlier tests so that ends and the size checks count only this
        // test's callbacks.
        Engine.reset();
        activity = Robolectric.buildActivity(ObvaLioActivity.class).setup().get();
        // This is the preference file the binding persists its session in, so tests can seed it
        // before creating a binding and inspect it afterwards.
        prefs = activity.getSharedPreferences("facebook-session", 0);
    }

    private ObvaLioFacebook create() {
        // The 7 comes back as the first element of each recorded kdFacebookEnd* call, which is why
        // the assertions expect "[[7, ...]]".
        return ShadowObvaLioContext.current.kdCreateFacebook(7, "123");
    }

    private ObvaLioFacebook withSession() {
        // Stores a token and an absolute expiry one minute ahead, in milliseconds, before create
        // so that the new binding starts with a live session. commit writes synchronously, so the
        // values are already there when create reads them.
        prefs.edit().putString("access_token", "T").putLong("expires_in", System.currentTimeMillis() + 60000).commit();
        return create();
    }

    /** Answers the pending login, returning the intent that started it. */
    private Intent answerLogin(int result, Intent data) {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The login must use request code 32665, the same value GameStartTest sees exported to the
        // engine as KD_FACEBOOK_SSO_CODE.
        assertEquals(32665, login.requestCode);
        shadowOf(activity).receiveResult(login.intent, result, data);
        // Idling the main looper runs whatever the result handler posted, so the end callback and
        // the saved preferences are visible when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return login.intent;
    }

    private static String ends(String name) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, until at least one call exists. On
        // timeout it returns "[]" rather than throwing, so the caller's assertEquals shows what
        // was missing. For example, one call with arguments 7 and true renders as "[[7, true]]".
        for (int i = 0; i < 500 && Engine.calls(name).isEmpty(); i++) Thread.sleep(10);
        return Arrays.deepToString(Engine.calls(name).toArray());
    }

    @Test
    public void loginSavesSessionThatIsRestoredAndLogoutClearsIt() throws Exception {
        ObvaLioFacebook fb = create();
        fb.loginAsync("{\"scope\":\"a,b\"}");
        // expires_in arrives as a string of seconds. The later check expects the stored value to
        // be an absolute time near now + 3600000 ms, and the 3500000 bound leaves 100 s of slack.
        Intent login = answerLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "T").putExtra("expires_in", "3600"));
        assertEquals("com.facebook.katana", login.getComponent().getPackageName());
        assertEquals("a,b", login.getStringExtra("scope"));
        assertEquals("[[7, true]]", ends("kdFacebookEndLogin"));
        assertEquals("T", prefs.getString("access_token", null));
        assertTrue(prefs.getLong("expires_in", 0) > System.currentTimeMillis() + 3500000);

        // A second binding built on the same preferences must read back the saved token and
        // expiry, so the session comes from storage and not from the first object.
        ObvaLioFacebook restored = create();
        assertEquals("T", restored.getAccessToken());
        assertEquals(fb.getAccessExpires(), restored.getAccessExpires());

        restored.logoutAsync();
        assertEquals("[[7, true]]", ends("kdFacebookEndLogout"));
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void loginFailsOnCancelOrErrorAndIgnoresResultsAfterDestroy() throws Exception {
        ObvaLioFacebook fb = create();
        // A canceled result and an OK result carrying an "error" extra both count as failure,
        // which gives two false ends.
        fb.loginAsync(null);
        answerLogin(Activity.RESULT_CANCELED, null);
        fb.loginAsync(null);
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals("[[7, false], [7, false]]", ends("kdFacebookEndLogin"));

        fb.loginAsync(null);
        // Destroying before the result arrives means the late OK result must neither add a third
        // end call nor give the destroyed binding a token.
        fb.destroy();
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "T").putExtra("expires_in", "3600"));
        assertEquals(2, Engine.calls("kdFacebookEndLogin").size());
        assertNull(fb.getAccessToken());
    }

    @Test
    public void scopeWithoutListAsksNoPermissions() {
        // null, an empty string, JSON without "scope" and malformed JSON must each still start a
        // login, with an empty scope.
        for (String params : new String[] { null, "", "{}", "{" }) {
            create().loginAsync(params);
            assertEquals("", answerLogin(Activity.RESULT_CANCELED, null).getStringExtra("scope"));
        }
    }

    @Test
    public void dialogGetsJsonParamsAsStrings() throws Exception {
        // With a session, JSON values are sent as query text, so the number 5 becomes "to=5". The
        // opened URL is read from the first log entry under the "Facebook" tag.
        withSession().dialogAsync("apprequests", "{\"to\":5,\"message\":\"hi\"}");
        assertEquals("[[7, true]]", ends("kdFacebookEndDialog"));
        String opened = ShadowLog.getLogsForTag("Facebook").get(0).msg;
        assertTrue(opened, opened.startsWith("https://m.facebook.com/dialog/apprequests?"));
        assertTrue(opened, opened.contains("&to=5") && opened.contains("&message=hi"));
    }

    @Test
    public void uploadPostsJpegWithMessageAndKeepsGalleryCopy() throws Exception {
        // Six ints for a 3 by 2 image, one per pixel. The logged request is JSON whose slashes are
        // escaped, hence "me\\/photos".
        withSession().uploadPhotoAsync(new int[6], 3, 2, "hi");
        assertEquals("[[7, true]]", ends("kdFacebookEndUpload"));
        String posted = ShadowLog.getLogsForTag("Facebook").get(0).msg;
        assertTrue(posted, posted.contains("\"path\":\"me\\/photos\",\"method\":\"POST\""));
        assertTrue(posted, posted.contains("\"message\":\"hi\"") && posted.contains("\"image\":\"image\\/jpeg"));

        // The upload also inserts a JPEG into external MediaStore images, with a display name made
        // of the activity title and a space.
        ShadowContentResolver.InsertStatement copy = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, copy.getUri());
        assertEquals("image/jpeg", copy.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(copy.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith(activity.getTitle() + " "));
    }

    @Test
    public void failuresEndFalse() throws Exception {
        ObvaLioFacebook fb = create();
        // No session has been saved, so both the dialog and the upload end false.
        fb.dialogAsync("feed", "{}");
        fb.uploadPhotoAsync(new int[1], 1, 1, "hi");
        assertEquals("[[7, false]]", ends("kdFacebookEndDialog"));
        assertEquals("[[7, false]]", ends("kdFacebookEndUpload"));

        Engine.reset();
        // "{" is not valid JSON, so the dialog ends false even with a session. The sleep gives
        // time for any further end call to arrive, so the assertion also checks that exactly one
        // is reported.
        withSession().dialogAsync("feed", "{");
        Thread.sleep(200);
        assertEquals("[[7, false]]", ends("kdFacebookEndDialog"));
    }
}
