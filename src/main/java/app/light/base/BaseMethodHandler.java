/*
 * Base for handlers dispatched by method name; replyError gives every subclass one failure reply
 * carrying the app's errorMessage string, with both boolean flags false.
 */
package app.light.base;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppContextUtil;

import callback.ResultCallback;

/**
 * 方法调用处理器基类，统一集中错误回调逻辑。
 */
public abstract class BaseMethodHandler {

    /**
     * 参数无效时的统一错误反馈。
     */
    public void replyError(ResultCallback callback) {
        String msg = AppContextUtil.getApplication().getString(StringResIds.errorMessage);
        callback.onResult(false, false, msg);
    }

    /**
     * 子类各自处理对应的方法，返回 true 表示事件已消费。
     */
    public abstract boolean handle(String service, String method, JSONObject data, ResultCallback callback);
}
