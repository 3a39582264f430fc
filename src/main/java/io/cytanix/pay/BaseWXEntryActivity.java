/*
 * Receives WeChat SDK callbacks: handleIntent dispatches the launching or new intent to onReq or
 * onResp. Auth responses are matched to listeners by their transaction and return the auth code;
 * mini-program responses use the fixed key "wxMinApp" and return extMsg. Every path finishes the
 * activity.
 */
package io.cytanix.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.pay.PayManager;

import callback.ResultListener;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;

public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayManager.instance.getWxApi().handleIntent(getIntent(), this);
	}

	@Override
	public final void onReq(BaseReq req) {
		finish();
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		PayManager.instance.getWxApi().handleIntent(intent, this);
	}

	@Override
	public final void onResp(BaseResp resp) {
		String transaction = null;
		String result = null;
		// Auth listeners are keyed by the transaction sent with the request, so several can be
		// pending at once.
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) { // 登录、绑定
			SendAuth.Resp sendResp = (SendAuth.Resp) resp;
			transaction = resp.transaction;
			result = sendResp.code;
		} else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM){ // 微信小程序
			WXLaunchMiniProgram.Resp launchResp = (WXLaunchMiniProgram.Resp) resp;
			transaction = "wxMinApp";
			result = launchResp.extMsg;
		} 
        // Other response types match no listener and only close the activity.
        if (null != transaction) {
        	ResultListener resultListener = null;
        	HashMap<String, ResultListener> callbacks = PayManager.instance.callbacks;
    		if (null != callbacks) {
    			// Removal makes each listener fire at most once.
    			resultListener = callbacks.remove(transaction);
    		}
    		if (null != resultListener) {
    			resultListener.setResult(result);
    		}
        }
		finish();
	}
	
}
