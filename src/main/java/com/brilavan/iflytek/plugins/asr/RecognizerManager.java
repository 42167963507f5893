/*
 * Drives one iFlytek SpeechRecognizer without the SDK dialog, held by a single shared manager. A
 * caller first sets the listener, then calls clickMicRecognize or startRecognize. The recognizer
 * is created lazily with that listener and given fresh parameters before each start. reset or
 * destroy tears it down, after which the next start creates a new one.
 */
package com.brilavan.iflytek.plugins.asr;

import android.content.Context;

import com.brilavan.iflytek.plugins.recognizer.IflytekSpeech;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.Locale;

/**
 * 描述：实现 SpeechRecognizer 语音识别输出状态（识别开始、识别结束）的监听，识别结果监听、识别错误的监听等
 */
class RecognizerManager {
    private static final String TAG = "RecognizerManager";

    /**
     * Null until the first start, and null again after reset or destroy. stop, cancel, destroy,
     * reset and clickMicRecognize check it before use.
     */
    private SpeechRecognizer mIat = null;
    // 语音识别配置
    private RecognizeConfig mRecognizeConfig;
    private IRecognizerListener mIRecognizerListener;


    /**
     * 监听器初始化，
     *
     * @param context context
     */
    void init(Context context) {
        IflytekSpeech.initSDK(context);
    }

    /**
     * The single instance is built when getInstance first reads this holder class.
     */
    static class SingletonHolder {
        static RecognizerManager sInstance = new RecognizerManager();
    }

    private RecognizerManager() {
    }


    static RecognizerManager getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * 识别结果监听器
     *
     * @param iRecognizerListener 输出状态（识别开始、识别结束）和识别结果
     */
    void setIRecognizerListener(IRecognizerListener iRecognizerListener) {
        this.mIRecognizerListener = iRecognizerListener;
    }

    void setRecognizeConfig(RecognizeConfig recognizeConfig) {
        this.mRecognizeConfig = recognizeConfig;
    }

    /**
     * 麦克风按钮点击语音识别事件
     */
    void clickMicRecognize(Context context) {
        // Acts as a toggle. While listening, a second click cancels and destroys the recognizer
        // instead of starting again.
        if (null != mIat && mIat.isListening()) {
            reset();
        } else {
            startRecognize(context);
        }
    }

    /**
     * 语音转文字开始识别
     */
    void startRecognize(Context context) {

        if (null == mIat) {
            // The listener passed here stays the init listener for this object's whole life.
            // Listeners set later are only handed to startListening.
            mIat = SpeechRecognizer.createRecognizer(context, mIRecognizerListener);
        }

        //如果正在识别，则不再次调用识别语音
        if (mIat.isListening()) {
            return;
        }

        //设置语音转文字识别的参数
        setParam();
        // Runs after setParam, so each session starts with parameters cleared and set again.
        mIat.startListening(mIRecognizerListener);
    }

    /**
     * 设置语音转文字识别参数
     */
    private void setParam() {
        // 清空参数
        mIat.setParameter(SpeechConstant.PARAMS, null);
        // 设置听写引擎
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        // 设置返回结果格式
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");

        mIat.setParameter(SpeechConstant.DOMAIN, "iat");
        // The choice follows the device locale: language "zh" gives Mandarin Chinese, and anything
        // else gives US English. For example, a French device gets en_us.
        if ("zh".equals(Locale.getDefault().getLanguage().toLowerCase())) {
            mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
            // 设置语言区域
            mIat.setParameter(SpeechConstant.ACCENT, "mandarin");
        } else {
            // 设置英文
            mIat.setParameter(SpeechConstant.LANGUAGE, "en_us");
        }
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter(SpeechConstant.VAD_BOS, "4000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
        // 自动停止录音
        mIat.setParameter(SpeechConstant.VAD_EOS, "1000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter(SpeechConstant.ASR_PTT, "1");
    }

    /**
     * 停止识别
     */
    void stop() {
        if (null != mIat) {
            mIat.stopListening();
        }
    }

    /**
     * 取消本次识别
     */
    void cancel() {
        if (null != mIat) {
            mIat.cancel();
        }
    }

    /**
     * 取消识别，释放资源
     */
    void destroy() {
        if (null != mIat) {
            mIat.cancel();
            mIat.destroy();
            // Nulling it makes the next startRecognize build a fresh recognizer.
            mIat = null;
        }

        if (null != mIRecognizerListener) {
            // Later starts pass whatever listener was set afterwards.
            mIRecognizerListener = null;
        }
    }

    /**
     * 重置实例
     */
    private void reset() {
        if (null != mIat) {
            mIat.cancel();
            mIat.destroy();
            mIat = null;
        }
    }
}
