/*
 * Stand-in for UXCam (stubs/; not served), a session-recording service that is not rebuilt
 * here: startWithKey does nothing.
 */
package com.uxcam;

public class UXCam {

    public static void startWithKey(String key) {
    }
}
