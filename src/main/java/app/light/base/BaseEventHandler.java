/*
 * Base for handlers dispatched by an int code rather than a method name; replyError sends the
 * app's errorMessage string as a failed result.
 */
package app.light.base;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppContextUtil;

import callback.ResultCallback;

/**
 * 事件处理器基类。
 */
public abstract class BaseEventHandler {

    /**
     * 统一兜底错误反馈。
     */
    public void replyError(ResultCallback callback) {
        String msg = AppContextUtil.getApplication().getString(StringResIds.errorMessage);
        callback.onResult(false, false, msg);
    }

    /**
     * 子类实现具体的事件处理逻辑。
     */
    public abstract boolean handle(String service, int code, JSONObject data, ResultCallback callback);
}
