package io.cytanix.loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class X5ProbeTest {
    @Test
    public void probe() throws Exception {
        System.out.println("PROBE whitelist=" + AppContext.instance.netManager.whitelist + " debug=" + AppContext.instance.logger.debug);
        WebPanel p = new WebPanel("k");
        com.tencent.smtt.sdk.WebView w = p.createWebView(RuntimeEnvironment.getApplication(), "http://127.0.0.1/x");
        ShadowWebView s = Shadow.extract(w.getView());
        System.out.println("PROBE client=" + s.getWebViewClient() + " chrome=" + s.getWebChromeClient() + " js=" + s.getJavascriptInterface("nativeBridge"));
        w.loadUrl("file:///a.html");
        w.loadUrl("file:///b.html");
        System.out.println("PROBE url=" + w.getUrl() + " canBack=" + w.canGoBack());
        w.goBack();
        System.out.println("PROBE url=" + w.getUrl() + " canBack=" + w.canGoBack());
        final String[] got = new String[2];
        p.session = new callback.WebEventListener() {
            public void onLoadStarted() { got[0] = "started"; }
            public boolean onLoadError(String u, int c, CharSequence d) { got[1] = u + c + d; return true; }
        };
        s.getWebViewClient().onPageStarted((android.webkit.WebView) w.getView(), "file:///b.html", null);
        s.getWebViewClient().onReceivedError((android.webkit.WebView) w.getView(), -2, "bad", "file:///c.html");
        System.out.println("PROBE got=" + got[0] + " " + got[1]);
        w.reload();
        System.out.println("PROBE reloaded=" + s.getReloadInvocations());
    }
}
