/*
 * Holds the push-notification permission name in a nested class, in the same layout as Android's
 * generated Manifest.
 */
package com.download.tdownloader;

/*______________________________Permission constants for push Notification ____________________________*/
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.download.twittervideo.permission.C2D_MESSAGE";
    }
}
