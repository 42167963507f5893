/*
 * Drives SpeechAsrPlugin the way the host and user would, then checks the events the web app would
 * receive and what each PluginCall answered. Each test builds a fresh activity and plugin, queues
 * words with SpeechRecognizer.say, calls plugin methods, and advances the main looper: idle runs
 * only what is due now, while passTime runs every delayed recognizer callback. Both listeners
 * write to one list, so assertions see event order across event types. The RecognizerManager
 * singleton and the queued words outlive a test, so teardown destroys the manager.
 */
package com.brilavan.iflytek.plugins.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.brilavan.iflytek.plugins.recognizer.IflytekSpeech;
import com.getcapacitor.PluginCall;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechAsrPluginTest {
    /**
     * Shared by both listeners, so recognizeError and eventSpeechRecognize entries keep their
     * relative order.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private SpeechAsrPlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new SpeechAsrPlugin();
        plugin.setActivity(activity);
        plugin.addListener("eventSpeechRecognize", data -> events.add(data.toString()));
        plugin.addListener("recognizeError", data -> events.add(data.toString()));
    }

    @After
    public void tearDown() {
        // The manager is a singleton; without this, a recognizer from one test would carry into
        // the next.
        RecognizerManager.getInstance().destroy();
    }

    private void appId(String appId) {
        SpeechAsrExample.appId(activity, appId);
    }

    private void grantAudio() {
        SpeechAsrExample.grantAudio(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void passTime() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    /**
     * Every event must carry a "state" key; an error event has none, so getString throws and fails
     * the test.
     */
    private List<String> states() throws Exception {
        List<String> states = new ArrayList<>();
        for (String event : events) {
            states.add(new JSONObject(event).getString("state"));
        }
        return states;
    }

    /**
     * A minimal result with one word and one candidate; reusing an sn shows how the plugin handles
     * a repeated segment.
     */
    private static RecognizerResult result(int sn, String word) {
        return new RecognizerResult("{\"sn\":" + sn + ",\"ws\":[{\"cw\":[{\"w\":\"" + word + "\"}]}]}");
    }

    @Test
    public void recognizeShowsDialogAfterPermissionAndSendsTranscript() throws Exception {
        appId("demo");
        SpeechRecognizer.say("北京 到 上海");
        PluginCall call = new PluginCall();
        plugin.recognize(call);
        // Granting must come before the permission callback runs, because handlePermissionResult
        // replays the last requested callback with this call.
        grantAudio();
        plugin.handlePermissionResult();
        idle();
        assertTrue(call.isResolved());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Three words take 1500 ms, then the end-of-speech silence; only after all of that does
        // the dialog close.
        passTime();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("{\"state\":\"complete\",\"data\":\"北京\"}", "{\"state\":\"complete\",\"data\":\"北京到\"}",
                "{\"state\":\"end\"}", "{\"state\":\"complete\",\"data\":\"北京到上海\"}"), events);
    }

    @Test
    public void recognizeRejectsWhenAudioPermissionDenied() throws Exception {
        PluginCall call = new PluginCall();
        plugin.recognize(call);
        // With no grant, the callback sees the permission still missing and rejects without
        // opening a dialog.
        plugin.handlePermissionResult();

        assertEquals("Audio permission was denied", call.getErrorMessage());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogErrorShowsRetryLinkThatListensAgain() {
        appId("demo");
        grantAudio();
        plugin.recognize(new PluginCall());
        // Nothing was said, so the session ends after the begin-of-speech silence with the
        // no-speech error, and the dialog offers its retry link.
        passTime();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("点击弹窗，开启倾听", SpeechAsrExample.text(dialog, "textlink"));
        assertEquals("您好像没有说话哦...", SpeechAsrExample.text(dialog, "errtxt"));

        // Words must be queued before the tap, since a session hears only what was said before it
        // began.
        SpeechRecognizer.say("你好");
        dialog.getWindow().getDecorView().findViewWithTag("textlink").performClick();
        idle();
        assertTrue(dialog.isShowing());
        passTime();
        assertEquals("{\"state\":\"complete\",\"data\":\"你好\"}", events.get(events.size() - 1));
    }

    @Test
    public void recognizeWithoutAppIdSendsInitError() throws Exception {
        grantAudio();
        // Without an APPID no utility exists, so createRecognizer reports a nonzero code through
        // onInit.
        plugin.recognize(new PluginCall());

        JSONObject error = new JSONObject(events.get(0));
        assertTrue(error.getInt("code") != 0);
        assertEquals("startRecognize onInit:" + error.getInt("code"), error.getString("message"));
    }

    @Test
    public void resetRecognizeListensAndASecondCallDiscardsTheSession() throws Exception {
        appId("demo");
        SpeechRecognizer.say("你好 世界");
        PluginCall call = new PluginCall();
        plugin.resetRecognize(call);
        passTime();
        assertTrue(call.isResolved());
        // Each word gives a volume event, then one end, then a result for each word; the final
        // complete carries both words joined.
        assertEquals(List.of("start", "listening", "listening", "end", "complete", "end", "complete"), states());
        // "你好" is two characters of three UTF-8 bytes each, so min(30, 6) gives an amplitude of 6.
        assertEquals(6, new JSONObject(events.get(1)).getInt("amplitude"));
        assertEquals("你好世界", new JSONObject(events.get(6)).getString("data"));

        events.clear();
        SpeechRecognizer.say("再见");
        // The first session takes the queued words, so the second call's session hears nothing,
        // and only a single start event is expected.
        plugin.resetRecognize(new PluginCall());
        idle();
        plugin.resetRecognize(new PluginCall());
        passTime();
        assertEquals(List.of("start"), states());
    }

    @Test
    public void stopKeepsTheResultAndCancelDropsIt() throws Exception {
        appId("demo");
        SpeechRecognizer.say("你好");
        plugin.resetRecognize(new PluginCall());
        idle();
        PluginCall stop = new PluginCall();
        plugin.stop(stop);
        passTime();
        assertTrue(stop.isResolved());
        // Stopping ends listening, yet the queued results are still delivered, so complete follows
        // the end events.
        assertEquals(List.of("start", "end", "end", "complete"), states());

        events.clear();
        SpeechRecognizer.say("再见");
        plugin.resetRecognize(new PluginCall());
        idle();
        PluginCall cancel = new PluginCall();
        // Cancelling clears the session, so every callback posted for it is dropped and only start
        // remains.
        plugin.cancel(cancel);
        passTime();
        assertTrue(cancel.isResolved());
        assertEquals(List.of("start"), states());
    }

    @Test
    public void destroyResolvesAndResetRecognizeWorksAgain() throws Exception {
        appId("demo");
        plugin.resetRecognize(new PluginCall());
        idle();
        PluginCall call = new PluginCall();
        // A later resetRecognize must build a working recognizer again after this.
        plugin.destroy(call);
        assertTrue(call.isResolved());

        events.clear();
        SpeechRecognizer.say("你好");
        plugin.resetRecognize(new PluginCall());
        passTime();
        assertEquals("{\"state\":\"complete\",\"data\":\"你好\"}", events.get(events.size() - 1));
    }

    @Test
    public void activityDestroyedDismissesShowingDialog() {
        appId("demo");
        grantAudio();
        plugin.recognize(new PluginCall());
        idle();
        plugin.handleOnDestroy();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void transcriptKeepsSnOrderAndReplacesARepeatedSnInPlace() {
        // sn 1 and 2 make "你好世界"; a second sn 1 replaces the first segment in place, giving "您好世界"
        // rather than an appended word.
        plugin.parseRecognizeResult(result(1, "你好"), false);
        plugin.parseRecognizeResult(result(2, "世界"), false);
        plugin.parseRecognizeResult(result(1, "您好"), false);
        plugin.parseRecognizeResult(null, true);

        assertEquals(3, events.size());
        assertEquals("{\"state\":\"complete\",\"data\":\"您好世界\"}", events.get(2));
    }

    @Test
    public void iflytekResultTakesTheFirstCandidateOfEachWord() {
        RecognizerResult result = new RecognizerResult(
                "{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"北京\"},{\"w\":\"背景\"}]},{\"cw\":[{\"w\":\"到\"}]}]}");
        assertEquals("北京到", IflytekSpeech.parseRecognizeResult(result));
        // Unparseable JSON yields an empty string instead of an exception.
        assertEquals("", IflytekSpeech.parseRecognizeResult(new RecognizerResult("not json")));
    }

    @Test
    public void recognizerLanguageFollowsTheDefaultLocale() throws Exception {
        appId("demo");
        // The recognizer is private to the manager; reflection reads it to check the parameters
        // that were set.
        Field iat = RecognizerManager.class.getDeclaredField("mIat");
        iat.setAccessible(true);
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            plugin.resetRecognize(new PluginCall());
            SpeechRecognizer recognizer = (SpeechRecognizer) iat.get(RecognizerManager.getInstance());
            assertEquals("zh_cn", recognizer.getParameter(SpeechConstant.LANGUAGE));
            assertEquals("mandarin", recognizer.getParameter(SpeechConstant.ACCENT));

            // Destroying between runs makes the second resetRecognize start from a destroyed
            // manager, so the French locale's parameters are read from a fresh setup.
            RecognizerManager.getInstance().destroy();
            Locale.setDefault(Locale.FRANCE);
            plugin.resetRecognize(new PluginCall());
            recognizer = (SpeechRecognizer) iat.get(RecognizerManager.getInstance());
            assertEquals("en_us", recognizer.getParameter(SpeechConstant.LANGUAGE));
            // For a French default locale the accent stays unset.
            assertNull(recognizer.getParameter(SpeechConstant.ACCENT));
        } finally {
            // The default locale is global to the JVM, so it is restored even if an assertion
            // fails.
            Locale.setDefault(locale);
        }
    }
}
