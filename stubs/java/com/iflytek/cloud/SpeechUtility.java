// Stand-in for the iFlytek MSC speech library: SpeechUtility, the service set-up the
// application makes once (createUtility) before recognizers are created.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    // The one utility of the process, null until createUtility is called.
    static SpeechUtility utility;

    private SpeechUtility() {
    }

    /**
     * Sets up the service for the application. params holds "appid=..." (kept by nothing here:
     * the stand-in needs no account).
     */
    public static SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }
}
