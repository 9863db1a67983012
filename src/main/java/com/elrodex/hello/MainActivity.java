/*
 * An Android activity that works as a diagnostic harness. It shows device info and a tap counter,
 * and intent string extras switch on optional probes: a background HTTP fetch, an overlay text
 * field, and a WebView with draw, capture, trace and visibility experiments. onCreate reads the
 * extras and starts the chosen probes. showWeb builds the WebView and stores it in web, and its
 * client schedules capture, stopTrace and invalidate calls after a page loads. The lifecycle
 * callbacks use web and holder to detach, pause and resume it, and onResume also logs the window's
 * first frame, traversal and draw events. For most extras only their presence matters; url, web,
 * vscale and invisible also use their values.
 */
package com.elrodex.hello;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity {
    /**
     * Tag for lifecycle and tap logs; the WebView, input and network probes log under their own
     * literal tags.
     */
    private static final String TAG = "HelloApk";
    // Tag for the draw and frame diagnostics logged from onResume.
    private static final String DBG = "HelloDbg";
    /**
     * Counts taps for this activity instance only; it is not saved in the Bundle, so it starts
     * again at 0 when the activity is recreated.
     */
    private int taps;
    /**
     * Set in showWeb once the WebView and its clients are configured; it stays null without the
     * web extra or if showWeb threw earlier, is cleared when its renderer is gone, and the
     * lifecycle methods check for that.
     */
    private WebView web;
    // With -e reparent: the parent of the WebView, so the WebView can be
    // removed from and restored to it when the activity stops and starts.
    private FrameLayout holder;
    // The window diagnostics' listeners that onResume adds and onPause removes again.
    private ViewTreeObserver.OnPreDrawListener preDrawLog;
    private ViewTreeObserver.OnDrawListener drawLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        setContentView(R.layout.main);

        TextView info = findViewById(R.id.info);
        info.setText("Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), "
                + Build.SUPPORTED_ABIS[0]);

        Button button = findViewById(R.id.button);
        // The listener captures the local button; taps is incremented first, so the first tap
        // shows "(1)".
        button.setOnClickListener(v -> {
            taps++;
            button.setText(getString(R.string.button) + " (" + taps + ")");
            Log.i(TAG, "button tapped " + taps + " time(s)");
        });

        // With -e url <url>: fetch in the background and log the page title or
        // the failure reason.
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            // fetch does blocking network I/O, so it runs on its own named thread instead of the
            // UI thread, and its result only reaches the log.
            new Thread(() -> fetch(url), "HelloNet").start();
        }

        // With -e input: put an editable text field at the top right of the
        // window and log what is typed into it.
        if (getIntent().getStringExtra("input") != null) {
            // The field is attached to the decor view rather than the content area, so a later
            // setContentView by showWeb does not remove it.
            addInputField();
        }

        // With -e web <url>: replace the content with an android.webkit.WebView
        // loading that URL.
        String webUrl = getIntent().getStringExtra("web");
        // showWeb replaces the layout set above, so the info text and button are no longer shown.
        if (webUrl != null) showWeb(webUrl);
    }

    // Creates an instrumented WebView, configured by further intent extras,
    // and makes it the content of the activity.
    private void showWeb(String url) {
        android.util.Log.i("HelloWeb", "creating a WebView for " + url);
        try {
            WebView wv = new WebView(this) {
                // Draw instrumentation: logs the first draws and then a periodic
                // count; under -e webmarks also a counter drawn on top each draw
                // (a view that redraws shows a climbing number) and a drawn bitmap.
                private final boolean marks = getIntent().getStringExtra("webmarks") != null;
                private android.graphics.Paint markP;
                private int draws;
                private long lastDrawLog;

                @Override protected void onDraw(Canvas canvas) {
                    long now = android.os.SystemClock.uptimeMillis();
                    // Periodic log, only after five draws and at most once per 2000 ms of uptime:
                    // with lastDrawLog 2500, a draw at 5000 logs and sets it to 5000, and one at
                    // 6500 is skipped. draws is not yet incremented here, hence the +1.
                    if (draws > 5 && now - lastDrawLog > 2000) {
                        lastDrawLog = now;
                        android.util.Log.i("HelloWeb", "onDraw count " + (draws + 1)
                            + ", " + viewState(this));
                    }
                    // Post-increment: the first five calls (draws 0 to 4) log details, and draws
                    // already holds the 1-based number when printed.
                    if (draws++ < 5) {
                        android.graphics.Rect vis = new android.graphics.Rect();
                        boolean visOk = getGlobalVisibleRect(vis);
                        android.util.Log.i("HelloWeb", "onDraw " + draws
                            + ": hardware " + canvas.isHardwareAccelerated()
                            + ", visible " + visOk + " " + vis
                            + ", size " + getWidth() + "x" + getHeight()
                            + ", max bitmap " + canvas.getMaximumBitmapWidth()
                            + "x" + canvas.getMaximumBitmapHeight());
                    }
                    // The marks are drawn after super.onDraw so they sit on top of the page
                    // content.
                    super.onDraw(canvas);
                    if (marks) {
                        // The paint is created on the first marked draw and reused; the bitmap
                        // below is allocated again on every draw.
                        if (markP == null) {
                            markP = new android.graphics.Paint();
                            markP.setColor(Color.BLACK);
                            markP.setTextSize(40f);
                        }
                        // Fixed positions: the text baseline at y 700 and a 120x60 opaque blue
                        // block just below at y 720.
                        canvas.drawText("draw " + draws, 20, 700, markP);
                        android.graphics.Bitmap markBitmap = android.graphics.Bitmap.createBitmap(120, 60, android.graphics.Bitmap.Config.ARGB_8888);
                        markBitmap.eraseColor(Color.BLUE);
                        canvas.drawBitmap(markBitmap, 20, 720, null);
                    }
                }
            };
            android.util.Log.i("HelloWeb", "WebView created: " + android.webkit.WebView.getCurrentWebViewPackage());
            // -e webtrace turns on a WebView trace, written to a file after the
            // page has finished loading.
            boolean tracing = getIntent().getStringExtra("webtrace") != null;
            // Tracing starts before loadUrl so the whole load is recorded; continuous mode keeps
            // recording into a ring buffer that drops the oldest events.
            if (tracing) {
                android.webkit.TracingController.getInstance().start(
                    new android.webkit.TracingConfig.Builder()
                        .addCategories(android.webkit.TracingConfig.CATEGORIES_ALL)
                        .addCategories("android_webview", "Java", "viz", "cc", "gpu", "browser")
                        .setTracingMode(android.webkit.TracingConfig.RECORD_CONTINUOUSLY)
                        .build());
                android.util.Log.i("HelloWeb", "tracing started");
            }
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String u) {
                    android.util.Log.i("HelloWeb", "page finished: " + u + " title \"" + view.getTitle() + "\"");
                    // onPageFinished can run more than once, e.g. for redirects or later
                    // navigations, and each run schedules another set of captures, stops and
                    // invalidates.
                    if (getIntent().getStringExtra("nocapture") == null) {
                        // Capture three times after load -- a page may paint more
                        // than once (progressive canvas, animations).
                        for (long sec : new long[] {2, 6, 12}) {
                            // Delays of 2, 6 and 12 seconds; each capture runs on the UI thread
                            // through the view's message queue.
                            view.postDelayed(() -> capture(view), sec * 1000);
                        }
                    }
                    if (tracing) {
                        // This may be scheduled once per finished page; the traceStopped flag lets
                        // only the first call act.
                        view.postDelayed(() -> stopTrace(), 10_000);
                    }
                    // -e webkick: re-issue invalidate a few times and watch whether
                    // the pixels follow.
                    if (getIntent().getStringExtra("webkick") != null) {
                        for (int i = 1; i <= 20; i++) {
                            // Twenty invalidates at 500 ms steps, covering the 10 seconds after
                            // load.
                            view.postDelayed(view::invalidate, i * 500L);
                        }
                    }
                }

                @Override public void onReceivedError(WebView view,
                        android.webkit.WebResourceRequest req, android.webkit.WebResourceError err) {
                    // This is reported for subresources as well as the main page, and loading
                    // continues.
                    android.util.Log.i("HelloWeb", "error " + err.getErrorCode() + " " + err.getDescription() + " for " + req.getUrl());
                }

                // Renderer death would explain a frozen last frame.
                @Override public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                    android.util.Log.i("HelloWeb", "render process gone, crashed=" + detail.didCrash());
                    // The dead WebView can't be used again: it is taken out of the layout and
                    // destroyed, and web is cleared so the lifecycle methods leave it alone.
                    if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                    web = null;
                    // Returning true tells the system the app handled the renderer loss, so the
                    // app process is not killed with it.
                    return true;
                }
            });
            wv.setWebChromeClient(new android.webkit.WebChromeClient() {
                @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                    android.util.Log.i("HelloWeb", "console: " + cm.message());
                    // true marks the message as handled, so the default console handling is
                    // skipped.
                    return true;
                }
            });
            web = wv;
            if (getIntent().getStringExtra("softlayer") != null) {
                // A software layer draws into a bitmap instead of the hardware pipeline, which the
                // onDraw logs show as hardware false.
                wv.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
            }
            if (getIntent().getStringExtra("transparent") != null) {
                // A fully transparent background lets whatever is behind the WebView show where
                // the page paints nothing.
                wv.setBackgroundColor(Color.TRANSPARENT);
            }
            if (getIntent().getStringExtra("reparent") != null) {
                // Reparenting trial: the WebView sits under a holding view
                // (FrameLayout) that is the content view, instead of directly
                // being the content view, so it can be taken off and put back.
                holder = new FrameLayout(this);
                holder.addView(wv);
                setContentView(holder);
            } else {
            setContentView(wv);
            }
            String vscaleMs = getIntent().getStringExtra("vscale");
            // The value is a delay in ms; a non-number makes Long.parseLong throw, and the catch
            // below logs it, so loadUrl is never reached.
            if (vscaleMs != null) {
                wv.postDelayed(() -> {
                    // A pivot at the top-left corner keeps the top edge fixed while the view goes
                    // to half height and grows back down over 300 ms.
                    wv.setPivotX(0);
                    wv.setPivotY(0);
                    wv.setScaleY(0.5f);
                    wv.animate().scaleY(1.0f).setDuration(300).withEndAction(() ->
                        android.util.Log.i("HelloWeb", "webview scale animation done")).start();
                    android.util.Log.i("HelloWeb", "webview scale animation started");
                }, Long.parseLong(vscaleMs));
            }
            // -e invisible <ms>: create the WebView hidden, make it visible
            // after a delay.
            String invMs = getIntent().getStringExtra("invisible");
            if (invMs != null) {
                // INVISIBLE keeps the view laid out at full size but undrawn, unlike GONE.
                wv.setVisibility(android.view.View.INVISIBLE);
                wv.postDelayed(() -> {
                    wv.setVisibility(android.view.View.VISIBLE);
                    android.util.Log.i("HelloWeb", "webview made visible");
                }, Long.parseLong(invMs));
            }
            // Loading starts only after every option is applied, so the page loads into the fully
            // configured view.
            wv.loadUrl(url);
            android.util.Log.i("HelloWeb", "loadUrl called");
        } catch (Throwable t) {
            android.util.Log.i("HelloWeb", "failed: " + t);
            // Walks the whole cause chain so the innermost reason is logged as well.
            Throwable c = t;
            while ((c = c.getCause()) != null) android.util.Log.i("HelloWeb", "  caused by: " + c);
        }
    }

    /**
     * Makes stopTrace one-shot; it is set before the attempt, so it also stays true if stopping
     * threw.
     */
    private boolean traceStopped;

    private void stopTrace() {
        if (traceStopped) return;
        traceStopped = true;
        try {
            // The file lives in app-private storage and is overwritten on each run. The controller
            // writes the data asynchronously on the given executor, so the log line comes before
            // the file is complete, and ok is false when no tracing was active; then nothing
            // writes to or closes the stream, so it is closed here. The executor's one thread
            // ends once it has been idle for 10 seconds.
            java.io.File out = new java.io.File(getFilesDir(), "web-trace.json");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(out);
            boolean ok = android.webkit.TracingController.getInstance().stop(
                fos, new java.util.concurrent.ThreadPoolExecutor(0, 1, 10,
                    java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>()));
            if (!ok) fos.close();
            android.util.Log.i("HelloWeb", "tracing stopped (" + ok + "), writing " + out);
        } catch (Throwable t) {
            android.util.Log.i("HelloWeb", "tracing stop failed: " + t);
        }
    }

    private static String viewState(WebView w) {
        // Used before captures and in periodic draw logs; the last field is false while a scale
        // such as the vscale animation changes the view's matrix.
        return "scroll " + w.getScrollX() + "," + w.getScrollY()
            + ", content height " + w.getContentHeight()
            + ", scale " + w.getScale()
            + ", canvas matrix of the view " + w.getMatrix().isIdentity();
    }

    // Draw the page content (capturePicture) to a file and log what is on it:
    // the tone of the pixels tells whether a page paints anything at all
    // (beyond the background).
    private void capture(WebView view) {
        // A capture scheduled before the renderer was gone finds the WebView destroyed.
        if (view != web) return;
        android.util.Log.i("HelloWeb", "before capture: " + viewState(view));
        try {
            // capturePicture records the whole page, not just the visible part. A null or
            // zero-size picture is turned into an exception so the catch logs it and the second
            // route still runs.
            android.graphics.Picture pic = view.capturePicture();
            int w = pic == null ? 0 : pic.getWidth(), h = pic == null ? 0 : pic.getHeight();
            if (w <= 0 || h <= 0) throw new IllegalStateException("empty picture " + w + "x" + h);
            // The bitmap is capped at 2000x4000; e.g. a 1080x9000 picture gives a 1080x4000
            // bitmap, so only the top of the page is drawn and sampled.
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                Math.min(w, 2000), Math.min(h, 4000), android.graphics.Bitmap.Config.ARGB_8888);
            pic.draw(new Canvas(bmp));
            int dark = 0, other = 0;
            // Every second pixel in both directions is sampled, a quarter of all pixels. Dark
            // means red, green and blue are all below 100 with nonzero alpha; any other
            // non-transparent pixel counts as other, and transparent ones are skipped. So
            // 0xFF202020 is dark, 0xFFFFFFFF is other, and 0x00000000 is neither.
            for (int y = 0; y < bmp.getHeight(); y += 2) {
                for (int x = 0; x < bmp.getWidth(); x += 2) {
                    int p = bmp.getPixel(x, y);
                    int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                    if (r < 100 && g < 100 && b < 100 && (p >>> 24) > 0) dark++;
                    else if ((p >>> 24) > 0) other++;
                }
            }
            // The fixed name means each of the three scheduled captures overwrites the last one.
            File out = new File(getFilesDir(), "web-capture.png");
            // try-with-resources closes the stream even if compress throws; PNG is lossless, so
            // the quality value 100 has no effect.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            android.util.Log.i("HelloWeb", "capture: picture " + w + "x" + h
                + ", dark samples " + dark + ", other drawn samples " + other + " -> " + out);
        } catch (Throwable t) {
            android.util.Log.i("HelloWeb", "capture failed: " + t);
        }
        // The other route: draw the on-screen view itself (view.draw) and
        // sample it the same way.
        try {
            // The bitmap has the current view size; a zero width or height makes createBitmap
            // throw, and only this route's failure is logged.
            android.graphics.Bitmap bmp2 = android.graphics.Bitmap.createBitmap(
                view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            // This goes through the overridden onDraw too, so it increments draws, may add draw
            // logs and, under webmarks, paints the marks into the bitmap.
            view.draw(new Canvas(bmp2));
            int dark2 = 0, other2 = 0;
            for (int y = 0; y < bmp2.getHeight(); y += 2) {
                for (int x = 0; x < bmp2.getWidth(); x += 2) {
                    int p = bmp2.getPixel(x, y);
                    int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                    if (r < 100 && g < 100 && b < 100 && (p >>> 24) > 0) dark2++;
                    else if ((p >>> 24) > 0) other2++;
                }
            }
            File out2 = new File(getFilesDir(), "web-draw.png");
            try (FileOutputStream fos2 = new FileOutputStream(out2)) {
                bmp2.compress(Bitmap.CompressFormat.PNG, 100, fos2);
            }
            android.util.Log.i("HelloWeb", "view draw: bitmap " + bmp2.getWidth() + "x" + bmp2.getHeight()
                + ", dark samples " + dark2 + ", other drawn samples " + other2 + " -> " + out2);
        } catch (Throwable t2) {
            android.util.Log.i("HelloWeb", "view draw failed: " + t2);
        }
    }

    private void addInputField() {
        final EditText et = new EditText(this);
        et.setSingleLine(true);
        et.setHint("type here");
        et.setBackgroundColor(0xFFFFFFE0);
        // 320 px wide with its height from the content, pinned to the top-right corner; sizes and
        // margins are raw pixels, not dp.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(320,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        lp.topMargin = 120;   // clear of the status-bar strip at the top
        lp.rightMargin = 24;
        ((ViewGroup) getWindow().getDecorView()).addView(et, lp);
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Logs the full text after every edit, including deletions.
                Log.i("HelloInput", "text now \"" + s + "\"");
            }
        });
        et.setOnEditorActionListener((v, actionId, event) -> {
            Log.i("HelloInput", "enter with \"" + v.getText() + "\"");
            // Returning true consumes the editor action, so it is not handled further.
            return true;
        });
        // Focus goes to the field so typing reaches it without a tap.
        et.requestFocus();
        Log.i("HelloInput", "text field ready");
    }

    private static void fetch(String url) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // 20 seconds each for connecting and for reading; a timeout throws and ends up in the
            // failed log.
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            int status = c.getResponseCode();
            // getInputStream throws for status 400 and above, so those responses are logged as
            // failures without their status.
            java.io.InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            in.close();
            String body = buf.toString("UTF-8");
            int i = body.indexOf("<title>"), j = body.indexOf("</title>");
            // Takes the text between the first "<title>" and the first "</title>", matching
            // lowercase only; 7 is the length of "<title>", so "<title>Hi</title>" gives Hi.
            // Otherwise the body size is logged, e.g. "5120 bytes".
            String title = i >= 0 && j > i ? body.substring(i + 7, j) : buf.size() + " bytes";
            Log.i("HelloNet", "http " + status + ": " + title);
        } catch (Exception e) {
            Log.i("HelloNet", "failed: " + e);
        } finally {
            // Releases the connection on both paths, also when getInputStream threw.
            if (c != null) c.disconnect();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Acts only under reparent and only after onStop took the view off; on the first start the
        // WebView is still attached from onCreate, so nothing happens.
        if (holder != null && web != null && web.getParent() == null) {
            holder.addView(web);
            web.onResume();
            Log.i("HelloWeb", "webview put back");
        }
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        if (holder != null && web != null && web.getParent() != null) {
            // The view is paused before it is detached, and all of this happens before
            // super.onStop.
            web.onPause();
            holder.removeView(web);
            Log.i("HelloWeb", "webview taken off");
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(preDrawLog);
        getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(drawLog);
        // With the pause extra, each activity pause also pauses the WebView's timers and page
        // activity.
        if (web != null && getIntent().getStringExtra("pause") != null) {
            web.onPause();
            Log.i("HelloWeb", "webview paused");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null && getIntent().getStringExtra("pause") != null) {
            web.onResume();
            Log.i("HelloWeb", "webview resumed");
        }
        Log.i(TAG, "onResume");

        // Logs when the first vsync reaches the scheduler.
        Choreographer.getInstance().postFrameCallback(
            t -> Log.i(DBG, "first frame callback (vsync arrived)"));

        View decor = getWindow().getDecorView();
        // The first traversals, with the exact count: does one start at all.
        decor.getViewTreeObserver().addOnPreDrawListener(preDrawLog = new ViewTreeObserver.OnPreDrawListener() {
            private int n;
            public boolean onPreDraw() {
                if (n++ < 3)
                    Log.i(DBG, "pre-draw " + n + ", size "
                        + decor.getWidth() + "x" + decor.getHeight());
                // Returning true lets the frame proceed; false would cancel this draw.
                return true;
            }
        });
        // A message through the looper: logged once the message loop runs.
        decor.post(() -> Log.i(DBG, "decor attached, message loop runs"));
        // The first draws of the window.
        decor.getViewTreeObserver().addOnDrawListener(drawLog = new ViewTreeObserver.OnDrawListener() {
            private int n;
            public void onDraw() { if (n++ < 3) Log.i(DBG, "draw " + n); }
        });
        // Three seconds after resume it logs the display and window state, then forces a redraw
        // that the draw listeners only report if they have logged fewer than three draws.
        decor.postDelayed(() -> {
            Log.i(DBG, "after 3s: display state " + decor.getDisplay().getState()
                + ", window visibility " + decor.getWindowVisibility()
                + ", shown " + decor.isShown()
                + ", focus " + decor.hasWindowFocus()
                + ", hardware " + decor.isHardwareAccelerated());
            decor.invalidate();
        }, 3000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Logs both focus gains and losses, e.g. when a dialog or the notification shade covers
        // the window.
        Log.i(DBG, "window focus " + hasFocus);
    }
}
