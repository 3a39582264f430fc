/*
 * Drives the WeChat OpenSDK, the Alipay SDK, a mini-pay client and UnionPay on behalf of
 * PayBridgeHandler, which the constructor registers with the web engine. Results known at once go
 * straight to the ResultCallback. Results that arrive later are kept as ResultListener entries in
 * callbacks, keyed by prepayId, by login transaction or by the fixed keys "wxMinApp" and
 * "aliMinPay", for whatever receives the SDK responses to invoke. Alipay calls block, so they run
 * in submitTask and post their result back with postTask. The constructor does not assign the
 * static instance field, which must be set before WeChat events arrive.
 */
package app.pay;

import android.app.Activity;
import android.os.BaseBundle;
import android.text.TextUtils;

import app.light.base.StringResIds;

import callback.ResultCallback;
import callback.ResultListener;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.NavigationHelper;
import com.zk.app.api.WebEngineManager;

import minipay.MiniPayClient;
import minipay.MiniPayRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PayManager {

    /**
     * Shared manager read by PayBridgeHandler; nothing in this class assigns it.
     */
    public static PayManager instance;
    public final String appId;
    public final String originalId;
    /**
     * Created lazily by either the engine callback or getWxApi. Both check for null first, so only
     * the first to run creates and registers the API.
     */
    public IWXAPI wxApi;
    /**
     * Created on the first putCallback. A key reused before its listener is consumed replaces the
     * earlier listener, which matters for the fixed mini-program keys.
     */
    public HashMap callbacks;

    public PayManager(String wxId, String originId) {
        appId = wxId;
        originalId = originId;

        // The API is created here only when the callback's boolean argument is true and no API
        // exists yet.
        WebEngineManager.getInstance().addPendingCallback((b, obj) -> {
            if (b && wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(AppContextUtil.getApplication(), appId, true);
                wxApi.registerApp(appId);
            }
        });
        WebEngineManager.getInstance().addResponseListener(new PayBridgeHandler());
    }

    /**
     * Builds a query suffix from the entries of json, writing each key and value in string form
     * without escaping, in the object's iteration order. For {"a":1,"b":"x"} in that order the
     * result is "?a=1&b=x". A null or empty object gives "", which callers test to decide whether
     * to append anything.
     */
    public static String buildQuery(JSONObject json) {
        StringBuilder stringBuilder = new StringBuilder();
        if (json != null && !json.isEmpty()) {
            Set<Map.Entry<String, Object>> entries = json.entrySet();
            for (Map.Entry<String, Object> item : entries) {
                if (stringBuilder.length() == 0) {
                    stringBuilder.append("?").append(item.getKey()).append("=").append(item.getValue());
                } else {
                    stringBuilder.append("&").append(item.getKey()).append("=").append(item.getValue());
                }
            }
        }
        return stringBuilder.toString();

    }

    /**
     * authV2 waits for the Alipay flow to finish, so it runs inside submitTask and the result is
     * handed back through postTask. With no current activity, the noActivity text is posted
     * instead and no auth starts.
     */
    public static void aliAuth(final String authInfo, final ResultCallback callback) {
        AppContextUtil.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = NavigationHelper.getInstance().currentActivity();
                if (currentActivity == null) {
                    AppContextUtil.getInstance().postTask(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(false,false, AppContextUtil.getApplication().getString(StringResIds.noActivity));
                        }
                    });
                    return;
                }
                AuthTask authTask = new AuthTask(currentActivity);
                final Map<String, String> authResult = authTask.authV2(authInfo, true);
                AppContextUtil.getInstance().postTask(new Runnable() {
                    @Override
                    public void run() {
                        handleAuthResult(authResult, callback);
                    }
                });
            }
        });
    }

    /**
     * Success needs both resultStatus "9000" and result_code "200", and the cleaned auth_code is
     * then the value. Anything else, including a null map, returns the aliAuthFailed text.
     */
    public static void handleAuthResult(Map<String, String> authResult, ResultCallback callback) {
        String result_code;
        String auth_code;

        String resultStatus = null;
        if (authResult != null) {
            Set<String> keySet = authResult.keySet();
            String result = null;
            String memo = null;

            for (String key : keySet) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = authResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = authResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = authResult.get(key);
                }
            }

            // The result string is a list of key=value pairs joined by &, read by prefix below.
            String[] split = result.split("&");
            auth_code = null;
            result_code = null;

            // Each substring offset is the key length plus one for the equals sign: 14 + 1 = 15
            // for alipay_open_id, 9 + 1 = 10 for auth_code and 11 + 1 = 12 for result_code. For
            // "auth_code=abc&result_code=200" this yields "abc" and "200" before cleaning.
            for (String item : split) {
                if (item.startsWith("alipay_open_id")) {
                    AuthValueUtil.clean(item.substring(15, item.length()));
                } else if (item.startsWith("auth_code")) {
                    auth_code = item.substring(10, item.length());
                    auth_code = AuthValueUtil.clean(auth_code);
                } else if (item.startsWith("result_code")) {
                    result_code = item.substring(12, item.length());
                    result_code = AuthValueUtil.clean(result_code);
                }
            }
        } else {
            result_code = null;
            auth_code = null;
        }

        if (TextUtils.equals("9000", resultStatus) && TextUtils.equals("200", result_code)) {
            callback.onResult(true,false,auth_code);
        } else {
            callback.onResult(false,false, AppContextUtil.getApplication().getString(ResIds.aliAuthFailed));
        }
    }

    /**
     * Only resultStatus "9000" counts as success, with the raw result string as the value. Any
     * other status, or a null map, reports aliPayFailed followed by a full-width colon and the
     * result, which reads "null" when absent.
     */
    public static void handlePayResult(Map<String, String> res, ResultCallback callback) {
        String resultStatus = null;
        String result = null;
        if (res != null) {
            Set<String> keySet = res.keySet();
            String memo = null;

            for (String key : keySet) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = res.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = res.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = res.get(key);
                }
            }
        }

        if (TextUtils.equals("9000", resultStatus)) {
            callback.onResult(true,false,result);
        } else {
            callback.onResult(false,false, AppContextUtil.getApplication().getString(ResIds.aliPayFailed) + "：" + result);
        }
    }

    /**
     * Follows the same threading and no-activity handling as aliAuth, with payV2 in place of
     * authV2.
     */
    public static void aliPay(final String orderInfo, final ResultCallback callback) {
        AppContextUtil.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {

                Activity currentActivity = NavigationHelper.getInstance().currentActivity();
                if (currentActivity == null) {
                    AppContextUtil.getInstance().postTask(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(false,false, AppContextUtil.getApplication().getString(StringResIds.noActivity));
                        }
                    });
                    return;
                }
                PayTask alipay = new PayTask(currentActivity);
                final Map<String, String> data = alipay.payV2(orderInfo, true);
                AppContextUtil.getInstance().postTask(new Runnable() {
                    @Override
                    public void run() {
                        handlePayResult(data, callback);
                    }
                });
            }
        });
    }

    /**
     * Runs on the caller's thread. A non-zero return from startPay fails at once, with that code
     * appended to the unionPayFailed text. Only a zero return registers the handler for request id
     * 10 that reads the outcome.
     */
    public static void unionPay(final String tn, final ResultCallback callback) {
        final Activity currentActivity = NavigationHelper.getInstance().currentActivity();
        if (currentActivity == null) {
            callback.onResult(false,false, AppContextUtil.getApplication().getString(StringResIds.noActivity));
            return;
        }
        int result = UPPayAssistEx.startPay(currentActivity, null, null, tn, "00");
        if (result != 0) {
            callback.onResult(false,false, AppContextUtil.getApplication().getString(ResIds.unionPayFailed) + "：" + result);
        } else {
            NavigationHelper.getInstance().registerCallbackForId(10, (code, intent) -> {
                // failed starts true, so a null intent, missing extras, or an empty or unknown
                // pay_result all end in the unionPayFailed reply.
                boolean failed = true;
                if (intent != null) {
                    BaseBundle bundle = intent.getExtras();
                    if (bundle != null) {
                        String payResult = bundle.getString("pay_result");
                        if (payResult != null && payResult.length() > 0) {
                            // Matching ignores case, so "SUCCESS" also succeeds with tn as the
                            // value. "cancel" gives payCancelled, and "fail" leaves failed set.
                            payResult = payResult.toLowerCase();
                            if (payResult.equals("success")) {
                                callback.onResult(true,false,tn);
                                failed = false;
                            } else if (payResult.equals("fail")) {
                                failed = true;
                            } else if (payResult.equals("cancel")) {
                                callback.onResult(false,false,AppContextUtil.getApplication().getString(ResIds.payCancelled));
                                failed = false;
                            }
                        }
                    }
                }
                if (failed) {
                    callback.onResult(false,false, AppContextUtil.getApplication().getString(ResIds.unionPayFailed));
                }
            });
        }
    }


    /**
     * Creates and registers the API on the first call and returns the same object afterwards;
     * every WeChat request in this class goes through here.
     */
    public final IWXAPI getWxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(AppContextUtil.getApplication(), appId, true);
            wxApi.registerApp(appId);
        }
        return wxApi;
    }

    public final void wxPay(PayReq payReq, final ResultCallback callback) {
        // A listener is stored under prepayId only when sendReq succeeds; a refused request fails
        // at once with payFailed.
        boolean result = getWxApi().sendReq(payReq);
        if (result) {
            putCallback(payReq.prepayId, new ResultListener() {
                @Override
                public void setResult(Object o) {
                    // The response must be passed as an Integer error code. ERR_OK succeeds with 0
                    // as the value, ERR_USER_CANCEL gives payCancelled, and every other code gives
                    // payFailed.
                    int errCode = (int) o;
                    if (errCode == BaseResp.ErrCode.ERR_OK) {
                        callback.onResult(true,false,0);
                    } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        callback.onResult(false,false,AppContextUtil.getApplication().getString(ResIds.payCancelled));
                    } else if (errCode == BaseResp.ErrCode.ERR_COMM) {
                        callback.onResult(false,false,AppContextUtil.getApplication().getString(ResIds.payFailed));
                    } else {
                        callback.onResult(false,false,AppContextUtil.getApplication().getString(ResIds.payFailed));
                    }
                }
            });
        } else {
            callback.onResult(false,false,AppContextUtil.getApplication().getString(ResIds.payFailed));
        }
    }

    /**
     * A null key or listener is ignored, leaving nothing stored for that request.
     */
    public final void putCallback(String key, ResultListener listener) {
        if (key != null && listener != null) {
            if (this.callbacks == null) {
                this.callbacks = new HashMap();
            }

            // Held until its response arrives.
            this.callbacks.put(key, listener);
        }
    }

    public final void launchMiniApp(String dest, JSONObject param, final ResultCallback callback) {
        // A null origin id and a null type mean the configured originalId and the build-type
        // default are used.
        boolean sendReqSucc = launchWxMiniProgram(null, dest, param, null);
        if (sendReqSucc) {
            // A String result of "0000" succeeds with that value; anything else gives
            // miniAppFailed.
            putCallback("wxMinApp", new ResultListener() {
                @Override
                public void setResult(Object obj) {
                    String result = (String) obj;
                    if ("0000".equals(result)) {
                        callback.onResult(true,false,result);
                    } else {
                        callback.onResult(false,false,AppContextUtil.getApplication().getString(ResIds.miniAppFailed));
                    }
                }
            });
        } else {
            callback.onResult(false,false,AppContextUtil.getApplication().getString(ResIds.payFailed));
        }
    }

    /**
     * Returns only whether WeChat accepted the launch request.
     */
    public final boolean launchWxMiniProgram(String originAppId, String dest, JSONObject param, Integer miniType){
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // A given origin id overrides originalId.
        if (originAppId != null) {
            req.userName = originAppId; 	// 填小程序原始id
        } else {
            req.userName = originalId;
        }
        String query = buildQuery(param);
        // For example, dest "pages/pay" gives "pages/pay" with an empty param and "pages/pay?o=3"
        // with {"o":3}.
        req.path = query.isEmpty()? dest: dest + query; // 拉起小程序页面的可带参路径
        if (miniType != null) {
            // An explicit type is used unchanged. Otherwise debug builds use the preview type and
            // others the release type.
            req.miniprogramType = miniType;
        } else {
            req.miniprogramType = AppContextUtil.getInstance().isDebug() ? WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW : WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        }
        return getWxApi().sendReq(req);
    }

    /**
     * With no current activity it fails at once and sends nothing. Otherwise the request goes to
     * MiniPayClient and a listener is stored under "aliMinPay". A String result of "0000"
     * succeeds, and anything else gives aliPayFailed.
     */
    public final void aliMiniPay(String orderInfo, final ResultCallback callback) {
        Activity currentActivity = NavigationHelper.getInstance().currentActivity();
        if (currentActivity == null) {
            callback.onResult(false,false, AppContextUtil.getApplication().getString(StringResIds.noActivity));
            return;
        }
        MiniPayRequest request = new MiniPayRequest();
        request.type = "04";
        request.data = orderInfo;
        MiniPayClient.getInstance(currentActivity).send(request);
        putCallback("aliMinPay", new ResultListener() {
            @Override
            public void setResult(Object obj) {
                String result = (String) obj;
                if ("0000".equals(result)) {
                    callback.onResult(true,false,result);
                } else {
                    callback.onResult(false,false,AppContextUtil.getApplication().getString(ResIds.aliPayFailed));
                }
            }
        });
    }

    public final void wxLogin(final ResultCallback callback) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The current time in milliseconds serves as both the transaction and the listener key.
        // Two logins in the same millisecond therefore share one entry, and the later one replaces
        // the earlier.
        req.transaction = String.valueOf(System.currentTimeMillis());
        boolean sent = getWxApi().sendReq(req);
        if (sent) {
            putCallback(req.transaction, new ResultListener() {
                @Override
                public void setResult(Object obj) {
                    // Any non-null response counts as success and is passed on unchanged; null
                    // gives payFailed.
                    if (obj != null) {
                        callback.onResult(true,false,obj);
                    } else {
                        callback.onResult(false,false,AppContextUtil.getApplication().getString(ResIds.payFailed));
                    }
                }
            });
        } else {
            callback.onResult(false,false,AppContextUtil.getApplication().getString(ResIds.payFailed));
        }
    }
}
