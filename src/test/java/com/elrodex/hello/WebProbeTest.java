/*
 * Robolectric tests of MainActivity's web mode. Each test starts the activity with web=URL and
 * extra option flags, moves the main looper's clock with idle, and counts HelloWeb log lines that
 * begin with a given prefix. Counts cover every launch in the same test, so a test that launches
 * twice either expects zero from its first launch or calls ShadowLog.clear between the launches.
 */
package com.elrodex.hello;

import static com.elrodex.hello.MainActivityTest.idle;
import static com.elrodex.hello.MainActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebProbeTest {
    private static final String URL = "http://127.0.0.1:8000/page";
    /**
     * The trailing space lets a test append more NAME=VALUE extras, since Launch.start splits the
     * extras on whitespace.
     */
    private static final String WEB = "web=" + URL + " ";

    /** The WebView that showWeb made the content, directly or under the reparent holder. */
    private static WebView web(Activity activity) {
        // The first child of the content frame is the WebView itself, or with reparent=1 a holder
        // whose first child is the WebView.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return content instanceof WebView ? (WebView) content : (WebView) ((ViewGroup) content).getChildAt(0);
    }

    private static long logged(String prefix) {
        return logs("HelloWeb").stream().filter(m -> m.startsWith(prefix)).count();
    }

    @Test
    public void webLoadsThePage() {
        Launch.start(WEB);
        assertEquals(1, logged("loadUrl called"));
        assertEquals(1, logged("page finished: " + URL));
    }

    @Test
    public void capturesRunAtTwoSixAndTwelveSecondsUnlessNocapture() {
        Activity quiet = Launch.start(WEB + "nocapture=1").get();
        // Twelve seconds pass every capture time, so a count of zero shows that nocapture turns
        // all capture off.
        idle(12_000);
        assertEquals(0, logged("capture"));
        assertFalse(new File(quiet.getFilesDir(), "web-capture.png").exists());

        Activity shown = Launch.start(WEB).get();
        WebView web = web(shown);
        // The size is read right after start, and each capture line must report these same
        // dimensions.
        String size = web.getWidth() + "x" + web.getHeight();
        // After 2 s one capture has run; 10 s more reach 12 s in total, adding the 6 s and 12 s
        // captures for 3 in all, each with a matching view draw.
        idle(2000);
        assertEquals(1, logged("capture: picture " + size));
        idle(10_000);
        assertEquals(3, logged("capture: picture " + size));
        assertEquals(3, logged("view draw: bitmap " + size));
        assertTrue(new File(shown.getFilesDir(), "web-capture.png").length() > 0);
        assertTrue(new File(shown.getFilesDir(), "web-draw.png").length() > 0);
    }

    @Test
    public void webtraceIsStoppedAndWrittenTenSecondsAfterLoad() throws InterruptedException {
        Activity activity = Launch.start(WEB + "webtrace=1 nocapture=1").get();
        assertEquals(1, logged("tracing started"));
        // At 9.9 s tracing is still running and at 10 s it has stopped, which pins the stop to
        // exactly ten seconds after start.
        idle(9_900);
        assertEquals(0, logged("tracing stopped"));
        idle(100);
        assertEquals(1, logged("tracing stopped (true)"));
        File trace = new File(activity.getFilesDir(), "web-trace.json");
        // The trace file is filled on another thread, so this waits in real time for up to about 5
        // seconds.
        for (int i = 0; i < 50 && trace.length() == 0; i++) Thread.sleep(100);
        assertTrue(trace.length() > 0);
    }

    @Test
    public void webmarksAreDrawnOnTopOfThePage() throws IOException {
        Activity activity = Launch.start(WEB + "webmarks=1").get();
        idle(2000);
        assertEquals(1, logged("onDraw 1: hardware false, visible true"));
        String draw = logs("HelloWeb").stream().filter(m -> m.startsWith("view draw:")).findFirst().get();
        Matcher dark = Pattern.compile("dark samples (\\d+)").matcher(draw);
        // A dark sample count above zero shows that the marks were drawn over the page.
        assertTrue(draw, dark.find() && Integer.parseInt(dark.group(1)) > 0);
        byte[] png = Files.readAllBytes(new File(activity.getFilesDir(), "web-draw.png").toPath());
        // Expects the exact ARGB value 0xFF0000FF at point (60, 750) of the saved draw, where a
        // mark covers the page.
        assertEquals(0xFF0000FF, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(60, 750));
    }

    @Test
    public void webkickInvalidatesTheWebViewAfterLoad() {
        ShadowView web = shadowOf(web(Launch.start(WEB + "webkick=1 nocapture=1").get()));
        // Clearing the flag after startup means only an invalidate during the next 500 ms of
        // looper time makes the check pass.
        web.clearWasInvalidated();
        idle(500);
        assertTrue(web.wasInvalidated());
    }

    @Test
    public void softlayerAndTransparentDrawInSoftwareWithNoBackground() {
        WebView web = web(Launch.start(WEB + "softlayer=1 transparent=1").get());
        assertEquals(View.LAYER_TYPE_SOFTWARE, web.getLayerType());
        // With transparent=1 the background colour is 0, fully transparent, so the later capture
        // finds no dark and no other drawn samples.
        assertEquals(0, ((ShadowWebView) Shadow.extract(web)).getBackgroundColor());
        idle(2000);
        assertEquals(1, logged("onDraw 1: hardware false"));
        assertEquals(1, logged("capture: picture " + web.getWidth() + "x" + web.getHeight()
            + ", dark samples 0, other drawn samples 0"));
    }

    @Test
    public void reparentTakesTheWebViewOffOnStopAndPutsItBackOnStart() {
        ActivityController<MainActivity> app = Launch.start(WEB + "reparent=1");
        WebView web = web(app.get());
        ViewParent holder = web.getParent();
        app.pause().stop();
        // Stopping detaches the WebView from its holder; restart must attach it to the very same
        // holder object.
        assertNull(web.getParent());
        assertEquals(1, logged("webview taken off"));
        app.restart();
        assertSame(holder, web.getParent());
        assertEquals(1, logged("webview put back"));
    }

    @Test
    public void vscaleAnimatesAfterTheDelayAndRejectsANonNumber() {
        Launch.start(WEB + "vscale=100");
        // With vscale=100 the animation starts after 100 ms and has finished by 500 ms in total.
        idle(100);
        assertEquals(1, logged("webview scale animation started"));
        idle(400);
        assertEquals(1, logged("webview scale animation done"));

        ShadowLog.clear();
        Launch.start(WEB + "vscale=soon");
        // A value that is not a number fails before loading begins, so no loadUrl line appears.
        assertEquals(1, logged("failed: java.lang.NumberFormatException"));
        assertEquals(0, logged("loadUrl called"));
    }

    @Test
    public void invisibleWebViewIsMadeVisibleAfterTheDelay() {
        WebView web = web(Launch.start(WEB + "invisible=500").get());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // With invisible=500 the view stays hidden until 500 ms of looper time have passed.
        idle(500);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(1, logged("webview made visible"));
    }

    @Test
    public void pausePausesAndResumesTheWebViewWithTheActivity() {
        ActivityController<MainActivity> app = Launch.start(WEB + "pause=1");
        ShadowWebView web = Shadow.extract(web(app.get()));
        assertFalse(web.wasOnPauseCalled());
        app.pause();
        assertTrue(web.wasOnPauseCalled());
        app.resume();
        // Expected order: resumed on start, paused along with the activity, then resumed again.
        assertEquals(List.of("webview resumed", "webview paused", "webview resumed"),
            logs("HelloWeb").stream().filter(m -> m.startsWith("webview ")).collect(Collectors.toList()));
    }
}
