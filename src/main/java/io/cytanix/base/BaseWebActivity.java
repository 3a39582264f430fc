/*
 * Builds its screen in onCreate in a fixed order: the layout first, then a WebViewHolder whose
 * view goes beneath the layout's own children, then the page-event registration, and only then the
 * load. The holder lives until onDestroy releases it, and reload does nothing outside that span.
 * Subclasses hook in through onWebReady and handleLoadError.
 */
package io.cytanix.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.light.base.BaseLightActivity;

import callback.WebEventListener;

import com.zk.app.api.AppContextUtil;
import com.zk.app.api.WebViewHolder;

import res.WebLayouts;

/**
 * The loader's web screen: loads the URL of extra "a" into a web panel placed first in the
 * layout's root. A page start counts as ready (onWebReady); a load error goes to handleLoadError.
 */
public class BaseWebActivity extends BaseLightActivity implements WebEventListener {

    public WebViewHolder holder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because the root looked up below is this layout's top view.
        setContentView(WebLayouts.webActivity);
        String url = getIntent().getStringExtra("a");
        holder = new WebViewHolder(null);
        View webView = holder.createView(this, url);
        // The first child of the content frame is the inflated layout's top view; it must be a
        // ViewGroup or the cast throws.
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Index 0 draws the web view beneath the layout's other children, so an overlay declared
        // in the layout stays on top.
        root.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attached before loadUrl so the very first page start and any early load error reach this
        // activity.
        holder.attachCallback(this);
        holder.loadUrl(url);
    }

    /** A failed load: logged; true asks a subclass to show its error view. */
    public boolean handleLoadError(String url, int errCode, CharSequence desc) {
        // Example: url u, code -2 and text t are logged as u：-2：t, with full-width colons.
        AppContextUtil.log(getClass().getName(), url + "：" + errCode + "：" + desc);
        return true;
    }

    public void onWebReady() {
    }

    public void reload() {
        // Guards against calls made before onCreate finished or after onDestroy cleared the
        // holder.
        if (holder != null && holder.panel != null && holder.panel.webView != null) {
            holder.panel.webView.reload();
        }
    }

    @Override
    public void onLoadStarted() {
        onWebReady();
    }

    @Override
    public boolean onLoadError(String url, int errorCode, CharSequence description) {
        return handleLoadError(url, errorCode, description);
    }

    @Override
    public void onDestroy() {
        if (holder != null) {
            holder.destroy();
            // Nulled so that a later reload finds no holder and does nothing.
            holder = null;
        }
        super.onDestroy();
    }
}
