package jp.tjkapp.adfurikun.moviereward.cocos2dx;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad network's engine plug-in for reward movies (an ad service, not rebuilt
 * here): it follows the activity's pause and resume.
 */
public class AdfurikunRewardActivityBridge {
    private static final String TAG = "AdfurikunBridge";
    private final Activity activity;

    public AdfurikunRewardActivityBridge(Activity activity) {
        this.activity = activity;
    }

    public void onPause() {
        Log.d(TAG, "pause " + activity.getLocalClassName());
    }

    public void onResume() {
        Log.d(TAG, "resume " + activity.getLocalClassName());
    }
}
