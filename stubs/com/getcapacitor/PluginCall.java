// Stand-in for Capacitor's Android runtime (the host program that loads the plugin): see README.
package com.getcapacitor;

/**
 * One call from the web app. The host reads what came back: resolved, or the reject message.
 */
public class PluginCall {
    private boolean resolved;
    private String errorMessage;

    public void resolve() {
        resolved = true;
    }

    public void reject(String message) {
        errorMessage = message;
    }

    public boolean isResolved() {
        return resolved;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
