// Stand-in for iFlytek's MSC speech SDK, which no registry serves: see README.
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

/**
 * iFlytek's recognition dialog: each show listens with the dialog's own recognizer. An error shows
 * the "error" panel, with "errtxt" and "textlink", in place of listening.
 */
public class RecognizerDialog extends Dialog {
    private final SpeechRecognizer mRecognizer;
    private final LinearLayout mErrorPanel;
    private final TextView mErrorText;
    private RecognizerDialogListener mListener;

    public RecognizerDialog(Context context, InitListener listener) {
        super(context);
        mRecognizer = SpeechRecognizer.createRecognizer(context, listener);
        mErrorText = textView(context, "errtxt");
        mErrorPanel = new LinearLayout(context);
        mErrorPanel.setTag("error");
        mErrorPanel.setOrientation(LinearLayout.VERTICAL);
        mErrorPanel.addView(mErrorText);
        mErrorPanel.addView(textView(context, "textlink"));
        setContentView(mErrorPanel);
    }

    private static TextView textView(Context context, String tag) {
        TextView view = new TextView(context);
        view.setTag(tag);
        return view;
    }

    public void setParameter(String key, String value) {
        mRecognizer.setParameter(key, value);
    }

    public void setListener(RecognizerDialogListener listener) {
        mListener = listener;
    }

    /** Shows the dialog, also again, and listens. */
    @Override
    public void show() {
        super.show();
        mErrorPanel.setVisibility(View.GONE);
        mRecognizer.startListening(new RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] data) {
            }

            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onResult(RecognizerResult result, boolean isLast) {
                mListener.onResult(result, isLast);
            }

            @Override
            public void onError(SpeechError error) {
                mErrorText.setText(error.toString());
                mErrorPanel.setVisibility(View.VISIBLE);
                mListener.onError(error);
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
        });
    }
}
