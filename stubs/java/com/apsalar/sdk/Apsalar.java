// Stand-in for the Apsalar analytics SDK: an analytics service, plain here; it records nothing.
package com.apsalar.sdk;

import android.content.Context;

public class Apsalar {
    public static void startSession(Context context, String apiKey, String secret) {
    }
}
