// Stand-in for Capacitor's Android runtime (the host program that loads the plugin): see README.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The base of a plugin. The host attaches the activity, adds listeners and delivers the answer
 * to a permission request; the plugin uses the rest.
 */
public class Plugin {
    private Activity activity;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private PluginCall permissionCall;
    private String permissionCallbackName;

    public void load() {
    }

    /** Host: the activity the plugin runs in; the plugin is loaded then. */
    public void setActivity(Activity activity) {
        this.activity = activity;
        load();
    }

    /** Host: a listener that the web app added for an event name. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    /** Host: the user answered the last permission request; its callback runs with its call. */
    public void handlePermissionResult() throws ReflectiveOperationException {
        Method callback = getClass().getDeclaredMethod(permissionCallbackName, PluginCall.class);
        if (!callback.isAnnotationPresent(PermissionCallback.class)) {
            throw new NoSuchMethodException(permissionCallbackName + " is no @PermissionCallback");
        }
        callback.setAccessible(true);
        callback.invoke(this, permissionCall);
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    protected String getLogTag() {
        return "Capacitor/" + getClass().getSimpleName();
    }

    protected void handleOnDestroy() {
    }

    public PermissionState getPermissionState(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias) && !granted(permission.strings())) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestAllPermissions(PluginCall call, String callbackName) {
        List<String> strings = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            strings.addAll(List.of(permission.strings()));
        }
        permissionCall = call;
        permissionCallbackName = callbackName;
        activity.requestPermissions(strings.toArray(new String[0]), 0);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }

    private boolean granted(String[] strings) {
        for (String string : strings) {
            if (activity.checkSelfPermission(string) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
