/*
 * Stand-in for the WebView engine's TracingController, a Robolectric shadow: start records the
 * config and the start time; stop writes one JSON trace event spanning the traced time, with the
 * config's categories and mode, to the given stream on the given executor, and closes it.
 */
package com.elrodex.hello.stubs;

import android.os.SystemClock;
import android.webkit.TracingConfig;
import android.webkit.TracingController;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(TracingController.class)
public class ShadowTracingController {
    private static Engine engine;

    @Implementation
    protected static TracingController getInstance() {
        if (engine == null) engine = new Engine();
        return engine;
    }

    @Resetter
    public static void reset() {
        engine = null;
    }

    static class Engine extends TracingController {
        private TracingConfig config;
        private long startMicros;

        @Override public void start(TracingConfig config) {
            this.config = config;
            startMicros = SystemClock.elapsedRealtimeNanos() / 1000;
        }

        @Override public boolean stop(OutputStream out, Executor executor) {
            if (config == null) return false;
            String trace = "{\"traceEvents\":[{\"name\":\"tracing\",\"ph\":\"X\",\"pid\":1,\"tid\":1"
                + ",\"cat\":\"" + String.join(",", config.getCustomIncludedCategories()) + "\""
                + ",\"ts\":" + startMicros
                + ",\"dur\":" + (SystemClock.elapsedRealtimeNanos() / 1000 - startMicros)
                + ",\"args\":{\"predefined\":" + config.getPredefinedCategories()
                + ",\"mode\":" + config.getTracingMode() + "}}]}";
            config = null;
            executor.execute(() -> {
                try (OutputStream o = out) {
                    o.write(trace.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            return true;
        }

        @Override public boolean isTracing() {
            return config != null;
        }
    }
}
