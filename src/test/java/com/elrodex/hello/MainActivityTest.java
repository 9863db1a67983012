/*
 * Robolectric tests that start MainActivity through Launch.start with string extras, then check
 * its views and the lines it logs under the tags HelloApk, HelloNet, HelloInput and HelloDbg. The
 * logs and idle helpers are shared with WebProbeTest. Timers posted to the main thread are reached
 * by moving the looper's clock forward with idle. Network results are awaited by polling in real
 * time, because the main looper's clock does not drive that work.
 */
package com.elrodex.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Returns the messages logged under the tag so far, in the order they were logged, without
     * their levels.
     */
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due in that span;
     * no real time passes.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits, in real time, for a background thread to log a line that starts with prefix. */
    private static void awaitLog(String tag, String prefix) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, so it gives up after about 10 seconds.
        for (int i = 0; i < 100 && logs(tag).stream().noneMatch(m -> m.startsWith(prefix)); i++) {
            Thread.sleep(100);
        }
        // Uses the whole log list as the failure message, so a miss shows what was logged instead.
        assertTrue(logs(tag).toString(), logs(tag).stream().anyMatch(m -> m.startsWith(prefix)));
    }

    @Test
    public void mainScreenShowsDeviceInfoAndStrings() {
        MainActivity activity = Launch.start("").get();
        // "API 35" is fixed in the expected text, so this check holds only while the emulated SDK
        // level reports 35.
        assertEquals("Android " + Build.VERSION.RELEASE + " (API 35), " + Build.SUPPORTED_ABIS[0],
            ((TextView) activity.findViewById(R.id.info)).getText().toString());
        assertEquals(activity.getString(R.string.hello),
            ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(R.string.subtitle),
            ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void tapsAreCounted() {
        MainActivity activity = Launch.start("").get();
        Button button = activity.findViewById(R.id.button);
        button.performClick();
        button.performClick();
        // Two clicks must show up both as a " (2)" suffix on the label and as the count in the log
        // line.
        assertEquals(activity.getString(R.string.button) + " (2)", button.getText().toString());
        assertTrue(logs("HelloApk").contains("button tapped 2 time(s)"));
    }

    @Test
    public void urlLogsTitleOrSizeOrFailure() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path /titled returns a page with a title, which is logged as text; any other
            // path returns "plain", so the log reports its size of 5 bytes instead.
            byte[] body = (exchange.getRequestURI().getPath().equals("/titled")
                ? "<html><title>Hi there</title></html>" : "plain").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Launch.start("url=" + base + "/titled");
            awaitLog("HelloNet", "http 200: Hi there");
            Launch.start("url=" + base + "/plain");
            awaitLog("HelloNet", "http 200: 5 bytes");
        } finally {
            server.stop(0);
        }
        int closedPort;
        // The socket is opened and closed only to find a local port that nothing is listening on,
        // so the request in the next launch is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Launch.start("url=http://127.0.0.1:" + closedPort + "/");
        awaitLog("HelloNet", "failed: java.net.ConnectException");
    }

    @Test
    public void inputFieldLogsTypingAndEnter() {
        MainActivity activity = Launch.start("input=1").get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Takes the decor view's last child, so this relies on input=1 adding its field to the
        // decor after all other children.
        EditText field = (EditText) decor.getChildAt(decor.getChildCount() - 1);
        field.setText("hi");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Exact list: the field logs once when ready, once for the text set to "hi", and once for
        // the Done action, in that order.
        assertEquals(List.of("text field ready", "text now \"hi\"", "enter with \"hi\""),
            logs("HelloInput"));
    }

    @Test
    public void lifecycleAndFrameDiagnosticsAreLogged() {
        Launch.start("");
        // Three seconds of looper time let the delayed "after 3s" report run.
        idle(3000);
        assertEquals(List.of("onCreate", "onStart", "onResume"), logs("HelloApk"));
        List<String> dbg = logs("HelloDbg");
        assertTrue(dbg.toString(), dbg.contains("first frame callback (vsync arrived)")
            && dbg.contains("pre-draw 1, size 720x1280")
            && dbg.contains("decor attached, message loop runs")
            && dbg.contains("window focus true")
            && dbg.stream().anyMatch(m -> m.startsWith("after 3s: display state")));
    }
}
