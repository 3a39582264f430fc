/*
 * Web screen that shows an error overlay when a page load fails and hides it when the page reports
 * ready. The overlay view and its retry listener are set up on the first failure and reused after
 * that. Tapping retry shows the failure details as a toast and reloads the page. The screen is
 * kept on only while the activity is resumed.
 */
package com.zk.app.park;

import android.view.View;
import android.view.WindowManager;

import io.cytanix.base.BaseWebActivity;

import com.zk.app.api.AppContextUtil;

import res.WebIds;
import res.WebLayouts;

public class WebActivity extends BaseWebActivity {

    /**
     * True while the overlay is shown; it stops repeated errors from showing it again and lets
     * onWebReady hide it only once.
     */
    public boolean errorShown;
    public View errorView;

    public final void onErrorDetailClicked(String error, View view) {

        AppContextUtil.getInstance().showToast(error);
        reload();
    }

    @Override public boolean handleLoadError(String url, int errCode, CharSequence desc) {
        if (super.handleLoadError(url, errCode, desc)) {
            if (!errorShown) {
                errorShown = true;

                // The lookup and listener setup run only on the first failure, so later retries
                // still toast the url, code and description captured then.
                if (errorView == null) {
                    errorView = findViewById(WebIds.errorLayout);

                    final String error = url + "\n" + errCode + "\n" + desc;
                    findViewById(WebIds.errorRetry).setOnClickListener(v -> onErrorDetailClicked(error, v));
                }
                errorView.setVisibility(View.VISIBLE);
            }
        }
        // Returns true in every case, even when the base class declines the error.
        return true;
    }

    @Override public void onWebReady() {
        if (errorShown) {
            errorShown = false;
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();

        errorView = null;
    }

    @Override public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The given layout id is ignored, and the fixed web layout is always inflated.
     */
    @Override public void setContentView(int layoutResID) {
        super.setContentView(WebLayouts.webActivity);
    }
}
