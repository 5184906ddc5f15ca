/*
 * Base class for the Robolectric tests. It starts the emulator activity from an intent that names
 * a file in the app's files folder, then drives the engine through frame calculations, key, touch
 * and motion dispatch, dialogs and toasts. Helpers that read the UI first run the main looper, so
 * that queued work has already happened. Before each test, FileProvider's cached roots are
 * cleared. After each test, any emulator activity that startMain created is torn down.
 */
package com.pelridex.c64emulator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared helpers: the app, its emulator screen with the engine stand-in, files and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    static final String SERVER_FILES = "stubs/snapshot-server/files/";
    /**
     * uriFor and the URI string expected in SettingsTest both build on this authority.
     */
    static final String AUTHORITY = "com.example.c64emulator.fileprovider";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startMain. A test may close it itself and then start a new one, since startMain
     * replaces it.
     */
    ActivityController<MainActivity> main;

    /** Each test has new app folders, so the provider's roots, cached once a process, are dropped. */
    @Before
    public void forgetProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void closeMain() {
        // Runs pause, stop and destroy in lifecycle order, so the activity's own stop and teardown
        // code runs.
        if (main != null) main.pause().stop().destroy();
    }

    MainActivity startMain(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Gives the window focus, as a screen that is shown on a device would have.
        main.windowFocusChanged(true);
        return main.get();
    }

    Intent gameIntent(File file) {
        // The file's path goes in the SNAPSHOT_MESSAGE extra.
        return new Intent(app, MainActivity.class).putExtra(StartActivity.SNAPSHOT_MESSAGE, file.getPath());
    }

    File write(String name, byte[] data) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // Creates the parent folders, so names with a folder, such as "user_saves/Mine.s64", can
        // be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** The content URI that the app's FileProvider gives a file, as a document picker would. */
    Uri uriFor(File file) {
        return FileProvider.getUriForFile(app, AUTHORITY, file);
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket closes on return, which leaves
        // that port unbound.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    byte[] raw(int id) throws IOException {
        try (InputStream in = app.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    static byte[] serverFile(String name) throws IOException {
        return Files.readAllBytes(Paths.get(SERVER_FILES + name));
    }

    void pref(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value.toString()).commit();
        }
    }

    String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    /** One frame as the render loop makes it: the key queue first, then the engine's picture. */
    static byte[] frame(MainActivity m) {
        m.renderView.doFrameCalc();
        // 368 × 270 pixels at 4 bytes each, which is 397,440 bytes.
        byte[] buffer = new byte[368 * 270 * 4];
        assertTrue(m.dataFromJNI(buffer, 0));
        return buffer;
    }

    static int pixel(byte[] frame, int x, int y) {
        // Reads a 16-bit little-endian value at 2 bytes per pixel in a 368-wide row. For (92, 67),
        // that is bytes (67·368 + 92)·2 = 49,496 and 49,497.
        int i = (y * 368 + x) * 2;
        return (frame[i] & 0xff) | (frame[i + 1] & 0xff) << 8;
    }

    static boolean moves(MainActivity m) {
        byte[] before = frame(m);
        // True only when two frames computed back to back differ.
        return !java.util.Arrays.equals(before, frame(m));
    }

    static void touch(View v, int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Marks an event as coming from a gamepad, as the system does for a plugged-in one. */
    static <E extends InputEvent> E fromPad(E event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(ShadowInputDevice.makeInputDeviceNamed("pad"));
        return event;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times. Each round sleeps 20 ms of real time and advances the main
        // looper by 100 ms, so the final assert fails after about 6 s of real time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog dialog() {
        idle();
        // The cast assumes that the latest dialog is an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(AlertDialog dialog, int item) {
        // With a null view, performItemClick at position item calls the list's item click
        // listener, as a tap on that row would.
        dialog.getListView().performItemClick(null, item, 0);
        idle();
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth first and returns the first match in child order, or null if the tree has
        // none.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
