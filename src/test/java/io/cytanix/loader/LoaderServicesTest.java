/*
 * Robolectric tests that drive the loader's shared services through real activity lifecycles and
 * the main looper, reaching them through static instances such as AppContext.instance and
 * NavigationHelper.getInstance(). The first test follows one pair of activities from request
 * routing, through the keep-or-close broadcast, to teardown. The second checks that permission
 * answers are matched by request code. The last two check that crashes and logged exceptions end
 * up as JSON arrays in the logger's directory. Those two need external storage reported as
 * mounted, and the looper is idled by hand wherever work is posted to it.
 */
package io.cytanix.loader;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import app.location.NaviBridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.NavigationHelper;

import io.cytanix.base.BaseLogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** J10: the activity stack, the general close broadcast, crashes and the log queue. */
@RunWith(RobolectricTestRunner.class)
public class LoaderServicesTest {

    /**
     * Runs every task already due on the paused main looper; posted work, such as the broadcast
     * below, only takes effect after this.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void theStackAnswersRequestsAtItsTopAndTheGeneralBroadcastClosesWhatIsNotKept() {
        Application app = RuntimeEnvironment.getApplication();
        // The stack is read straight from the shared context, so the assertions below see the same
        // list the activities joined when they were set up.
        ActivityStack stack = AppContext.instance.activityHolder;
        ActivityController<BaseLogActivity> first = Robolectric.buildActivity(BaseLogActivity.class).setup();
        ActivityController<BaseLogActivity> second = Robolectric.buildActivity(BaseLogActivity.class).setup();
        // The activity set up last is the top of the stack, and requests made through
        // NavigationHelper go to it.
        assertSame(second.get(), NavigationHelper.getInstance().currentActivity());

        List<Object> answers = new ArrayList<>();
        NavigationHelper.getInstance().requestPermission(Manifest.permission.CAMERA, (ok, r) -> answers.add(ok));
        // Requests are sent from the top activity, so its shadow holds the request code that the
        // answer must carry.
        ShadowActivity.PermissionsRequest asked = shadowOf(second.get()).getLastRequestedPermission();
        second.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_GRANTED});
        Intent pick = new Intent("pick");
        NavigationHelper.getInstance().startActivityForResult(pick, (code, data) -> answers.add(code));
        shadowOf(second.get()).receiveResult(pick, Activity.RESULT_OK, null);
        // Each answer reaches its own callback, in order: true for the granted camera, then
        // RESULT_OK (-1) for the picked result.
        assertEquals(List.of(true, Activity.RESULT_OK), answers);

        // Cleared so that the next started activity read below can only have come from
        // onForeground.
        shadowOf(app).clearNextStartedActivities();
        AppContext.instance.host.onForeground("cb");
        assertEquals("com.zk.app.park.SplashActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Keep rule for the first activity: it stays only when it is not the current activity and
        // the bundle carries keep=k. The first is not on top, so it is kept. The second gets no
        // rule here, and the test expects it to finish.
        first.get().loader.listener = (current, bundle) -> !current && "k".equals(bundle.getString("keep"));
        Bundle bundle = new Bundle();
        bundle.putString("keep", "k");
        ActivityStack.broadcastRestart(bundle);
        // The broadcast is handled on the main looper, so nothing closes until the looper is
        // idled.
        idle();
        assertFalse(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
        // A finishing activity leaves the stack at once, before it is destroyed.
        assertEquals(1, stack.activities.size());
        assertSame(first.get(), stack.activities.get(0).activity);

        // Geofences are cleared only when the last activity goes: destroying one of two leaves the
        // fence in place, and destroying the last empties the list.
        NaviBridge.instance.geofences.add("fence");
        second.destroy();
        assertEquals(1, NaviBridge.instance.geofences.size());
        first.destroy();
        assertTrue(NaviBridge.instance.geofences.isEmpty());
    }

    @Test
    public void permissionAnswersGoOnceToTheirRequestCodeAndNameTheDenied() {
        // Camera is granted before the request, so only the missing permission should be asked
        // for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BaseLogActivity a = Robolectric.setupActivity(BaseLogActivity.class);
        List<String> answers = new ArrayList<>();
        a.loader.requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, (ok, r) -> answers.add(ok + ":" + r));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Of the two names only RECORD_AUDIO reaches the system; the one already granted is
        // filtered out.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        int[] denied = {PERMISSION_DENIED};
        // An answer with a different request code is ignored and adds nothing to the list.
        a.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, denied);
        // The matching answer reports false together with the list of denied names.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // A second answer with the same code is dropped, so each request is answered once.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // With every name already granted, the callback runs at once with true and a null list,
        // and the system is not asked.
        a.loader.requestPermissions(new String[] {Manifest.permission.CAMERA}, (ok, r) -> answers.add(ok + ":" + r));
        assertEquals(List.of("false:[" + Manifest.permission.RECORD_AUDIO + "]", "true:null"), answers);
    }

    @Test
    public void anUncaughtExceptionIsFlushedHandedToTheBridgeThenToThePreviousHandler() throws Exception {
        // Storage is set as mounted so the logger has a place to write its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The default handler is process-wide, so it is restored in finally to leave other tests
        // unaffected. The handler installed next stands for the previous handler that crashes must
        // be passed on to.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        try {
            // The test relies on building a ToastHelper to put crash handling in front of the
            // handler set above.
            new ToastHelper(0, null);
            // Two crashing threads run one after the other, to check that crash entries are
            // appended in order rather than overwritten.
            for (String name : new String[] {"worker", "second"}) {
                Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, name);
                worker.start();
                // The uncaught handler runs on the dying thread before it ends, so join waits for
                // it to finish.
                worker.join();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        assertEquals("boom", previous.get(0).getMessage());
        String dir = AppContext.instance.logger.getLogDir();
        // The crash flushed the pending queue, so its temporary file is gone.
        assertFalse(new File(dir + "tempLog").exists());
        JSONArray crashes = JSON.parseArray(Files.readString(new File(dir + "crash").toPath()));
        assertEquals(2, crashes.size());
        // Each entry's "c" text names the crashing thread and carries the exception message.
        String crash = crashes.getJSONObject(0).getString("c");
        assertTrue(crash, crash.startsWith("Crash Thread_Thread[worker") && crash.contains("boom"));
        assertTrue(crashes.getJSONObject(1).getString("c").startsWith("Crash Thread_Thread[second"));
    }

    @Test
    public void loggedExceptionsWaitInTheQueueAndEachFurtherOneBringsTheFlushCloser() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File temp = new File(AppContext.instance.logger.getLogDir() + "tempLog");
        // One exception is logged on the test thread and one on the shared task pool.
        AppContextUtil.log("t", new RuntimeException("one"));
        AppContextUtil.getInstance().submitTask(() -> AppContextUtil.log("t", new RuntimeException("two")));
        // The test takes this to be the pool behind submitTask. Shutting it down and waiting makes
        // sure the second log call has run before the clock is moved.
        ExecutorService pool = AppContext.instance.toastHelper.executor;
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        // After 49 s of main-looper time nothing has been flushed yet. One more second (50 s in
        // all) writes both entries to the temporary file in one go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertFalse(temp.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, JSON.parseArray(Files.readString(temp.toPath())).size());
    }
}
