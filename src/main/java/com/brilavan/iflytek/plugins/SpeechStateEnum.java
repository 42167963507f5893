/*
 * Lists the speech states reported to JavaScript, each constant overriding toString to return a
 * lowercase word such as "listening" or "complete". The recognizer plugin puts these constants as
 * the "state" value of its eventSpeechRecognize events.
 */
package com.brilavan.iflytek.plugins;

public enum SpeechStateEnum {
    /**
     * 开始合成/识别
     */
    START {
        public String toString() {
            return "start";
        }
    },

    /**
     * 正在识别
     */
    LISTENING {
        public String toString() {
            return "listening";
        }
    },

    /**
     * 识别结束/合成结束
     */
    END {
        // The recognizer sends END both from onEndOfSpeech and just before it parses a final
        // result.
        public String toString() {
            return "end";
        }
    },
    //语音合成相关的状态
    /**
     * 合成进度
     */
    PROGRESS {
        public String toString() {
            return "progress";
        }
    },
    /**
     * 暂停合成
     */
    PAUSE {
        public String toString() {
            return "pause";
        }
    },

    /**
     * 继续合成
     */
    RESUME {
        public String toString() {
            return "resume";
        }
    },

    /**
     * 合成完成
     */
    COMPLETE {
        public String toString() {
            return "complete";
        }
    };


}
