// Stand-in for the Unity engine's launcher activity, which a tapped notification opens.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity {
}
