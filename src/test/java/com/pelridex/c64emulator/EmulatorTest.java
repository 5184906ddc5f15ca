package com.pelridex.c64emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The emulator screen driving the engine stand-in: keyboard, gamepad, touch, disks, tape, saves. */
public class EmulatorTest extends AppTest {

    MainActivity startProgram() throws Exception {
        return startMain(gameIntent(write("Joystick Test.prg", raw(R.raw.joystick_test_prg))));
    }

    static void key(Activity a, int action, int code, int device) {
        // Every key event built here has source SOURCE_GAMEPAD and is marked as coming from a
        // gamepad, even letters. device is the event's device id.
        a.dispatchKeyEvent(fromPad(new KeyEvent(0, 0, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD)));
    }

    /** The first gamepad's stick at x, as a joystick move event of device 7. */
    static MotionEvent stick(float x) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        // One pointer on device 7 with source SOURCE_JOYSTICK, with x as the X axis value.
        return fromPad(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    static void typeKey(MainActivity m, int code) {
        key(m, KeyEvent.ACTION_DOWN, code, 0);
        key(m, KeyEvent.ACTION_UP, code, 0);
    }

    @Test
    public void keyboardButtonShowsTheKeyboardAndTapeAndItsKeysReachTheEngine() throws Exception {
        // A 64-byte .tap file is enough to make the tape controls appear along with the keyboard.
        MainActivity m = startMain(gameIntent(write("Game.tap", new byte[64])));
        KeyboardView full = m.findViewById(R.id.keyboardview);
        byte[] before = frame(m);

        m.findViewById(R.id.action_keyboard).performClick();
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.keyboardview2).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.tapeview).getVisibility());
        // The full view shows the qwerty layout, checked by comparing key counts.
        assertEquals(new Keyboard(m, R.xml.qwerty).getKeys().size(), full.getKeyboard().getKeys().size());
        // Calls the keyboard listener directly, as a tap on the key would. idle() lets any posted
        // work reach the engine before the next frame.
        m.c64keyboard.onPress(KeyEvent.KEYCODE_A);
        m.c64keyboard.onRelease(KeyEvent.KEYCODE_A);
        idle();
        assertFalse(Arrays.equals(before, frame(m)));

        m.findViewById(R.id.action_keyboard).performClick();
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.tapeview).getVisibility());
        // showCustomKeyboard reopens the full keyboard after the button has hidden it.
        m.c64keyboard.showCustomKeyboard(m.renderView);
        assertEquals(View.VISIBLE, full.getVisibility());
    }

    @Test
    public void splitKeyboardShowsBothHalvesAndNoTapeWithoutATape() throws Exception {
        // Keyboard list value "1" selects the split layout. Together, its two halves must hold
        // exactly the first key codes of qwerty.
        pref("pref_keyboard_list", "1");
        MainActivity m = startProgram();
        m.findViewById(R.id.action_keyboard).performClick();
        KeyboardView left = m.findViewById(R.id.keyboardview), right = m.findViewById(R.id.keyboardview2);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.tapeview).getVisibility());
        Set<Integer> codes = new HashSet<>(), halves = new HashSet<>();
        for (Keyboard.Key k : new Keyboard(m, R.xml.qwerty).getKeys()) codes.add(k.codes[0]);
        for (Keyboard.Key k : left.getKeyboard().getKeys()) halves.add(k.codes[0]);
        for (Keyboard.Key k : right.getKeyboard().getKeys()) halves.add(k.codes[0]);
        assertEquals(codes, halves);
    }

    @Test
    public void everyKeyOfTheKeyboardsHasAnEngineCodeAndNoGamepadCode() {
        for (int xml : new int[]{R.xml.qwerty, R.xml.qwerty_shift, R.xml.qwerty_tiny, R.xml.qwerty_tiny2}) {
            for (Keyboard.Key k : new Keyboard(app, xml).getKeys()) {
                // The first code of every on-screen key must map to a non-zero engine code and to
                // no gamepad button, so no key is taken as fire. The key's label names it in the
                // failure message.
                assertNotEquals(k.label + "", 0, VKeyCodes.getVCode(k.codes[0]));
                assertEquals(0, VKeyCodes.getJoyCode(k.codes[0]));
            }
        }
        assertEquals(0, VKeyCodes.getVCode(KeyEvent.KEYCODE_BUTTON_A));
    }

    @Test
    public void hardwareKeysAndGamepadReachTheEngine() throws Exception {
        pref("userButton0", KeyEvent.KEYCODE_B);
        MainActivity m = startProgram();
        // A full push at 1 keeps frames changing, and 0.1 lets them settle, so a small deflection
        // counts as centred.
        assertTrue(m.dispatchGenericMotionEvent(stick(1f)));
        assertTrue(moves(m));
        m.dispatchGenericMotionEvent(stick(0.1f));
        assertFalse(moves(m));

        byte[] before = frame(m);
        typeKey(m, KeyEvent.KEYCODE_A);
        byte[] typed = frame(m);
        assertFalse(Arrays.equals(before, typed));

        byte[] still = frame(m);
        // BUTTON_A has joy code 1 (fire). Device 7 is the same device as the stick.
        key(m, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7);
        byte[] fired = frame(m);
        assertFalse(Arrays.equals(still, fired));
        key(m, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7);

        key(m, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 7);
        assertFalse(Arrays.equals(fired, frame(m)));
    }

    @Test
    public void diskDialogListsAndSelectsDisksAndOffersAFileAndTheDriveBrowser() throws Exception {
        // The second disk arrives through newIntent, and the dialog lists disks in the order they
        // came, so "Two.d64" is row 1. Choosing row 0 makes the engine report "[SELECT]One.d64"
        // for drive 0.
        MainActivity m = startMain(gameIntent(write("One.d64", new byte[256])));
        main.newIntent(gameIntent(write("Two.d64", new byte[256])));
        m.findViewById(R.id.action_disk).performClick();
        AlertDialog disks = dialog();
        assertEquals(2, disks.getListView().getCount());
        assertEquals("Two.d64", disks.getListView().getItemAtPosition(1));
        choose(disks, 0);
        assertEquals("[SELECT]One.d64", m.getDiskJNI(0));

        // With a snapshot loaded, the disk menu's first row is the select-file entry, which starts
        // a document pick. The content URI returned for Three.d64 adds it as row 0 of three rows.
        // The last row then leaves the engine's main board, which is_main_board reports as "0".
        main.newIntent(gameIntent(write("C64.s64", raw(R.raw.c64))));
        m.findViewById(R.id.action_disk).performClick();
        AlertDialog menu = dialog();
        assertEquals(app.getString(R.string.select_file), menu.getListView().getItemAtPosition(0));
        choose(menu, 0);
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        File disk = write("Three.d64", new byte[256]);
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(uriFor(disk)));
        m.findViewById(R.id.action_disk).performClick();
        AlertDialog withDisk = dialog();
        assertEquals(3, withDisk.getListView().getCount());
        assertEquals("Three.d64", withDisk.getListView().getItemAtPosition(0));
        choose(withDisk, 2);
        assertEquals("0", m.stringFromJNI("is_main_board"));
    }

    @Test
    public void saveNamesC64SnapshotsThenSavesIntoUserSavesAndLoadStateLoadsItBack() throws Exception {
        pref("userButton0", 513);
        MainActivity m = startMain(gameIntent(write("C64.s64", raw(R.raw.c64))));
        typeKey(m, KeyEvent.KEYCODE_A);
        frame(m);
        // The first save asks for a name. Confirming "Mine" writes Mine.s64 into the files folder,
        // starting with "[CS]", and shows the state_saved toast.
        m.findViewById(R.id.action_save).performClick();
        AlertDialog ask = dialog();
        find(ask.getWindow().getDecorView(), EditText.class).setText("Mine");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File mine = new File(app.getFilesDir(), "Mine.s64");
        assertEquals("[CS]", new String(Files.readAllBytes(mine.toPath()), 0, 4));
        assertEquals(app.getString(R.string.state_saved), toast());

        typeKey(m, KeyEvent.KEYCODE_B);
        byte[] saved = frame(m);
        // Once the snapshot has a name, a plain save writes user_saves/Mine.s64. Clicking
        // action_user1, set to 513 above, brings back the frame from that save.
        m.findViewById(R.id.action_save).performClick();
        File custom = new File(app.getFilesDir(), "user_saves/Mine.s64");
        assertTrue(custom.exists());
        typeKey(m, KeyEvent.KEYCODE_C);
        assertFalse(Arrays.equals(saved, frame(m)));
        m.findViewById(R.id.action_user1).performClick();
        assertArrayEquals(saved, frame(m));

        byte[] first = Files.readAllBytes(mine.toPath());
        // A long press on save rewrites Mine.s64 in the files folder, so its bytes change.
        m.findViewById(R.id.action_save).performLongClick();
        assertFalse(Arrays.equals(first, Files.readAllBytes(mine.toPath())));
    }

    @Test
    public void longPressesShowTheRevisionChangeTheTouchModeAndSwapTheJoystickPort() throws Exception {
        MainActivity m = startProgram();
        // A long press on back shows a toast that starts with "Revision:" and the engine's
        // revision string.
        m.findViewById(R.id.action_back).performLongClick();
        assertTrue(toast().startsWith("Revision:" + m.stringFromJNI("revision")));

        // A long press on disk opens the touch-mode list. Row 3 sets touchpointer to "1". Row 0
        // stores touch_mode_list "0" and sets touchpointer back to "0".
        m.findViewById(R.id.action_disk).performLongClick();
        choose(dialog(), 3);
        assertEquals("1", m.stringFromJNI("touchpointer"));
        m.findViewById(R.id.action_disk).performLongClick();
        choose(dialog(), 0);
        assertEquals("0", pref("touch_mode_list"));
        assertEquals("0", m.stringFromJNI("touchpointer"));

        // Each long press on the keyboard button swaps the joystick port, first to 1 and then to
        // 2, and a toast names the port.
        m.findViewById(R.id.action_keyboard).performLongClick();
        assertEquals("1", m.stringFromJNI("joy_main"));
        assertEquals(String.format(app.getString(R.string.joy_port), 1), toast());
        m.findViewById(R.id.action_keyboard).performLongClick();
        assertEquals("2", m.stringFromJNI("joy_main"));
    }

    @Test
    public void userButtonsAreAssignedByAKeyFireItAndEscapeClearsThem() throws Exception {
        MainActivity m = startProgram();
        ImageView first = m.findViewById(R.id.action_user1), second = m.findViewById(R.id.action_user2);
        // The second user button stays invisible until the first one has a key.
        assertEquals(View.INVISIBLE, second.getVisibility());

        // Clicking an unassigned user button shows the keyboard and waits for a key. The next key
        // is stored, not sent: the frame stays the same, userButton0 becomes "29" (KEYCODE_A), the
        // keyboard closes, and the next button appears at alpha 0.4.
        first.performClick();
        assertTrue(m.c64keyboard.isCustomKeyboardVisible());
        assertEquals(app.getString(R.string.assign_key), toast());
        byte[] before = frame(m);
        typeKey(m, KeyEvent.KEYCODE_A);
        assertArrayEquals(before, frame(m));
        assertEquals("29", pref("userButton0"));
        assertFalse(m.c64keyboard.isCustomKeyboardVisible());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(0.4f, second.getAlpha(), 0);

        // Once a key is assigned, the same click sends that key to the engine.
        first.performClick();
        assertFalse(Arrays.equals(before, frame(m)));

        // A long press followed by releasing ESCAPE clears the assignment to "0" and hides the
        // second button again.
        first.performLongClick();
        key(m, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE, 0);
        assertEquals("0", pref("userButton0"));
        assertEquals(View.INVISIBLE, second.getVisibility());
    }

    @Test
    public void touchStickMovesInEachModeAndFiresOutsideIt() throws Exception {
        MainActivity m = startProgram();
        View view = m.renderView;
        int w = view.getWidth(), h = view.getHeight();
        // The stick and fire x positions for each mode: mode 0 has the stick at the right edge and
        // fire in the middle, mode 1 has the stick at the right and fire at the left, and mode 2
        // has the stick at the left and fire at the right. A stick touch keeps frames changing
        // until it is released. A fire touch changes the frame once but does not keep it moving.
        int[] stickX = {w - 1, w - 1, 0}, fireX = {w / 2, 0, w - 1};
        for (int mode = 0; mode < 3; mode++) {
            m.renderView.setTouchMode(mode);
            touch(view, MotionEvent.ACTION_DOWN, stickX[mode], h / 2);
            assertTrue("mode " + mode, moves(m));
            touch(view, MotionEvent.ACTION_UP, stickX[mode], h / 2);
            assertFalse(moves(m));

            byte[] before = frame(m);
            touch(view, MotionEvent.ACTION_DOWN, fireX[mode], h / 2);
            assertFalse("mode " + mode, Arrays.equals(before, frame(m)));
            assertFalse(moves(m));
            touch(view, MotionEvent.ACTION_UP, fireX[mode], h / 2);
        }
    }

    @Test
    public void pointerModeMovesThePointerAndPresentationModeFiresBothPortsWithoutToolbar() throws Exception {
        MainActivity m = startProgram();
        // In mode 3, a touch at a quarter of the view's width and height changes the pixel at (92,
        // 67), a quarter of 368 × 270.
        m.renderView.setTouchMode(3);
        byte[] before = frame(m);
        touch(m.renderView, MotionEvent.ACTION_DOWN, m.renderView.getWidth() / 4, m.renderView.getHeight() / 4);
        byte[] after = frame(m);
        assertNotEquals(pixel(before, 92, 67), pixel(after, 92, 67));
        // The first activity is closed before startMain replaces main with the presentation-mode
        // one.
        main.pause().stop().destroy();

        pref("pref_presentation_mode", true);
        m = startProgram();
        // Presentation mode gives the toolbar zero width. A touch at (10, 10) must change both
        // sampled pixels on row 150, at x 120 and x 236.
        assertEquals(0, m.findViewById(R.id.toolbar_main).getLayoutParams().width);
        before = frame(m);
        touch(m.renderView, MotionEvent.ACTION_DOWN, 10, 10);
        after = frame(m);
        assertNotEquals(pixel(before, 120, 150), pixel(after, 120, 150));
        assertNotEquals(pixel(before, 236, 150), pixel(after, 236, 150));
    }

    @Test
    public void toolbarModeOneMovesTheToolbarToTheRight() throws Exception {
        pref("pref_toolbar_mode", "1");
        MainActivity m = startProgram();
        View toolbar = m.findViewById(R.id.toolbar_main);
        // Toolbar mode "1" places the toolbar's left edge at the main layout's right edge, with a
        // width above zero.
        assertEquals(m.findViewById(R.id.layout_main).getRight(), toolbar.getLeft());
        assertTrue(toolbar.getWidth() > 0);
    }

    @Test
    public void tapeButtonsMoveTheTape() throws Exception {
        MainActivity m = startMain(gameIntent(write("Game.tap", new byte[64])));
        m.findViewById(R.id.tape_play).performClick();
        frame(m);
        frame(m);
        assertEquals("2", m.stringFromJNI("tape_pos"));
        m.findViewById(R.id.tape_stop).performClick();
        frame(m);
        assertEquals("2", m.stringFromJNI("tape_pos"));
        m.findViewById(R.id.tape_record).performClick();
        frame(m);
        assertEquals("3", m.stringFromJNI("tape_pos"));
        m.findViewById(R.id.tape_zero).performClick();
        assertEquals("0", m.stringFromJNI("tape_pos"));
        frame(m);
        m.findViewById(R.id.tape_rewind).performClick();
        frame(m);
        assertEquals("0", m.stringFromJNI("tape_pos"));
    }

    @Test
    public void backHidesTheKeyboardThenClosesTheDriveBrowserThenLeaves() throws Exception {
        MainActivity m = startMain(gameIntent(write("One.d64", new byte[256])));
        m.findViewById(R.id.action_keyboard).performClick();
        // 119 is F8's engine code in VKeyCodes; it takes the engine off the main board.
        m.setStringJNI("disk_function_key", "119");

        // The first back hides only the keyboard and leaves the drive browser open. The first back
        // button returns to the main board without finishing, and the second one finishes the
        // activity.
        key(m, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        assertFalse(m.c64keyboard.isCustomKeyboardVisible());
        assertEquals("0", m.stringFromJNI("is_main_board"));
        m.findViewById(R.id.action_back).performClick();
        assertEquals("1", m.stringFromJNI("is_main_board"));
        assertFalse(m.isFinishing());
        m.findViewById(R.id.action_back).performClick();
        assertTrue(m.isFinishing());
    }

    @Test
    public void stopAndStartKeepTheMachineThroughSystemState() throws Exception {
        MainActivity m = startProgram();
        typeKey(m, KeyEvent.KEYCODE_Q);
        byte[] before = frame(m);
        // Stopping writes System State.s64, after which dataFromJNI gives no frame. Restart, start
        // and resume bring back the same picture.
        main.pause().stop();
        assertTrue(new File(app.getFilesDir(), "System State.s64").exists());
        assertFalse(m.dataFromJNI(new byte[368 * 270 * 4], 0));

        main.restart().start().resume();
        assertArrayEquals(before, frame(m));
    }
}
