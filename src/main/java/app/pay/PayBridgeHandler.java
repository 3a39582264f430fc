/*
 * Turns numbered bridge events into WeChat, Alipay and UnionPay calls on PayManager and reports
 * each outcome through the caller's ResultCallback. The event type picks a branch: the WeChat
 * events 101 to 105 first check that WeChat is installed, and every event that needs arguments
 * falls back to replyError when json is null. Some branches answer at once from the return value
 * of sendReq or launchWxMiniProgram. Others hand the callback to PayManager, which answers later
 * when the external SDK reports back. PayManager.instance must already be set, since the WeChat
 * branches and event 112 read it.
 */
package app.pay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.light.base.BaseEventHandler;

import callback.ResultCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.FileCacheHelper;

/**
 * Created and registered as a response listener by the PayManager constructor.
 */
public final class PayBridgeHandler extends BaseEventHandler {
    /**
     * Returns true for event types 100 to 105, 110 to 112 and 123, including those whose result
     * arrives later. Any other type returns false without touching the callback, so the caller can
     * offer the event elsewhere.
     */
    @Override
    public final boolean handle(String id, int eventType, JSONObject json, final ResultCallback callback) {
        switch (eventType) {
            case 100:
                // Event 100 always succeeds, and the value it carries is whether WeChat is
                // installed. getWxApi creates and registers the API on first use, so this check
                // also sets it up.
                callback.onResult(true, false, PayManager.instance.getWxApi().isWXAppInstalled());
                break;
            case 101:
                // A missing WeChat app fails the event straight away with the wechatNotInstalled
                // text, so no request is built. Events 102 to 105 repeat this guard.
                if (!PayManager.instance.getWxApi().isWXAppInstalled()) {
                    callback.onResult(false, false, AppContextUtil.getApplication().getString(ResIds.wechatNotInstalled));
                    break;
                }
                // No reply here: wxLogin keeps the callback in a listener keyed by the login
                // transaction and answers only when that listener is invoked.
                PayManager.instance.wxLogin(callback);
                break;
            case 102:
                if (!PayManager.instance.getWxApi().isWXAppInstalled()) {
                    callback.onResult(false, false, AppContextUtil.getApplication().getString(ResIds.wechatNotInstalled));
                    break;
                }
                if (json != null) {
                    // Each field is copied from the lower-case key of the order object. A missing
                    // key leaves the field null, and no field is checked here.
                    PayReq payReq = new PayReq();
                    payReq.appId = json.getString("appid");
                    payReq.partnerId = json.getString("partnerid");
                    payReq.prepayId = json.getString("prepayid");
                    payReq.nonceStr = json.getString("noncestr");
                    payReq.timeStamp = json.getString("timestamp");
                    payReq.packageValue = json.getString("package");
                    payReq.sign = json.getString("sign");
                    // The outcome arrives later through the listener that wxPay stores under
                    // payReq.prepayId.
                    PayManager.instance.wxPay(payReq, callback);
                    break;
                }
                replyError(callback);
                break;
            case 103:
                if (!PayManager.instance.getWxApi().isWXAppInstalled()) {
                    callback.onResult(false, false, AppContextUtil.getApplication().getString(ResIds.wechatNotInstalled));
                    break;
                }
                if (json != null) {
                    String dest = json.getString("dest");
                    // param may be null; buildQuery then returns an empty string and dest is used
                    // unchanged as the page path.
                    JSONObject param = json.getJSONObject("param");
                    PayManager.instance.launchMiniApp(dest, param, callback);
                    break;
                }
                replyError(callback);
                break;
            case 104:
                if (!PayManager.instance.getWxApi().isWXAppInstalled()) {
                    callback.onResult(false, false, AppContextUtil.getApplication().getString(ResIds.wechatNotInstalled));
                    break;
                }
                if (json != null) {
                    String type = json.getString("type");
                    String content = json.getString("content");
                    byte[] imageBytes = json.getBytes("imageBytes");
                    // isCycle true shares to the timeline, and anything else, including a missing
                    // key, shares to a chat session.
                    int scene = json.getBooleanValue("isCycle") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    String webUrl = json.getString("webUrl");
                    String dest = json.getString("dest");
                    JSONObject param = json.getJSONObject("param");
                    PayManager manager = PayManager.instance;
                    boolean shareSucc;
                    WXMediaMessage.IMediaObject mediaObject = null;
                    // Only "web" and "miniApp" build a media object. Any other type, or none,
                    // leaves mediaObject null and reports shareFailed without sending anything.
                    if ("web".equals(type)) {
                        WXWebpageObject webpageObj = new WXWebpageObject();
                        webpageObj.webpageUrl = webUrl;
                        mediaObject = webpageObj;
                    } else if ("miniApp".equals(type)) {
                        String query = PayManager.buildQuery(param);
                        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                        miniProgramObj.userName = manager.originalId;     // 小程序原始id
                        // For example, dest "pages/home" with param {"id":7} gives the path
                        // "pages/home?id=7".
                        miniProgramObj.path = query.length() > 0? dest + query: dest;            //小程序页面路径；
                        // Debug builds use the preview type and others the release type, the
                        // same rule as launchWxMiniProgram.
                        miniProgramObj.miniprogramType = AppContextUtil.getInstance().isDebug()? WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW : WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                        miniProgramObj.webpageUrl = "https://www.baidu.com/";
                        mediaObject = miniProgramObj;
                    }
                    if (mediaObject == null) {
                        // unsupported share type
                        shareSucc = false;
                    } else {
                        WXMediaMessage msg = new WXMediaMessage(mediaObject);
                        // The one content string serves as both title and description.
                        msg.title = content;
                        msg.description = content;

                        // Thumbnails are set only for chat-session shares; timeline shares are
                        // sent without thumbData.
                        if (scene == SendMessageToWX.Req.WXSceneSession) {
                            // The supplied image is used only when it is below 128 * 1024 = 131072
                            // bytes. A 200000-byte image, or no image, falls back to the launcher
                            // icon.
                            if (imageBytes != null && imageBytes.length < 128 * 1024) {
                                msg.thumbData = imageBytes;
                            } else {
                                // fall back to the launcher icon as thumbnail
                                try {
                                    // A result of 0 is treated as not found, so the drawable
                                    // lookup is tried after the mipmap one, and no icon is decoded
                                    // if both give 0.
                                    int resRef = FileCacheHelper.getInstance().readInt("mipmap", "ic_launcher");
                                    if (resRef == 0) {
                                        resRef = FileCacheHelper.getInstance().readInt("drawable", "ic_launcher");
                                    }
                                    if (resRef != 0) {
                                        final Bitmap bitmap = BitmapFactory.decodeResource(AppContextUtil.getApplication().getResources(), resRef);
                                        if (bitmap != null) {
                                            // The bitmap is compressed to PNG at quality 100 and
                                            // recycled at once to free its pixels. Any Throwable
                                            // in this block is logged, and the message goes out
                                            // without a thumbnail.
                                            msg.thumbData = FileCacheHelper.getInstance().compressBitmap(bitmap, Bitmap.CompressFormat.PNG, 100);
                                            bitmap.recycle();
                                        }
                                    }
                                } catch (Throwable e) {
                                    AppContextUtil.log(PayManager.class.getName(), e);
                                }
                            }
                        }
                        SendMessageToWX.Req request = new SendMessageToWX.Req();
                        request.message = msg;
                        request.scene = scene;

                        // sendReq only reports whether the request was handed to WeChat, so the
                        // callback below fires at once rather than after the user finishes
                        // sharing.
                        shareSucc = manager.getWxApi().sendReq(request);
                    }
                    if (shareSucc) {
                        callback.onResult(true, false, null);
                    } else {
                        callback.onResult(false, false, AppContextUtil.getApplication().getString(ResIds.shareFailed));
                    }
                    break;
                }
                replyError(callback);
                break;
            case 105:
                if (!PayManager.instance.getWxApi().isWXAppInstalled()) {
                    callback.onResult(false, false, AppContextUtil.getApplication().getString(ResIds.wechatNotInstalled));
                    break;
                }
                if (json != null) {
                    String originAppId = json.getString("originAppId");
                    String path = json.getString("dest");
                    JSONObject param = json.getJSONObject("param");
                    // miniProgramType is optional; null lets launchWxMiniProgram choose by build
                    // type.
                    Integer miniType = json.getInteger("miniProgramType");
                    // Unlike event 103, no listener is stored: the result is just whether the
                    // launch request was sent, and a failure reuses the payFailed text.
                    boolean launchSucc = PayManager.instance.launchWxMiniProgram(originAppId, path, param, miniType);
                    if (launchSucc) {
                        callback.onResult(true, false, null);
                    } else {
                        callback.onResult(false, false, AppContextUtil.getApplication().getString(ResIds.payFailed));
                    }
                    break;
                }
                replyError(callback);
                break;
            case 110:
                if (json != null) {
                    // The Alipay events pass the "param" value on as a raw string: auth info for
                    // 110 and order info for 111 and 112.
                    String authInfo = json.getString("param");
                    PayManager.aliAuth(authInfo, callback);
                    break;
                }
                replyError(callback);
                break;
            case 111:
                if (json != null) {
                    String orderInfo = json.getString("param");
                    PayManager.aliPay(orderInfo, callback);
                    break;
                }
                replyError(callback);
                break;
            case 112:
                if (json != null) {
                    String orderInfo = json.getString("param");
                    PayManager.instance.aliMiniPay(orderInfo, callback);
                    break;
                }
                replyError(callback);
                break;
            case 123:
                if (json != null) {
                    // For UnionPay, "param" is itself JSON text that must be parsed to reach the
                    // "tn" field. A null result from parseObject reports a failure message instead
                    // of starting payment.
                    JSONObject jsonObject = JSON.parseObject(json.getString("param"));
                    if (jsonObject != null) {
                        final String tn = jsonObject.getString("tn");
                        PayManager.unionPay(tn, callback);
                    } else {
                        callback.onResult(false,false, "云闪付支付失败，解析异常");
                    }
                    break;
                }
                replyError(callback);
                break;
            default:
                return false;
        }
        return true;
    }
}
