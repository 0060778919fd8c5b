// Stand-in for the game engine's side of ObvaLioStore (see Engine): its localized texts are the
// keys themselves, and each request state it is handed is recorded as product ID, state, receipt
// and error, read at the time of the call.
package engine;

import com.obvalio.ObvaLioStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ObvaLioStore.class)
public class ShadowObvaLioStore {

    @Implementation
    protected String GetLocalized(String sKey) {
        Engine.record("GetLocalized", sKey);
        return sKey;
    }

    @Implementation
    protected void OnRequestStateChanged(ObvaLioStore.Request oRequest) {
        Engine.record("OnRequestStateChanged", oRequest.GetProductID(), oRequest.GetState(), oRequest.GetReceipt(),
                oRequest.GetLocalizedError());
    }
}
