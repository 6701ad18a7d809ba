// Stand-in for the Unity engine's UnityPlayer: only the activity that Unity runs in, which the host sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
