// Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not rebuilt): a plain Activity.
// It has no GL thread, so runOnGLThread runs the task at once on the caller's thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    /**
     * In the engine the task is queued for the GL render thread and runs later. Here it has
     * finished before this call returns.
     */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }

}
