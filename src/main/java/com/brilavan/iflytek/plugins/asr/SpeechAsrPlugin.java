/*
 * Exposes iFlytek speech recognition to Capacitor JavaScript by two paths. recognize shows the
 * SDK's RecognizerDialog, while resetRecognize runs a recognizer with no dialog through
 * RecognizerManager. Both paths resolve the call at once and report only through events:
 * eventSpeechRecognize carries a state and, for results, the text joined so far, while
 * recognizeError carries a code and a message. Results from either path go to
 * parseRecognizeResult, which gathers segments in mIatResults, and recognize and resetRecognize
 * clear it first. stop, cancel and destroy act only on the manager's recognizer, never on the
 * dialog.
 */
package com.brilavan.iflytek.plugins.asr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavan.iflytek.plugins.SpeechStateEnum;
import com.brilavan.iflytek.plugins.recognizer.IflytekSpeech;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speech recognize to capacitor with iFlytek native UI
 */
@CapacitorPlugin(
        name = "SpeechAsr",
        permissions = {
                @Permission(
                        alias = "audio",
                        strings = {
                                Manifest.permission.RECORD_AUDIO
                        }
                ),
                @Permission(
                        alias = "storage",
                        strings = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }
                )
        }
)
public class SpeechAsrPlugin extends Plugin {
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    // Replaced on every recognize; a showing one is dismissed first.
    private RecognizerDialog mIatDialog;
    // These three views are found by tag in initIatDialogView and stay null until it runs.
    private LinearLayout mLinearLayout;
    private TextView tv_error;
    private TextView tv_textlink;

    // 引擎类型
    private String mEngineType = "cloud";
    // Must stay "json", because parseRecognizeResult reads the sn field from the result string.
    private String resultType = "json";

    // Event names that JavaScript subscribes to; state events and error events are kept apart.
    private static final String EVENT_SPEECH_RECOGNIZE = "eventSpeechRecognize";
    private static final String EVENT_RECOGNIZE_ERROR = "recognizeError";

    @Override
    public void load() {
    }

    /**
     * 开始语音识别
     *
     * @param call call
     */
    @PluginMethod
    public void recognize(PluginCall call) {
        // Cleared before the permission check, so text from an earlier session is not joined onto
        // the new one.
        mIatResults.clear();
        if (getPermissionState("audio") != PermissionState.GRANTED) {
            // Asks for every declared alias, audio and storage, but the callback decides only on
            // audio.
            requestAllPermissions(call, "startRecognizePermission");
        } else {
            startRecognizeNativeUI(call);
        }
    }

    // 显示讯飞识别界面并开始识别
    private void startRecognizeNativeUI(PluginCall call) {
        // Initialises the SDK on every call, before the dialog is built.
        RecognizerManager.getInstance().init(getContext());
        if (null != mIatDialog && mIatDialog.isShowing()) {
            mIatDialog.dismiss();
        }
        // A new dialog is built on each call. Its init listener turns a failed init into a
        // recognizeError event holding the error code. setParam must follow this line because it
        // writes to mIatDialog.
        mIatDialog = new RecognizerDialog(getActivity(), new InitListener() {
            @Override
            public void onInit(int errorCode) {
                if (errorCode != ErrorCode.SUCCESS) {
                    Logger.debug(getLogTag(), "startRecognize ret error " + errorCode);
                    JSObject recognizeResult = new JSObject();
                    recognizeResult.put("code", errorCode);
                    recognizeResult.put("message", "startRecognize onInit:" + errorCode);
                    notifyListeners(EVENT_RECOGNIZE_ERROR, recognizeResult);
                }
            }
        });

        // 设置参数
        setParam();

        mIatDialog.setListener(new RecognizerDialogListener() {
            @Override
            public void onResult(RecognizerResult results, boolean islast) {
                // The dialog is closed on the first result, final or not, and the text is then
                // parsed.
                if (null != mIatDialog && mIatDialog.isShowing()) {
                    mIatDialog.dismiss();
                }
                parseRecognizeResult(results, islast);
            }

            @Override
            public void onError(SpeechError error) {
                // Dialog errors only reset the hint text; no recognizeError event is sent from
                // this path.
                if (tv_textlink != null) {
                    tv_textlink.setText("点击弹窗，开启倾听");
                }
                if (tv_error != null) {
                    if (tv_error.getText().toString().contains("您好像没有说话哦...")) {
                        tv_error.setText("您好像没有说话哦...");
                    }
                }
            }
        });
        mIatDialog.show();
        // Runs after show, since it looks the custom views up in the dialog window.
        initIatDialogView();
        // Resolves right away; text arrives later through eventSpeechRecognize.
        call.resolve();
    }

