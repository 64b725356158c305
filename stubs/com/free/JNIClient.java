package com.free;

/**
 * Stand-in for the Java side of the Windows CE native browser launcher
 * (library IELaunch). The device and its native code are not present here;
 * this class only lets CrozzWord.openExternal compile. Its method is native,
 * as in a JNI class, so it works only where that library is loaded.
 */
public class JNIClient {

    /** Open a file or URL in the device's browser. */
    public native void launchBrowser(String path);
}
