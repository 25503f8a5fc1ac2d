package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for the cocos2d-x engine's handler of its activity (the engine is not rebuilt here). */
public class Cocos2dxHandler extends Handler {
    /**
     * This stub ignores the activity; the cocos2d-x handler keeps it so that its messages can show
     * dialogs.
     */
    public Cocos2dxHandler(Cocos2dxActivity activity) {
        super(Looper.getMainLooper());
    }
}
