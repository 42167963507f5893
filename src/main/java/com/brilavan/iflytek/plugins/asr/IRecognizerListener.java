package com.brilavan.iflytek.plugins.asr;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;

/**
 * 描述：连接识别输出状态（识别开始、识别结束）和识别结果
 */
interface IRecognizerListener extends RecognizerListener, InitListener {

}
