/*
 * Robolectric tests that drive the start activity through its grid adapter rather than through
 * rendered views. launch creates the activity from the package's launcher intent and drains
 * pending work. names, cell and click all address items by the label text at each adapter
 * position, so list index and grid position always match. startServer runs a python http.server
 * over SERVER_FILES on a free loopback port, and the @After hook kills it. Tests write snapshot
 * files and set pref_url before launching, then check grid order, pictures, started intents,
 * dialogs, toasts and the wake lock.
 */
package com.pelridex.c64emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start screen: its grid, the built-in items, local snapshots, the server and the menu. */
public class StartScreenTest extends AppTest {

    /**
     * Holds the HTTP server process started by startServer; it stays null in tests that never
     * start one.
     */
    private Process server;

    @After
    public void stopServer() {
        // A forcible kill makes sure a hung python process cannot outlive the test and keep its
        // port busy.
        if (server != null) server.destroyForcibly();
    }

    /**
     * setup() takes the activity through create, start and resume, and idle() then runs queued
     * work so the grid is filled before callers read it.
     */
    StartActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        idle();
        return start;
    }

    /**
     * Builds every cell through the adapter and reads its label, so the returned list index equals
     * the grid position used by cell and click.
     */
    static List<String> names(StartActivity a) {
        GridView grid = a.findViewById(R.id.gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(text(grid.getAdapter().getView(i, null, grid)));
        }
        return names;
    }

    static View cell(StartActivity a, String name) {
        GridView grid = a.findViewById(R.id.gridview);
        // The assertion confirms that the cell built at the looked-up position really carries the
        // requested label.
        View cell = grid.getAdapter().getView(names(a).indexOf(name), null, grid);
        assertEquals(name, text(cell));
        return cell;
    }

    static String text(View cell) {
        return ((TextView) cell.findViewById(R.id.snapText)).getText().toString();
    }

    /**
     * Assumes the snapView holds a BitmapDrawable; any other drawable type makes the cast throw.
     */
    static Bitmap image(View cell) {
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.snapView)).getDrawable()).getBitmap();
    }

    static void click(StartActivity a, String name, boolean longPress) {
        GridView grid = a.findViewById(R.id.gridview);
        int position = names(a).indexOf(name);
        if (longPress) {
            // The long-click listener is called directly with a null view because the adapter's
            // cells are never attached to the grid; a short click goes through performItemClick
            // instead.
            grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
        } else {
            grid.performItemClick(null, position, 0);
        }
        idle();
    }

    static Bitmap preview(byte[] snapshot) {
        // Reads a little-endian 16-bit length from bytes 9 and 10 and decodes that many bytes
        // starting at offset 11 as the embedded picture; for example, bytes 0x34 and 0x12 give a
        // length of 0x1234, which is 4660 bytes.
        return BitmapFactory.decodeByteArray(snapshot, 11, (snapshot[9] & 0xff) | (snapshot[10] & 0xff) << 8);
    }

    int startServer() throws Exception {
        int port = freePort();
        server = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "127.0.0.1",
                "--directory", SERVER_FILES).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Polls until a TCP connect succeeds, so callers only get the port once the server accepts
        // requests.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return port;
    }

    @Test
    public void startScreenShowsBuiltInItemsUserSaveAndLocalSnapshotsWithTheirPreviews() throws Exception {
        byte[] snapshot = serverFile("snapshots/Star_Field.s64");
        write("Save State.s64", snapshot);
        write("System State.s64", snapshot);
        write("Star_Field.s64", snapshot);
        // These nine bytes end before offsets 9 and 10, where a picture length would sit, so this
        // snapshot has no preview and its cell must fall back to the dummy drawable.
        write("Broken.s64", "[CS]\3\0\1\0\2".getBytes());

        StartActivity a = launch();

        List<String> names = names(a);
        // The first four cells come in a fixed order, with the user save shown as "Save State";
        // "System State" must stay hidden.
        assertEquals(Arrays.asList("C64", "Save State", "Network", "Joystick Test"), names.subList(0, 4));
        assertTrue(names.containsAll(Arrays.asList("Local", "Star_Field", "Broken")));
        assertFalse(names.contains("System State") || names.contains("Internet"));
        // A local snapshot's cell shows exactly the picture embedded in its file.
        assertTrue(preview(snapshot).sameAs(image(cell(a, "Star_Field"))));
        Bitmap dummy = BitmapFactory.decodeResource(app.getResources(), R.drawable.c64_dummy);
        assertTrue(dummy.sameAs(image(cell(a, "Broken"))));
    }

    @Test
    public void builtInItemsStartTheEmulatorWithTheirFileCopiedOutOfRaw() throws Exception {
        StartActivity a = launch();

        click(a, "Joystick Test", false);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The extra carries a file path; the built-in program is copied out of its raw resource
        // under its display name plus ".prg".
        File program = new File(intent.getStringExtra(StartActivity.SNAPSHOT_MESSAGE));
        assertEquals("Joystick Test.prg", program.getName());
        assertArrayEquals(raw(R.raw.joystick_test_prg), Files.readAllBytes(program.toPath()));
        byte[] programFrame = frame(startMain(intent));
        // The emulator activity is shut down before the next built-in item is launched.
        main.pause().stop().destroy();

        click(a, "C64", false);
        intent = shadowOf(a).getNextStartedActivity();
        assertArrayEquals(raw(R.raw.c64), Files.readAllBytes(Paths.get(intent.getStringExtra(StartActivity.SNAPSHOT_MESSAGE))));
        MainActivity m = startMain(intent);
        // A different frame shows that the C64 snapshot loaded something other than the program.
        assertFalse(Arrays.equals(programFrame, frame(m)));
        assertTrue(m.findViewById(R.id.action_save).isEnabled());
    }

    @Test
    public void longPressOnALocalSnapshotOffersStartAndDelete() throws Exception {
        File saved = write("user_saves/Star_Field.s64", serverFile("snapshots/Star_Field.s64"));
        // The same name in user_saves and at the top level: a short click prefers the user_saves
        // copy, and the long-press dialog's positive button starts the plain one.
        File plain = write("Star_Field.s64", serverFile("snapshots/Star_Field.s64"));
        StartActivity a = launch();

        click(a, "Star_Field", false);
        assertEquals(saved.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra(StartActivity.SNAPSHOT_MESSAGE));
        click(a, "Star_Field", true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(plain.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra(StartActivity.SNAPSHOT_MESSAGE));

        click(a, "Star_Field", true);
        // The negative button opens a confirmation, and its positive button deletes both copies
        // and removes the cell.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(saved.exists() || plain.exists());
        assertFalse(names(a).contains("Star_Field"));
    }

    @Test
    public void serverItemsAreListedWithPicturesDownloadedAndFailuresReported() throws Exception {
        int port = startServer();
        write("Local_Game.s64", serverFile("snapshots/Star_Field.s64"));
        // Pointing pref_url at the local server makes the activity fetch the server's list of
        // items.
        pref("pref_url", "http://127.0.0.1:" + port);
        StartActivity a = launch();

        Bitmap picture = BitmapFactory.decodeFile(SERVER_FILES + "pictures/Maze_Run.s64.png");
        // Pictures arrive asynchronously, and the copy to ARGB_8888 matters because sameAs also
        // compares bitmap configs.
        waitFor(() -> names(a).contains("Maze_Run")
                && picture.sameAs(image(cell(a, "Maze_Run")).copy(Bitmap.Config.ARGB_8888, false)));
        List<String> names = names(a);
        // Expected order: the Internet header before the server items, then the Local header, then
        // the local files.
        assertTrue(names.indexOf("Internet") < names.indexOf("Bouncing_Ball") && names.indexOf("Star_Field") < names.indexOf("Local")
                && names.indexOf("Local") < names.indexOf("Local_Game"));

        click(a, "Maze_Run", false);
        // A server item is downloaded before the emulator starts, so the started intent shows up
        // only later.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        String path = shadowOf(a).getNextStartedActivity().getStringExtra(StartActivity.SNAPSHOT_MESSAGE);
        assertArrayEquals(serverFile("snapshots/Maze_Run.s64"), Files.readAllBytes(Paths.get(path)));

        // a link to a snapshot opens in the emulator, which downloads and loads it
        MainActivity m = startMain(gameIntent(write("Empty.prg", new byte[]{1, 8})));
        byte[] before = frame(m);
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + port + "/snapshots/Bouncing_Ball.s64")));
        waitFor(() -> !Arrays.equals(before, frame(m)));
        assertTrue(m.findViewById(R.id.action_save).isEnabled());

        // Once the server is stopped, clicking the server-listed Star_Field must fail with a toast
        // and start nothing.
        server.destroy();
        server.waitFor();
        click(a, "Star_Field", false);
        waitFor(() -> toast() != null && toast().startsWith("Download error"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unreachableServerStillListsTheLocalItems() throws Exception {
        write("Local_Game.s64", serverFile("snapshots/Star_Field.s64"));
        // freePort returns a port nothing listens on, so the list request fails while the local
        // items still appear.
        pref("pref_url", "http://127.0.0.1:" + freePort());
        StartActivity a = launch();

        waitFor(() -> names(a).contains("Local_Game"));
        assertFalse(names(a).contains("Internet"));
    }

    @Test
    public void downloadReportsHttpErrorsAndUsesFreshCachedCopies() throws Exception {
        int port = startServer();
        Activity a = launch();
        String[] result = new String[2];
        // The callback gets the error text; a missing file yields the server's 404 status line.
        new DownloadTask(a, (task, error) -> result[0] = error, "http://127.0.0.1:" + port + "/").init(null, "missing.s64");
        waitFor(() -> result[0] != null);
        assertTrue(result[0].startsWith("Server returned HTTP 404"));

        // A cached file with the same name is used instead of repeating the failing request, so
        // the callback gets the one-byte cached copy.
        Files.write(new File(a.getCacheDir(), "missing.s64").toPath(), new byte[]{1});
        new DownloadTask(a, (task, error) -> result[1] = task.getFilePath(), "http://127.0.0.1:" + port + "/").init(null, "missing.s64");
        waitFor(() -> result[1] != null);
        assertEquals(1, new File(result[1]).length());
    }

    @Test
    public void downloadRemovesAFileCutOffMidwayAndReportsACancelledDialog() throws Exception {
        Activity a = launch();
        String[] result = new String[2];
        try (ServerSocket server = new ServerSocket(0)) {
            String base = "http://127.0.0.1:" + server.getLocalPort() + "/";
            new DownloadTask(a, (task, error) -> result[0] = error, base).init(null, "cut.s64");
            try (Socket client = server.accept()) {
                // The server sends one chunk and then closes without the final zero-size chunk, so
                // the download ends mid-stream and its partial file must be deleted.
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + "4\r\n[CS]\r\n").getBytes());
            }
            waitFor(() -> result[0] != null);
            assertFalse(new File(a.getCacheDir(), "cut.s64").exists());

            // Nothing answers this request; cancelling its dialog and closing the socket must end
            // with an error callback and a released wake lock.
            new DownloadTask(a, (task, error) -> result[1] = error, base).init("Loading", "slow.s64");
            ShadowDialog.getLatestDialog().cancel();
            idle();
        }
        waitFor(() -> result[1] != null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void leavingTwiceWhileTheServerIsSilentCancelsTheQueuedListDownload() throws Exception {
        // The socket accepts connections but never replies, so the list download hangs; two pauses
        // must cancel it, including the queued request, and release the wake lock.
        try (ServerSocket silent = new ServerSocket(0)) {
            pref("pref_url", "http://127.0.0.1:" + silent.getLocalPort());
            Robolectric.buildActivity(StartActivity.class).setup().pause().resume().pause();
            idle();
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test
    public void menuOpensSettingsAndHandsAPickedFileToTheEmulator() throws Exception {
        StartActivity a = launch();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        shadowOf(a).clickMenuItem(R.id.action_file);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picked document's Uri is passed to the emulator, which shows it as drive 0 with a
        // "[SELECT]" prefix and keeps the Uri as its intent data.
        Uri disk = uriFor(write("Disk1.d64", new byte[256]));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(disk));
        MainActivity m = startMain(shadowOf(a).getNextStartedActivity());
        assertEquals("[SELECT]Disk1.d64", m.getDiskJNI(0));
        assertNotNull(m.getIntent().getData());
    }
}
