/*
 * Receives WeChat Pay results through handleIntent and passes the integer errCode to the listener
 * stored under the payment's prepayId, removing it, then closes itself; other response types and
 * requests only close it.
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
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;

public class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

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
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			PayResp payResp = (PayResp) resp;
			String prepayId = payResp.prepayId;
			int result = payResp.errCode;
			// 按 prepayId 取出并移除对应的支付回调
			ResultListener resultListener = null;
			// Without a prepayId no listener can be matched, so nothing is reported.
			if (null != prepayId) {
				HashMap<String, ResultListener> callbacks = PayManager.instance.callbacks;
				if (null != callbacks) {
					// remove makes each callback one-shot.
					resultListener = callbacks.remove(prepayId);
				}
			}
			if (null != resultListener) {
				resultListener.setResult(result);
			}
		}
		finish();
	}
	
}
