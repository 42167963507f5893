package com.brilavan.iflytek.plugins.recognizer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.getcapacitor.Logger;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：讯飞语音 SDK 的初始化和识别结果解析
 */
public class IflytekSpeech {
    private static final String TAG = "IflytekSpeech";
    /**
     * The app gives its APPID as meta-data of its manifest's application under this name.
     */
    public static final String META_APPID = "IFLYTEK_APPID";

    /**
     * 初始化讯飞 SDK。An app without an APPID gets no utility, and recognizers then report an
     * init error.
     *
     * @param context context
     */
    public static void initSDK(Context context) {
        String appId = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (null != metaData) {
                appId = metaData.getString(META_APPID);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, "initSDK: " + e.getMessage());
        }
        SpeechUtility.createUtility(context, SpeechConstant.APPID + "=" + (null == appId ? "" : appId));
    }

    /**
     * 解析一次识别结果：每个词取第一个候选词，按顺序拼接
     *
     * @param recognizerResult 识别结果
     * @return 文本，JSON 无法解析时为空字符串
     */
    public static String parseRecognizeResult(RecognizerResult recognizerResult) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(recognizerResult.getResultString()).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                text.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "parseRecognizeResult: " + e.getMessage());
            return "";
        }
        return text.toString();
    }
}
