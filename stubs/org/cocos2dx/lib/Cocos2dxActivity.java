package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine and the game's native library are not
 * rebuilt here): it keeps the context and runs GL-thread work on the main thread.
 */
public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    /**
     * In this stub the runnable runs on the main thread; cocos2d-x instead queues it on the GL
     * render thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
