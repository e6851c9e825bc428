package com.cocos.lib;

import android.util.Log;

/**
 * Stand-in for the game engine's script bridge (the engine is not part of this build): each
 * script call is written to the log instead of being run by the engine.
 */
public final class CocosJavascriptJavaBridge {
    private CocosJavascriptJavaBridge() {
    }

    public static void evalString(String script) {
        Log.i("IFNScript", script);
    }
}
