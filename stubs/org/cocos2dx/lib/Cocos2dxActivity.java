// A plain stand-in for the game engine's activity, which is not rebuilt here: it runs the work
// meant for the engine's GL thread on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable r) {
        runOnUiThread(r);
    }
}
