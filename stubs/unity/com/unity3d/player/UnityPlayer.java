// Stand-in for Unity's own UnityPlayer, which Unity supplies when it loads the plug-in: only the
// member that the plug-in uses. It compiles with the plug-in and stays out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Nothing here sets it, unlike Unity, which sets it to the running activity.
     */
    public static Activity currentActivity;
}
