// Stand-in for the cocos2d-x engine's JavaScript bridge (the engine is not rebuilt):
// evalString logs each script it is given, under the tag "Cocos2dxJavascriptJavaBridge", instead of running it.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    /**
     * In the engine this native call runs the script; here tests can only read it back from the
     * log.
     */
    public static void evalString(String script) {
        Log.i(TAG, script);
    }

}
