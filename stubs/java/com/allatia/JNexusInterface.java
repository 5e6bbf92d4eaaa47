// Stand-in for the game engine's activity, which is not rebuilt here: a plain screen that the downloader starts.
package com.allatia;

import android.app.Activity;

public class JNexusInterface extends Activity {
}
