// Stand-in for the XIGNCODE3 anti-cheat SDK, which no registry serves. Its licence is checked by
// the SDK's maker, which cannot be reached here, so initialize always refuses the licence; the
// client stays uninitialised and gives no cookie.
package com.wellbia.xigncode;

import android.app.Activity;
import android.util.Log;

public class XigncodeClient {
    /** The stand-in's own code for a licence that could not be checked. */
    public static final int E_LICENSE_REFUSED = 0xE0010001;
    private static final String TAG = "XigncodeStandIn";
    private static final XigncodeClient instance = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Activity activity, String licence, String param, XigncodeClientSystem.Callback callback) {
        callback.OnLog("licence not verified: the licence server cannot be reached");
        return E_LICENSE_REFUSED;
    }

    public void setUserInfo(String userId) {
        Log.d(TAG, "setUserInfo ignored: not initialised");
    }

    public String getCookie2(String seed) {
        return null;
    }

    public void cleanup() {
        Log.d(TAG, "cleanup");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }
}
