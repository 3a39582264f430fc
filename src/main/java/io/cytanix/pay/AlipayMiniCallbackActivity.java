/*
 * Finishes an Alipay mini-program payment: it reads errCode from the returning URI, hands it to
 * the listener stored under "aliMinPay" in PayManager's callbacks, and closes itself.
 */
package io.cytanix.pay;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import app.pay.PayManager;

import callback.ResultListener;

import com.zk.app.api.AppContextUtil;

import java.util.HashMap;

public class AlipayMiniCallbackActivity extends Activity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String result = null;
		try {
			Uri uri = getIntent().getData();
			result = uri.getQueryParameter("errCode");
		} catch (Exception e) {
			AppContextUtil.log(getClass().getName(), e);
		}
		ResultListener resultListener = null;
		HashMap<String, ResultListener> callbacks = PayManager.instance.callbacks;
		if (null != callbacks) {
			// remove makes the listener fire at most once.
			resultListener = callbacks.remove("aliMinPay");
		}
		if (null != resultListener) {
			resultListener.setResult(result);
		}
		finish();
	}
	
}
