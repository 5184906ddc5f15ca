/*
 * Fills two lookup tables once, when the class loads, and answers both lookups by reading them.
 * Nothing outside the static block writes to the tables.
 */
package com.pelridex.c64emulator;

import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Maps Android key codes to the engine's Windows-style virtual-key codes (getVCode) and gamepad
 * buttons to 1 for fire and 2-5 for the user buttons (getJoyCode). Other keys give 0.
 */
public class VKeyCodes {

    private static final SparseIntArray vCodes = new SparseIntArray();
    private static final SparseIntArray joyCodes = new SparseIntArray();

    static {
        // Android's letter key codes run in sequence, so they map to the uppercase ASCII codes: A
        // gives 65, and KEYCODE_A + 2 (C) gives 67.
        for (int i = 0; i < 26; ++i) vCodes.put(KeyEvent.KEYCODE_A + i, 65 + i);
        // Digits 0 to 9 map to their ASCII codes, 48 to 57.
        for (int i = 0; i < 10; ++i) vCodes.put(KeyEvent.KEYCODE_0 + i, 48 + i);
        // F1 to F8 map to 112 to 119; for example F8 is KEYCODE_F1 + 7, which gives 119.
        for (int i = 0; i < 8; ++i) vCodes.put(KeyEvent.KEYCODE_F1 + i, 112 + i);
        // A flat list of key code and engine code pairs. Its length must stay even, because the
        // loop reads pairs[i + 1].
        int[] pairs = {
                KeyEvent.KEYCODE_SPACE, 32, KeyEvent.KEYCODE_ENTER, 13, KeyEvent.KEYCODE_DEL, 8,
                KeyEvent.KEYCODE_MOVE_HOME, 36, KeyEvent.KEYCODE_ESCAPE, 27, KeyEvent.KEYCODE_PAGE_UP, 33,
                KeyEvent.KEYCODE_SHIFT_LEFT, 160, KeyEvent.KEYCODE_SHIFT_RIGHT, 161, KeyEvent.KEYCODE_CAPS_LOCK, 20,
                KeyEvent.KEYCODE_CTRL_LEFT, 17, KeyEvent.KEYCODE_ALT_LEFT, 18,
                KeyEvent.KEYCODE_DPAD_LEFT, 37, KeyEvent.KEYCODE_DPAD_UP, 38, KeyEvent.KEYCODE_DPAD_RIGHT, 39, KeyEvent.KEYCODE_DPAD_DOWN, 40,
                KeyEvent.KEYCODE_STAR, 106, KeyEvent.KEYCODE_PLUS, 107, KeyEvent.KEYCODE_MINUS, 109,
                KeyEvent.KEYCODE_SEMICOLON, 186, KeyEvent.KEYCODE_EQUALS, 187, KeyEvent.KEYCODE_COMMA, 188,
                KeyEvent.KEYCODE_PERIOD, 190, KeyEvent.KEYCODE_SLASH, 191, KeyEvent.KEYCODE_AT, 192,
                KeyEvent.KEYCODE_BACKSLASH, 220, KeyEvent.KEYCODE_RIGHT_BRACKET, 221,
                KeyEvent.KEYCODE_APOSTROPHE, 222, KeyEvent.KEYCODE_GRAVE, 223,
        };
        for (int i = 0; i < pairs.length; i += 2) vCodes.put(pairs[i], pairs[i + 1]);
        // None of the gamepad buttons is in vCodes, so getVCode gives 0 for each of them.
        joyCodes.put(KeyEvent.KEYCODE_BUTTON_A, 1);
        joyCodes.put(KeyEvent.KEYCODE_BUTTON_B, 2);
        joyCodes.put(KeyEvent.KEYCODE_BUTTON_X, 3);
        joyCodes.put(KeyEvent.KEYCODE_BUTTON_Y, 4);
        joyCodes.put(KeyEvent.KEYCODE_BUTTON_L1, 5);
    }

    public static int getVCode(int keyCode) {
        // SparseIntArray.get returns 0 for a key that was never put, and 0 means the key has no
        // mapping.
        return vCodes.get(keyCode);
    }

    public static int getJoyCode(int keyCode) {
        return joyCodes.get(keyCode);
    }
}
