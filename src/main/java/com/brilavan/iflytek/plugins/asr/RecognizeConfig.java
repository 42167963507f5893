/*
 * Holds no fields. The manager only stores an instance of it.
 */
package com.brilavan.iflytek.plugins.asr;

class RecognizeConfig {

}
