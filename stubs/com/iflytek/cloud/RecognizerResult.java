// Stand-in for iFlytek's MSC speech SDK, which no registry serves: see README.
package com.iflytek.cloud;

/** One result of a session, as JSON. */
public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
