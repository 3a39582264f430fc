// Stand-in for the Heytap (OPPO) push SDK's result callback: the members AppPushManager implements.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerId, String packageName, String message);

    void onUnRegister(int code, String packageName, String message);

    void onSetPushTime(int code, String result);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String message, String packageName, String detail);
}
