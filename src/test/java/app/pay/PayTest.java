/*
 * Drives the payment and WeChat codes of the Flutter host end to end under Robolectric. Each test
 * starts the host through the splash, plays one Dart method call on the main channel, and checks
 * either the answer or the intent the SDK sent to WeChat. For WeChat flows, installWeChat must run
 * before host so the SDK finds a signed package and a provider. answer then builds the reply with
 * the SDK's own message channel and starts the app's entry activity, which completes the pending
 * call. Replies produced on worker threads are polled with await, and WeChatProvider.launches is
 * static state shared across tests.
 */
package app.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import app.light.base.StringResIds;
import callback.ResultCallback;
import channel.ChannelStringIds;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unionpay.UPPayAssistEx;
import com.zk.app.api.WebEngineManager;
import com.zk.app.park.SplashActivity;
import com.zk.app.park.ZkFlutterActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import minipay.MiniPayClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8: codes 100–123 from the Dart side, WeChat's requests as the OpenSDK sends them, and the return activities. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * WX is the package that sentToWeChat filters intents by; WX_PAY_UI is written into that
     * package's metadata as its pay entry and is the class a PayReq intent must be addressed to;
     * WX_ENTRY is the class auth and share requests are expected to reach.
     */
    static final String WX = "com.tencent.mm", WX_PAY_UI = WX + ".PayEntryUI", WX_ENTRY = WX + ".plugin.base.stub.WXEntryActivity";

    /** Plays the Dart side of one call. */
    static final class Dart implements MethodChannel.Result {
        /**
         * Holds the success value; error keeps only the details argument as a string, so tests
         * compare texts with the details and never with the code or message.
         */
        Object answer;
        String error;
        /**
         * Set on every path, notImplemented included, so await can stop polling.
         */
        boolean done;
        @Override public void success(Object result) { answer = result; done = true; }
        @Override public void error(String code, String message, Object details) { error = String.valueOf(details); done = true; }
        @Override public void notImplemented() { done = true; }
    }

    /** Stands for WeChat's provider: keeps the mini-program launches it is asked for. */
    public static final class WeChatProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; each entry is the
         * query's selection args joined with "|", and installWeChat clears the list so a test sees
         * only its own launches.
         */
        static final List<String> launches = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            // Only queries whose path ends in launchWXMiniprogram are recorded; a null cursor is
            // returned for all of them.
            if (uri.getPath().endsWith("launchWXMiniprogram")) launches.add(String.join("|", args));
            return null;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    final Application app = RuntimeEnvironment.getApplication();
    DartExecutor dart;

    void host() {
        // The splash starts the host, and its next started intent is reused so the host is built
        // with the same extras it gets in the app; the DartExecutor is kept for call.
        Intent next = shadowOf(Robolectric.setupActivity(SplashActivity.class)).getNextStartedActivity();
        dart = Robolectric.buildActivity(ZkFlutterActivity.class, next).setup().get().getFlutterEngine().getDartExecutor();
    }

    /**
     * Drains the main looper so posted replies and started activities exist before the asserts
     * run.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    String text(int id) { return app.getString(id); }

    /**
     * Builds the argument map from alternating keys and values, e.g. call("103", "dest",
     * "pages/a") gives {dest=pages/a}; an odd count throws at kv[i + 1] and a non-String key
     * throws ClassCastException.
     */
    Dart call(String code, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        Dart d = new Dart();
        // The channel name comes from the same string resource the host registers, so the call
        // reaches its handler.
        dart.invokeFromDart(text(ChannelStringIds.channel_method), code, args, d);
        idle();
        return d;
    }

    /** Waits for an answer that comes from a worker thread. */
    static Dart await(Dart d) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round
        // because the worker's reply is posted there; d is returned even when not done, so a
        // timeout surfaces as a null answer or error.
        for (int i = 0; i < 500 && !d.done; i++) { Thread.sleep(10); idle(); }
        return d;
    }

    /** WeChat as this machine has it after installing: the signature the SDK checks, and its pay entry. */
    void installWeChat() throws Exception {
        // Reads the SDK's private signature constant by reflection so the installed package
        // carries exactly the signature the SDK compares against; a renamed field makes this throw
        // NoSuchFieldException.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = WX;
        wx.signatures = new Signature[] {new Signature((String) sig.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = WX;
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WX_PAY_UI);
        shadowOf(app.getPackageManager()).installPackage(wx);
        WeChatProvider.launches.clear();
        // Registered under the authority the SDK queries when launching a mini program, so those
        // launches land in launches.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** The next intent the SDK sent to WeChat. */
    Bundle sentToWeChat(String activity) {
        Intent i;
        // Skips intents for other packages, such as the host started by the splash, until one for
        // WX appears; the loop also stops on null.
        do i = shadowOf(app).getNextStartedActivity(); while (i != null && !WX.equals(i.getComponent().getPackageName()));
        assertEquals(activity, i.getComponent().getClassName());
        return i.getExtras();
    }

    /** WeChat's answer: built by the SDK's own channel, addressed to an entry activity, then started. */
    void answer(String entry, BaseResp resp) throws Exception {
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = app.getPackageName();
        a.targetClassName = entry;
        a.content = "weixin://resp";
        resp.toBundle(a.bundle = new Bundle());
        assertTrue(MMessageActV2.send(app, a));
        Intent back = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // Fails with the entry's name if the manifest does not declare that activity.
        assertNotNull(entry, app.getPackageManager().resolveActivity(back, 0));
        // The entry activity must finish itself during setup after handing the response on; idle
        // then lets the pending Dart call complete.
        assertTrue(Robolectric.buildActivity(Class.forName(entry).asSubclass(Activity.class), back).setup().get().isFinishing());
        idle();
    }

    @Test
    public void withoutWeChatCode100SaysFalseAndTheOthersSayNotInstalled() {
        host();
        // Without installWeChat, code 100 answers false and codes 101 to 105 each fail with the
        // not-installed text as details.
        assertEquals(false, call("100").answer);
        for (String code : new String[] {"101", "102", "103", "104", "105"}) {
            assertEquals(code, text(ResIds.wechatNotInstalled), call(code).error);
        }
    }

    @Test
    public void loginSendsAuthAndTheParkEntryAnswersWithTheCode() throws Exception {
        installWeChat();
        host();
        assertEquals(true, call("100").answer);
        Dart d = call("101");
        SendAuth.Req req = new SendAuth.Req(sentToWeChat(WX_ENTRY));
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        // The transaction is copied from the request so the reply matches the pending login; its
        // code becomes the answer.
        resp.transaction = req.transaction;
        resp.code = "c0de";
        answer("com.zk.app.park.wxapi.WXEntryActivity", resp);
        assertEquals("c0de", d.answer);
    }

    Dart pay(String prepayId) {
        // Code 102 with the seven pay fields; the test expects them in the PayReq unchanged, in
        // the order appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign.
        return call("102", "appid", "wxA", "partnerid", "p1", "prepayid", prepayId, "noncestr", "n",
                "timestamp", "1700000000", "package", "Sign=WXPay", "sign", "s");
    }

    @Test
    public void paySendsThePayReqAndTheParkPayEntryAnswersByPrepayId() throws Exception {
        installWeChat();
        host();
        Dart d = pay("pre1");
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat(WX_PAY_UI));
        assertEquals("wxA|p1|pre1|n|1700000000|Sign=WXPay|s", String.join("|", req.appId, req.partnerId,
                req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));
        PayResp resp = new PayResp();
        // The prepay id ties the response to the pending pay call; errCode keeps its default 0,
        // which is the answer.
        resp.prepayId = "pre1";
        answer("com.zk.app.park.wxapi.WXPayEntryActivity", resp);
        assertEquals(0, d.answer);
    }

    @Test
    public void wxPayErrorCodesGiveTheirTexts() throws Exception {
        installWeChat();
        host();
        // Pairs each error code with its text: user cancel gives payCancelled, comm and
        // sent-failed both give payFailed; each round uses its own prepay id, pre0 to pre2.
        int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM, BaseResp.ErrCode.ERR_SENT_FAILED};
        int[] texts = {ResIds.payCancelled, ResIds.payFailed, ResIds.payFailed};
        for (int i = 0; i < codes.length; i++) {
            Dart d = pay("pre" + i);
            PayResp resp = new PayResp();
            resp.prepayId = "pre" + i;
            resp.errCode = codes[i];
            answer("com.zk.app.nanhai.wxapi.WXPayEntryActivity", resp);
            assertEquals(text(texts[i]), d.error);
        }
    }

    @Test
    public void ownMiniProgramWaitsForExtMsgThroughTheEntryActivity() throws Exception {
        installWeChat();
        host();
        // Code 103 with dest pages/a and param {x: 1}: the param map is appended as a query,
        // giving path pages/a?x=1 and type 0 in the recorded launch.
        Dart d = call("103", "dest", "pages/a", "param", Map.of("x", 1));
        assertEquals(List.of("wx0000000000000000|gh_000000000000|pages/a?x=1|0|"), WeChatProvider.launches);
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "0000";
        answer("com.zk.app.nanhai.wxapi.WXEntryActivity", resp);
        assertEquals("0000", d.answer);
    }

    @Test
    public void launchMiniProgramSendsTheGivenAppPathAndType() throws Exception {
        installWeChat();
        host();
        // Code 105 takes the user name and type from the call, giving gh_other, pages/b?y=z and
        // type 1; only a finished call with no error is checked.
        Dart d = call("105", "originAppId", "gh_other", "dest", "pages/b", "param", Map.of("y", "z"), "miniProgramType", 1);
        assertEquals(List.of("wx0000000000000000|gh_other|pages/b?y=z|1|"), WeChatProvider.launches);
        assertTrue(d.done && d.error == null);
    }

    @Test
    public void shareSendsTheWebPageToAChat() throws Exception {
        installWeChat();
        host();
        byte[] thumb = {1, 2, 3};
        // Without isCycle the share goes to a chat scene, with content as title and the caller's
        // bytes as thumbnail.
        assertTrue(call("104", "type", "web", "content", "hello", "imageBytes", thumb, "webUrl", "https://a.example/").done);
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat(WX_ENTRY));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("hello", req.message.title);
        assertEquals("https://a.example/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertArrayEquals(thumb, req.message.thumbData);
    }

    /** Caller thumbnails under 128 KB go as they are, larger ones give way to the launcher icon; timeline shares carry none. */
    @Test
    public void shareThumbnailRulesAndUnsupportedType() throws Exception {
        installWeChat();
        host();
        // Exactly 128 × 1024 = 131072 bytes, so the size is not under the limit and the launcher
        // icon's smaller bytes are sent instead.
        byte[] big = new byte[128 * 1024];
        call("104", "type", "miniApp", "content", "c", "imageBytes", big, "dest", "pages/a");
        byte[] icon = new SendMessageToWX.Req(sentToWeChat(WX_ENTRY)).message.thumbData;
        assertTrue(icon.length > 0 && icon.length < big.length);
        call("104", "type", "web", "content", "c", "imageBytes", new byte[] {1}, "isCycle", true, "webUrl", "https://a.example/");
        SendMessageToWX.Req timeline = new SendMessageToWX.Req(sentToWeChat(WX_ENTRY));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        assertNull(timeline.message.thumbData);
        // Type "text" is not handled and fails with the share-failed text.
        assertEquals(text(ResIds.shareFailed), call("104", "type", "text", "content", "c").error);
    }

    @Test
    public void alipayAuthAnswersTheAuthCode() throws Exception {
        host();
        // The answer is the auth_code value between braces in the result string, delivered from a
        // worker thread, hence await.
        AuthTask.setNextResult(Map.of("resultStatus", "9000",
                "result", "success=\"true\"&auth_code={c0de}&result_code=\"200\"&alipay_open_id=\"o\""));
        assertEquals("c0de", await(call("110", "param", "info")).answer);
    }

    @Test
    public void alipayPayAnswersTheResult() throws Exception {
        host();
        PayTask.setNextResult(Map.of("resultStatus", "9000", "result", "{\"ok\":1}"));
        assertEquals("{\"ok\":1}", await(call("111", "param", "order")).answer);
    }

    @Test
    public void miniPayReturnsThroughItsCallbackActivity() throws Exception {
        host();
        MiniPayClient.setNextResult("0000");
        Dart d = call("112", "param", "order");
        // The client starts an intent back into the app; resolving it shows which declared
        // activity takes it, and building that activity delivers "0000" to the pending call.
        Intent back = shadowOf(app).getNextStartedActivity();
        String entry = app.getPackageManager().resolveActivity(back, 0).activityInfo.name;
        assertEquals("io.cytanix.pay.AlipayMiniCallbackActivity", entry);
        Robolectric.buildActivity(Class.forName(entry).asSubclass(Activity.class), back).setup();
        assertEquals("0000", d.answer);
    }

    @Test
    public void unionPayStartsAndAnswersThroughActivityResult10() {
        host();
        UPPayAssistEx.setNextResult("success");
        // Code 123 takes JSON with a tn; on a "success" result the call answers with that tn.
        assertEquals("T1", call("123", "param", "{\"tn\":\"T1\"}").answer);
    }

    static final class Replies implements ResultCallback {
        final List<Object> got = new ArrayList<>();
        /**
         * Records each reply as "success:result"; keep is ignored.
         */
        @Override public void onResult(boolean success, boolean keep, Object result) { got.add(success + ":" + result); }
    }

    @Test
    public void alipayResultParsing() {
        Replies r = new Replies();
        // Status 9000 with result_code 200 succeeds with the auth_code "a"; result_code 1005 or a
        // null map both fail with the auth-failed text.
        PayManager.handleAuthResult(Map.of("resultStatus", "9000", "result", "auth_code=\"a\"&result_code=\"200\""), r);
        PayManager.handleAuthResult(Map.of("resultStatus", "9000", "result", "auth_code=\"a\"&result_code=\"1005\""), r);
        PayManager.handleAuthResult(null, r);
        // Status 4000 fails with the pay-failed text, a full-width colon and the raw result, "r"
        // here.
        PayManager.handlePayResult(Map.of("resultStatus", "4000", "result", "r"), r);
        String no = "false:" + text(ResIds.aliAuthFailed);
        assertEquals(List.of("true:a", no, no, "false:" + text(ResIds.aliPayFailed) + "：r"), r.got);
    }

    /** With no payer app the stand-ins answer cancelled or not found; each gives its text. */
    @Test
    public void failureTexts() throws Exception {
        host();
        // With no result set, auth fails with its text and pay with its text plus the colon and an
        // empty result.
        assertEquals(text(ResIds.aliAuthFailed), await(call("110", "param", "info")).error);
        assertEquals(text(ResIds.aliPayFailed) + "：", await(call("111", "param", "order")).error);
        Dart mini = call("112", "param", "order");
        Intent back = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(io.cytanix.pay.AlipayMiniCallbackActivity.class, back).setup();
        assertEquals(text(ResIds.aliPayFailed), mini.error);
        // A missing plugin gives the union-pay text, the colon and PLUGIN_NOT_FOUND; "cancel"
        // gives payCancelled and "fail" the bare union-pay text.
        assertEquals(text(ResIds.unionPayFailed) + "：" + UPPayAssistEx.PLUGIN_NOT_FOUND, call("123", "param", "{\"tn\":\"T\"}").error);
        UPPayAssistEx.setNextResult("cancel");
        assertEquals(text(ResIds.payCancelled), call("123", "param", "{\"tn\":\"T\"}").error);
        UPPayAssistEx.setNextResult("fail");
        assertEquals(text(ResIds.unionPayFailed), call("123", "param", "{\"tn\":\"T\"}").error);
    }

    @Test
    public void withNoActivityThePaySaysSo() {
        Replies r = new Replies();
        JSONObject json = new JSONObject();
        json.put("param", "{\"tn\":\"T\"}");
        // The host is never started here, so both codes 123 and 112 answer through ResultCallback
        // with the no-activity text.
        WebEngineManager.getInstance().sendRequest("m", "123", json, r);
        WebEngineManager.getInstance().sendRequest("m", "112", json, r);
        idle();
        String none = "false:" + text(StringResIds.noActivity);
        assertEquals(List.of(none, none), r.got);
    }
}
