// Stand-in for iFlytek's MSC speech SDK, which no registry serves: see README.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recognizes the words said to it with {@link #say}, in place of a microphone and iFlytek's cloud.
 * A session hears what was said since the previous session began and reports it on the main
 * looper as time passes: begin, a volume for each word, end, then one JSON result for each word.
 */
public class SpeechRecognizer {
    /** No utility: the app gave no APPID. */
    private static final int ERROR_NO_UTILITY = 29999;
    private static final int ERROR_NO_SPEECH = 10118;
    /** How long one word takes to say. */
    private static final long WORD_MILLIS = 500;
    private static final List<String> sSaid = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<>();
    private Object mSession;
    private boolean mListening;

    private SpeechRecognizer() {
    }

    /** The microphone's part: words said, separated by spaces, for the next session to hear. */
    public static synchronized void say(String words) {
        sSaid.addAll(Arrays.asList(words.trim().split("\\s+")));
        sSaid.remove("");
    }

    private static synchronized List<String> hear() {
        List<String> words = new ArrayList<>(sSaid);
        sSaid.clear();
        return words;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (null != listener) {
            listener.onInit(null == SpeechUtility.getUtility() ? ERROR_NO_UTILITY : ErrorCode.SUCCESS);
        }
        return new SpeechRecognizer();
    }

    /** PARAMS with no value clears every parameter. */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && (null == value || value.isEmpty())) {
            mParams.clear();
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return mParams.get(key);
    }

    public boolean isListening() {
        return mListening;
    }

    public int startListening(final RecognizerListener listener) {
        final Object session = mSession = new Object();
        if (null == SpeechUtility.getUtility()) {
            post(session, 0, () -> listener.onError(new SpeechError(ERROR_NO_UTILITY, "SDK not initialised: no APPID")));
            return ERROR_NO_UTILITY;
        }
        final List<String> words = hear();
        mListening = true;
        post(session, 0, listener::onBeginOfSpeech);
        long time = 0;
        for (String word : words) {
            byte[] audio = word.getBytes(StandardCharsets.UTF_8);
            time += WORD_MILLIS;
            post(session, time, () -> {
                if (mListening) {
                    listener.onVolumeChanged(Math.min(30, audio.length), audio);
                }
            });
        }
        // Silence ends the session: before any word after VAD_BOS, after the last word after VAD_EOS.
        time += words.isEmpty() ? millis(SpeechConstant.VAD_BOS, 5000) : millis(SpeechConstant.VAD_EOS, 1800);
        post(session, time, () -> {
            mListening = false;
            if (words.isEmpty()) {
                listener.onError(new SpeechError(ERROR_NO_SPEECH, "您好像没有说话哦..."));
            } else {
                listener.onEndOfSpeech();
            }
        });
        for (int i = 0; i < words.size(); i++) {
            final boolean last = i == words.size() - 1;
            final RecognizerResult result = new RecognizerResult(toJson(i + 1, last, words.get(i)));
            post(session, time, () -> listener.onResult(result, last));
        }
        return ErrorCode.SUCCESS;
    }

    private long millis(String key, long otherwise) {
        try {
            return Long.parseLong(mParams.get(key));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Listening ends; what was heard is still recognized. */
    public void stopListening() {
        mListening = false;
    }

    /** The session ends and reports nothing more. */
    public void cancel() {
        mSession = null;
        mListening = false;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private void post(final Object session, long delayMillis, final Runnable callback) {
        mHandler.postDelayed(() -> {
            if (session == mSession) {
                callback.run();
            }
        }, delayMillis);
    }

    /** iFlytek's result JSON: sn, ls, and the words, each with its candidates. */
    private static String toJson(int sn, boolean last, String word) {
        try {
            JSONObject candidate = new JSONObject().put("w", word).put("sc", 0);
            JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(candidate));
            return new JSONObject().put("sn", sn).put("ls", last).put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
