// A plain stand-in for the game engine's bridge to its script runtime, which is not rebuilt here:
// it writes what the script side would be sent to the log in place of evaluating it.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        return Log.d("Cocos2dxJavascriptJavaBridge", value);
    }
}
