// Plain stand-in for iFlytek MSC's SpeechError: the error reported through onError.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(int errorCode, String description) {
        super(description + " (" + errorCode + ")");
    }
}
