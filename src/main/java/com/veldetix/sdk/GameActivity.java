/*
 * Cocos2d-x activity that hosts a game started by runGame, applying its orientation on creation
 * and passing configuration and stop events to the script engine.
 */
package com.veldetix.sdk;

import android.content.res.Configuration;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GameActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name comes from the extra runGame sets; a null or unknown name falls back to sensor
        // orientation.
        GMSdk.share().screenOrientation(getIntent().getStringExtra("current_game"), this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Posted to the GL thread where the script engine runs; the value is the Configuration
        // orientation constant.
        runOnGLThread(new Runnable() {

            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("qyengine.onConfigurationChanged(" + newConfig.orientation + ");");
            }

        });
    }

    @Override
    protected void onStop() {
        // Queued before super.onStop so the script can save user data as the game stops.
        storeAppUserData();
        super.onStop();
    }

    private void storeAppUserData() {
        String script = "cc.log('qyengine.storeAppUserData()'); qyengine.storeAppUserData();";
        runOnGLThread(new Runnable() {

            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }

        });
    }

}