    /**
     * 参数设置
     */
    public void setParam() {

        //清空参数
        mIatDialog.setParameter(SpeechConstant.PARAMS, "");
        //设置听写引擎
        mIatDialog.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
        //设置返回结果格式
        mIatDialog.setParameter(SpeechConstant.RESULT_TYPE, resultType);
        //设置语言
        mIatDialog.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        //设置语言区域
        mIatDialog.setParameter(SpeechConstant.ACCENT, "mandarin");
        //是否显示话术
        mIatDialog.setParameter(SpeechConstant.VIEW_TIPS_PLAIN, "false");
        //前端点：静音超时时间，即用户多长时间不说话则当做超时处理
        mIatDialog.setParameter(SpeechConstant.VAD_BOS, "3000");
        //后端点:后端点静音检测时间,即用户停止说话多长时间内即认为不再输入,
        //自动停止录音
        mIatDialog.setParameter(SpeechConstant.VAD_EOS, "1000");
        //设置标点符号,设置为"0"返回结果无标点，设置为"1"返回结果有标点
        mIatDialog.setParameter(SpeechConstant.ASR_PTT, "0");
    }

    /**
     * 初始化识别面板
     */
    private void initIatDialogView() {
        // The views are found by tag, not by id, so this depends on the tags "textlink", "errtxt"
        // and "error" in the SDK's dialog layout.
        tv_textlink = mIatDialog.getWindow().getDecorView().findViewWithTag("textlink");
        tv_error = mIatDialog.getWindow().getDecorView().findViewWithTag("errtxt");
        mLinearLayout = mIatDialog.getWindow().getDecorView().findViewWithTag("error");
        // Tapping the error area while it is visible restores the example hint and shows the
        // dialog again to listen anew.
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLinearLayout.getVisibility() == View.VISIBLE) {
                    tv_textlink.setText("示例：北京 到 上海");
                    mIatDialog.show();
                }
            }
        });
        tv_textlink.setText("示例：北京 到 上海");
        // setFlags replaces every paint flag, so only SUBPIXEL_TEXT_FLAG remains on this text.
        tv_textlink.getPaint().setFlags(Paint.SUBPIXEL_TEXT_FLAG);
        // Tapping the link also re-shows the dialog for a new attempt.
        tv_textlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tv_textlink.setText("示例：北京 到 上海");
                mIatDialog.show();
            }
        });
    }

    /**
     * 语音识别，重置开始输入
     */
    @PluginMethod
    public void resetRecognize(PluginCall call) {
        // Drops earlier segments so the new transcript starts empty.
        mIatResults.clear();

        // Uses the path with no dialog, which toggles. If the manager is already listening, this
        // call cancels the session instead of restarting it.
        startRecognizeNative(call);
    }

    /**
     * 停止语音识别
     */
    @PluginMethod
    public void stop(PluginCall call) {
        // Acts only on the manager's recognizer and does nothing if none has been created; the
        // dialog keeps running.
        RecognizerManager.getInstance().stop();
        call.resolve();
    }

    /**
     * 取消语音识别
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        RecognizerManager.getInstance().cancel();
        call.resolve();
    }

    /**
     * 停止语音识别，释放资源
     */
    @PluginMethod
    public void destroy(PluginCall call) {
        // Releases the recognizer and clears its listener; a later resetRecognize builds both
        // again.
        RecognizerManager.getInstance().destroy();
        call.resolve();
    }

    // Runs when the permission prompt returns; only the audio alias decides whether recognition
    // starts.
    @PermissionCallback
    private void startRecognizePermission(PluginCall call) {
        if (getPermissionState("audio") == PermissionState.GRANTED) {
            startRecognizeNativeUI(call);
        } else {
            call.reject("Audio permission was denied");
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Dismisses a showing dialog before the plugin's own teardown runs.
        if (null != mIatDialog && mIatDialog.isShowing()) {
            mIatDialog.dismiss();
        }

        super.handleOnDestroy();
    }

    /**
     * Common denial code path for a plugin call
     *
     * @return boolean true if denied, false otherwise.
     */
    private boolean handleDenied(PluginCall savedCall, int[] grantResults) {
        // Rejects the call and returns true on the first denied entry; an empty array returns
        // false.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                savedCall.reject("Location permission was denied");
                return true;
            }
        }

        return false;
    }

    /**
     * 开始语音识别
     */
    private void startRecognizeNative(PluginCall savedCall) {
        RecognizerManager.getInstance().init(getContext());

        RecognizerManager.getInstance().setRecognizeConfig(new RecognizeConfig()); //识别配置
        // A new listener on each call turns SDK callbacks into events. Its one recognizeResult
        // object is reused across callbacks, so a key set earlier, such as amplitude, stays in
        // later START and END events.
        RecognizerManager.getInstance().setIRecognizerListener(new IRecognizerListener(){
            JSObject recognizeResult = new JSObject();

            /**
             * 事件回调
             * 科大讯飞在识别过程中，会连续回调事件
             * @param eventType
             * @param i
             * @param i1
             * @param bundle
             */
            @Override
            public void onEvent(int eventType, int i, int i1, Bundle bundle) {
                // Only logs; no event reaches JavaScript.
                Logger.debug(getLogTag(), String.format("onEvent =  i = %d, i1 = %d  i2 = %d", eventType, i, i1));
            }

            /**
             * 返回语音识别的结果
             * @param recognizerResult
             * @param isLast
             */
            @Override
            public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                Logger.debug(getLogTag(), "onResult = " + recognizerResult.getResultString());
                parseRecognizeResult(recognizerResult, isLast);
            }

            /**
             * 语音识别错误回调
             * @param speechError
             */
            @Override
            public void onError(SpeechError speechError) {
                Logger.debug(getLogTag(), "onError = " + speechError.toString());
                // Sends a fresh object, so error payloads never carry state or amplitude.
                JSObject recognizeResult = new JSObject();
                recognizeResult.put("code", speechError.getErrorCode());
                recognizeResult.put("message", speechError.getErrorDescription());
                notifyListeners(EVENT_RECOGNIZE_ERROR, recognizeResult);
            }

            /**
             * 语音识别结束时调用
             */
            @Override
            public void onEndOfSpeech() {
                Logger.debug(getLogTag(), "state = end");
                // Marks the end of speech input, separate from the END sent when a final result is
                // parsed.
                recognizeResult.put("state", SpeechStateEnum.END);
                notifyListeners(EVENT_SPEECH_RECOGNIZE, recognizeResult);
            }

            /**
             * 音量回调
             * @param value 音量
             * @param event 事件
             */
            @Override
            public void onVolumeChanged(int value, byte[] event) {
                Logger.debug(getLogTag(), "state = changed");
                // Each volume callback sends LISTENING with the current amplitude value.
                recognizeResult.put("state", SpeechStateEnum.LISTENING);
                recognizeResult.put("amplitude", value);
                notifyListeners(EVENT_SPEECH_RECOGNIZE, recognizeResult);
            }

            /**
             * 语音识别开始时调用
             */
            @Override
            public void onBeginOfSpeech() {
                Logger.debug(getLogTag(), "state = start");
                recognizeResult.put("state", SpeechStateEnum.START);
                notifyListeners(EVENT_SPEECH_RECOGNIZE, recognizeResult);
            }

            @Override
            public void onInit(int errorCode) {
                // Mirrors the dialog path: any non-success init code becomes a recognizeError
                // event.
                if (errorCode != ErrorCode.SUCCESS) {
                    Logger.debug(getLogTag(), "startRecognize ret error " + errorCode);
                    JSObject recognizeResult = new JSObject();
                    recognizeResult.put("code", errorCode);
                    recognizeResult.put("message", "startRecognize onInit:" + errorCode);
                    notifyListeners(EVENT_RECOGNIZE_ERROR, recognizeResult);
                }
            }
        });

        // Toggles rather than always starting, following clickMicRecognize in the manager.
        RecognizerManager.getInstance().clickMicRecognize(getContext());
        // Resolves before any speech is heard; results come only as events.
        savedCall.resolve();
    }

    /**
     * 解析语音识别的结果
     *
     * @param recognizerResult
     * @param isLast           是否语音识别结束
     */
    void parseRecognizeResult(RecognizerResult recognizerResult, boolean isLast) {
        // A null result sends no event and leaves mIatResults unchanged.
        if (null == recognizerResult) {
            return;
        }

        // A final segment sends END first, then the COMPLETE event below with the full text.
        if(isLast){
            JSObject recognizeResult = new JSObject();
            recognizeResult.put("state", SpeechStateEnum.END);
            notifyListeners(EVENT_SPEECH_RECOGNIZE, recognizeResult);
        }

        String text = IflytekSpeech.parseRecognizeResult(recognizerResult);

        String sn = null;
        // 获取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(recognizerResult.getResultString());
            // optString gives an empty string when sn is absent. If parsing throws, sn stays null;
            // the LinkedHashMap accepts either value as a key.
            sn = resultJson.optString("sn"); // sn 代表的是识别生成的一个序列码
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A repeated sn replaces its text but keeps its first position in iteration order.
        mIatResults.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        // Segments join in first-insertion order. For example, sn 1 with "北京" then sn 2 with "上海"
        // gives "北京上海".
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }

        JSObject recognizeResult = new JSObject();
        // Every parsed result, final or not, sends COMPLETE with all text so far, so JavaScript
        // receives the growing transcript each time.
        recognizeResult.put("state", SpeechStateEnum.COMPLETE);
        recognizeResult.put("data", resultBuffer.toString());
        notifyListeners(EVENT_SPEECH_RECOGNIZE, recognizeResult);
    }
}
