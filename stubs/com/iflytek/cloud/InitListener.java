// Plain stand-in for iFlytek MSC's InitListener: told the recogniser is ready (code 0).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
