// Stand-in for Capacitor's Android runtime (the host program that loads the plugin): see README.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    /** Not all granted yet: the app may ask. */
    PROMPT
}
