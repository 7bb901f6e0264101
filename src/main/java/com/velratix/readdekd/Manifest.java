/*
 * Holds the media content control permission name as a constant string.
 */
package com.velratix.readdekd;

public final class Manifest {
    @SuppressWarnings("unused")
    public static final class permission {
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
