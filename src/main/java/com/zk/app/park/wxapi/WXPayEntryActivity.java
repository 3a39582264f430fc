package com.zk.app.park.wxapi;

import io.cytanix.pay.BaseWXPayEntryActivity;

/**
 * Adds no code, so all behavior is inherited from BaseWXPayEntryActivity.
 */
public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
