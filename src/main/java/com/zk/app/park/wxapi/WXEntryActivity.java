/*
 * Empty subclass in the park package's wxapi path; all of its behavior comes from
 * BaseWXEntryActivity.
 */
package com.zk.app.park.wxapi;

import io.cytanix.pay.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
}
