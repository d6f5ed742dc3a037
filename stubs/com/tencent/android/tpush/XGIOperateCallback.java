// Plain stand-in for Tencent XG push's XGIOperateCallback: the result of a (un)register call.
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
