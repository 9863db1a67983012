/*
 * The start. No device runs here, so Robolectric is the host: this does what
 * `adb shell am start -n com.elrodex.hello/.MainActivity -e NAME VALUE ...` and `adb logcat` do on a
 * device. Surefire runs it only when it is named:
 *   mvn -q test -Dtest=Launch -Dextras="url=http://127.0.0.1:8000/ input=1" -Dseconds=15
 */
package com.elrodex.hello;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Starts MainActivity with the string extras given as "NAME=VALUE NAME=VALUE", and brings it up
     * as a device does: created, started, resumed, visible, and its window gains focus.
     */
    static ActivityController<MainActivity> start(String extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (String extra : extras.trim().split("\\s+")) {
            int eq = extra.indexOf('=');
            if (eq > 0) intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
        }
        return Robolectric.buildActivity(MainActivity.class, intent)
            .create().start().resume().visible().windowFocusChanged(true);
    }

    @Test
    public void run() throws InterruptedException, IOException {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = start(System.getProperty("extras", ""));
        // The main looper runs in step with the real clock, so background threads report too.
        long ms = 1000 * Long.parseLong(System.getProperty("seconds", "10"));
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        app.pause().stop().destroy();
        // As `adb pull` would: Robolectric deletes the app's files when it ends, so they are copied.
        Path pulled = Files.createDirectories(Path.of("target", "files"));
        for (File f : app.get().getFilesDir().listFiles()) {
            Files.copy(f.toPath(), pulled.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
