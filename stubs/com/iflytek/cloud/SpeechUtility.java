// Stand-in for iFlytek's MSC speech SDK, which no registry serves: see README.
package com.iflytek.cloud;

import android.content.Context;

/**
 * The SDK's set-up for an app. Only an APPID that is not empty makes one; recognizers made
 * without one fail to initialise.
 */
public class SpeechUtility {
    private static SpeechUtility sUtility;

    private SpeechUtility() {
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        String prefix = SpeechConstant.APPID + "=";
        boolean hasAppId = params != null && params.startsWith(prefix) && params.length() > prefix.length();
        sUtility = hasAppId ? new SpeechUtility() : null;
        return sUtility;
    }

    public static synchronized SpeechUtility getUtility() {
        return sUtility;
    }
}
