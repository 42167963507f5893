package com.brilavan.iflytek.plugins.asr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.brilavan.iflytek.plugins.recognizer.IflytekSpeech;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/**
 * The start: does the host's part for one SpeechAsrPlugin and prints what the web app would see.
 * Properties: -Dsaid words said to the iFlytek stand-in, -Dappid the app's iFlytek APPID, -Ddeny
 * to deny the audio permission, and -Dcalls, done in order: a @PluginMethod name, or one of the
 * host's and user's actions: say (the words are said now, not before the first call), tap (the
 * link in the dialog's error panel), wait (until the recognizer is done), destroyActivity.
 * It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechAsrExample {

    @Test
    public void run() throws Exception {
        String said = System.getProperty("said", "");
        String calls = System.getProperty("calls", "recognize");
        String appId = System.getProperty("appid");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (null != appId) {
            appId(activity, appId);
        }
        SpeechAsrPlugin plugin = new SpeechAsrPlugin();
        plugin.setActivity(activity);
        plugin.addListener("eventSpeechRecognize", data -> System.out.println("eventSpeechRecognize " + data));
        plugin.addListener("recognizeError", data -> System.out.println("recognizeError " + data));
        if (!calls.contains("say")) {
            SpeechRecognizer.say(said);
        }
        for (String name : calls.split(",")) {
            System.out.println("> " + name);
            if ("say".equals(name)) {
                SpeechRecognizer.say(said);
            } else if ("tap".equals(name)) {
                ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("textlink").performClick();
            } else if ("wait".equals(name)) {
                shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            } else if ("destroyActivity".equals(name)) {
                plugin.handleOnDestroy();
            } else {
                invoke(plugin, activity, name);
            }
            shadowOf(Looper.getMainLooper()).idle();
            printDialog();
        }
        System.out.println("> (time passes)");
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        printDialog();
    }

    /** As Capacitor relays a JS call: by name, to a @PluginMethod, answering a permission prompt. */
    private static void invoke(SpeechAsrPlugin plugin, Activity activity, String name) throws Exception {
        Method method = SpeechAsrPlugin.class.getMethod(name, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(name + " is no @PluginMethod");
        }
        PluginCall call = new PluginCall();
        Object request = shadowOf(activity).getLastRequestedPermission();
        method.invoke(plugin, call);
        if (request != shadowOf(activity).getLastRequestedPermission()) {
            boolean deny = null != System.getProperty("deny");
            System.out.println("audio permission prompt: " + (deny ? "denied" : "granted"));
            if (!deny) {
                grantAudio(activity);
            }
            plugin.handlePermissionResult();
        }
        System.out.println(name + ": " + (call.isResolved() ? "resolved"
                : null != call.getErrorMessage() ? "rejected " + call.getErrorMessage() : "no answer"));
    }

    /** The app's iFlytek APPID, in its manifest's meta-data. */
    static void appId(Activity activity, String appId) {
        Bundle metaData = new Bundle();
        metaData.putString(IflytekSpeech.META_APPID, appId);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** As on Android 13 and later, where external storage writes are never granted. */
    static void grantAudio(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (null != dialog) {
            System.out.println("  dialog " + (dialog.isShowing() ? "showing" : "not showing")
                    + ", textlink \"" + text(dialog, "textlink") + "\", errtxt \"" + text(dialog, "errtxt") + "\"");
        }
    }

    static String text(Dialog dialog, String tag) {
        return ((TextView) dialog.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }
}
