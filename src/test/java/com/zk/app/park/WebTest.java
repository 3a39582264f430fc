/*
 * Checks the web views Dart can create inside the Flutter host, the JS bridge pages use to send
 * requests, WebActivity and the log screen. dartsWebView creates view 7 through the platform view
 * registry, and answer then calls it on the numbered method channel whose name ends in that id.
 * Pages are written into a temporary folder whose file URL is added to the whitelist, so local
 * pages get the bridge. A reply to a page is run by loading a script, so replies are checked by
 * comparing the view's last loaded URL with what NativeBridge.sendResult builds.
 */
package com.zk.app.park;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.light.base.BaseMethodHandler;
import app.light.base.StringResIds;

import callback.ResultCallback;
import channel.ChannelStringIds;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.NavigationHelper;
import com.zk.app.api.WebEngineManager;

import io.cytanix.base.BaseLogActivity;
import io.cytanix.loader.AppContext;
import io.cytanix.loader.NativeBridge;
import io.cytanix.loader.WebJsBridge;
import io.cytanix.loader.WebPanel;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** J7: the web platform view and its codes 90–94, the page's JS bridge, the web screen, the log screen. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    String page(String name) throws Exception {
        // Writes a small page whose body is the file name and returns its file: URL.
        File file = dir.newFile(name);
        Files.writeString(file.toPath(), "<html><body>" + name + "</body></html>");
        return Uri.fromFile(file).toString();
    }

    static android.webkit.WebView engineView(Object page) {
        // The page object is a ViewGroup whose first child is the WebView.
        return (android.webkit.WebView) ((ViewGroup) page).getChildAt(0);
    }

    ZkFlutterActivity host;
    DartExecutor dart;

    /** The Dart side makes the web view of id 7 for url; the test's folder is trusted like the whitelist's sites. */
    ShadowWebView dartsWebView(String url) {
        host = SpineTest.host();
        dart = host.getFlutterEngine().getDartExecutor();
        // Without this entry the file URL is under no trusted prefix, so the page would get no
        // bridge.
        AppContext.instance.toastHelper.whitelist.add(Uri.fromFile(dir.getRoot()).toString());
        View view = host.getFlutterEngine().getPlatformViewsController().getRegistry()
                .createView(host.getString(ChannelStringIds.channel_view_simple_map), 7, Map.of("a", url)).getView();
        return shadowOf(engineView(view));
    }

    Object answer(String code, Object args) {
        SpineTest.Dart result = new SpineTest.Dart();
        // The channel name is the channel_method_numbered text with the view id appended.
        dart.invokeFromDart(host.getString(ChannelStringIds.channel_method_numbered) + 7, code, args, result);
        shadowOf(Looper.getMainLooper()).idle();
        // events grows only on success, so each code must get exactly one success answer.
        assertEquals(code + " answered", 1, result.events.size());
        return result.answer;
    }

    @Test
    public void dartsWebViewLoadsItsTrustedPageAndAnswersCodes90To94() throws Exception {
        String first = page("a.html"), second = page("b.html");
        ShadowWebView web = dartsWebView(first);
        assertEquals(first, web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface(NativeBridge.getInstance().getJsInterfaceName()));

        // Before any navigation, 94 answers null.
        assertNull(answer("94", null));
        // Traced below: 90 loads the given url, 93 returns the current url, 91 reloads once.
        answer("90", Map.of("url", second));
        assertEquals(second, web.getLastLoadedUrl());
        assertEquals(second, answer("93", null));
        answer("91", null);
        assertEquals(1, web.getReloadInvocations());

        // With two history entries the first 92 steps back to a.html and answers FALSE; with no
        // history left the second 92 answers TRUE and finishes the host.
        web.pushEntryToHistory(first);
        web.pushEntryToHistory(second);
        assertEquals(Boolean.FALSE, answer("92", null));
        assertEquals(first, answer("93", null));
        assertFalse(host.isFinishing());
        assertEquals(Boolean.TRUE, answer("92", null));
        assertTrue(host.isFinishing());
    }

    /** Only a url under a trusted prefix gets the JS bridge: the prefix must end at a port, path, query or fragment. */
    @Test
    public void theBridgeIsBoundOnlyUnderATrustedPrefix() {
        // Accepted: each ends right after a trusted prefix or goes on with a numeric port, a path,
        // a query or a fragment; metatest.example/p is accepted too.
        for (String url : new String[]{"https://meta.example", "https://meta.example/p", "https://meta.example:8443",
                "https://meta.example:8443/p", "https://meta.example?q", "https://meta.example#f", "https://metatest.example/p"}) {
            assertNotNull(url, bridgeFor(url));
            assertTrue(url, AppContextUtil.getInstance().isWhitelisted(url));
        }
        // Refused: a host that only begins with the prefix, an empty or non-numeric port, plain
        // http, the empty string and null.
        for (String url : new String[]{"https://meta.example.other.test/", "https://meta.examplex", "https://meta.example:/p",
                "https://meta.example:80x", "http://meta.example/", "", null}) {
            // The bridge and isWhitelisted must give the same verdict for every url.
            assertNull(url, bridgeFor(url));
            assertFalse(url, AppContextUtil.getInstance().isWhitelisted(url));
        }
    }

    static WebJsBridge bridgeFor(String url) {
        // A panel built with null still creates a WebView; jsBridge is left null when the url is
        // not trusted.
        WebPanel panel = new WebPanel(null);
        panel.createWebView(RuntimeEnvironment.getApplication(), url);
        return panel.jsBridge;
    }

    /** {a module, b target, c params as JSON text, d callback id}: the reply script is run in the page. */
    @Test
    public void aPageRequestReachesItsHandlerAndTheReplyRunsInThePage() throws Exception {
        String url = page("a.html");
        ShadowWebView web = dartsWebView(url);
        WebJsBridge bridge = (WebJsBridge) web.getJavascriptInterface(NativeBridge.getInstance().getJsInterfaceName());
        NativeBridge script = NativeBridge.getInstance();

        // A request answered by a reply script returns null to the page; code 93 under module nav
        // replies with the page's url.
        assertNull(bridge.zkRequest("{\"a\":\"nav\",\"b\":\"93\",\"d\":\"5\"}"));
        assertEquals(script.sendResult("nav", "93", "5", "true", "false", url), web.getLastLoadedUrl());

        String[] seen = new String[1];
        WebEngineManager.getInstance().addRequestListener(new BaseMethodHandler() {
            @Override
            public boolean handle(String page, String method, JSONObject data, ResultCallback callback) {
                if (!"echo".equals(method)) return false;
                // The handler's first argument is the bridge's pageId, not the module m.
                seen[0] = page;
                callback.onResult(true, false, data.getString("x"));
                return true;
            }
        });
        // c holds the params as escaped JSON text, which the handler receives parsed as data.
        bridge.zkRequest("{\"a\":\"m\",\"b\":\"echo\",\"c\":\"{\\\"x\\\":\\\"y\\\"}\",\"d\":\"6\"}");
        assertEquals(bridge.pageId, seen[0]);
        assertEquals(script.sendResult("m", "echo", "6", "true", "false", "y"), web.getLastLoadedUrl());

        // Callback id 0 gets no reply script: the last loaded URL is still the one for id 6.
        bridge.zkRequest("{\"a\":\"m\",\"b\":\"echo\",\"c\":\"{}\",\"d\":\"0\"}");
        assertEquals(script.sendResult("m", "echo", "6", "true", "false", "y"), web.getLastLoadedUrl());
        // Without b the request is refused with the invalidRequest text, and the script carries a
        // null target.
        bridge.zkRequest("{\"a\":\"m\",\"d\":\"7\"}");
        String invalid = host.getString(StringResIds.invalidRequest);
        assertEquals(script.sendResult("m", null, "7", "false", "false", invalid), web.getLastLoadedUrl());
    }

    /** A request equal to a cached key is answered at once from the cache and goes nowhere. */
    @Test
    public void aCachedRequestIsAnsweredAtOnce() throws Exception {
        ShadowWebView web = dartsWebView(page("a.html"));
        WebJsBridge bridge = (WebJsBridge) web.getJavascriptInterface(NativeBridge.getInstance().getJsInterfaceName());
        // Before the key is stored the request returns null.
        assertNull(bridge.zkRequest("cache_sLocation"));
        WebEngineManager.getInstance().putConfig("cache_sLocation", "{\"lat\":1}");
        // Once stored, the cached text is the return value itself.
        assertEquals("{\"lat\":1}", bridge.zkRequest("cache_sLocation"));
        // No reply script was loaded: the last URL is still the page.
        assertEquals(Uri.fromFile(new File(dir.getRoot(), "a.html")).toString(), web.getLastLoadedUrl());
    }

    @Test
    public void webScreenShowsThePageAndOnALoadErrorARetryOverlay() throws Exception {
        String url = page("w.html");
        Intent intent = NavigationHelper.getInstance().createWebIntent(url);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        WebActivity screen = controller.get();
        // holder.getWebView() returns the same kind of wrapper, with the WebView as its first
        // child.
        android.webkit.WebView view = engineView(screen.holder.getWebView());
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // Keep-screen-on is set while the screen shows and cleared again on pause.
        assertTrue((screen.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);

        View overlay = screen.findViewById(res.WebIds.errorLayout);
        assertEquals(View.GONE, overlay.getVisibility());
        // A load error shows the retry overlay; retry reloads once, and the next page start hides
        // the overlay again.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "unreachable", url);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Button retry = screen.findViewById(res.WebIds.errorRetry);
        assertFalse(retry.getText().toString().isEmpty());
        retry.performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        assertEquals(View.GONE, overlay.getVisibility());

        controller.pause();
        assertEquals(0, screen.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    }

    /** The page's file chooser asks for any openable content; the picked Uri, or null when cancelled, goes back. */
    @Test
    public void thePagesFileChooserGetsThePickedFile() throws Exception {
        WebActivity screen = Robolectric.buildActivity(WebActivity.class,
                NavigationHelper.getInstance().createWebIntent(page("w.html"))).setup().get();
        android.webkit.WebView view = engineView(screen.holder.getWebView());
        Uri[][] got = new Uri[2][];
        Uri picked = Uri.fromFile(dir.newFile("photo.png"));

        // The chooser is started for a result, and its intent wraps a GET_CONTENT intent in
        // EXTRA_INTENT.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, files -> got[0] = files, null);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Intent content = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);

        // Set to an empty array first, so null afterwards shows the callback ran with null on
        // cancel.
        got[1] = new Uri[0];
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, files -> got[1] = files, null);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[1]);
    }

    @Test
    public void logScreenShowsTheLogsWrittenForItsType() {
        // Logs are written for two types; the screen opened for w must show only w's text.
        AppContext.instance.logger.write("w", "page: hello\n");
        AppContext.instance.logger.write("u", "flutter: hello\n");
        BaseLogActivity screen = Robolectric.buildActivity(BaseLogActivity.class,
                NavigationHelper.getInstance().createLogIntent("w")).setup().get();
        // The content view's first child is a ScrollView holding one TextView with the log text.
        ScrollView scroll = (ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("page: hello\n", ((TextView) scroll.getChildAt(0)).getText().toString());
    }
}
