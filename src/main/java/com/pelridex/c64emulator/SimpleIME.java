/*
 * Keyboard used in two ways: as a system input method with a qwerty view, or inside an app through
 * init, which binds to the activity's KeyboardView widgets. After init, key events go through a
 * BaseInputConnection on that view. Keys are sent as raw KeyEvent down and up events rather than
 * text, and caps lock latches the left shift key. pref_keyboard_list picks the layout: mode 0
 * shows one full keyboard, mode 1 shows two tiny layouts on two views.
 */
package com.pelridex.c64emulator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

public class SimpleIME extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener {

    private KeyboardView kv;
    private KeyboardView kv2;
    /**
     * Non-null only after init; getCurrentInputConnection then returns it instead of the framework
     * connection.
     */
    private InputConnection myConnection = null;
    private Keyboard keyboard;
    private Keyboard keyboardShift;
    private Keyboard keyboardTiny1;
    private Keyboard keyboardTiny2;
    private Keyboard keyboardSelect;
    /**
     * Latched-shift state, toggled by each caps lock press.
     */
    private boolean caps = false;
    /**
     * Available width when the keyboards were last built; used to skip needless rebuilds.
     */
    private int mLastDisplayWidth;
    private InputMethodManager inputMethodManager;

    @Override
    public void onCreate() {
        super.onCreate();

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }
    /**
     * Main initialization of the input method component.
     */
    @Override public void onInitializeInterface() {

        // The first call always builds because keyboard is still null; later calls rebuild only
        // when the width has changed.
        if (keyboard != null) {
            // Configuration changes can happen after the keyboard gets recreated,
            // so we need to be able to re-build the keyboards if the available
            // space has changed.
            int displayWidth = getMaxWidth();
            if (displayWidth == mLastDisplayWidth) return;
            mLastDisplayWidth = displayWidth;
        }
        mLastDisplayWidth = getMaxWidth();
        keyboard = new Keyboard(this, R.xml.qwerty);
        keyboardShift = new Keyboard(this, R.xml.qwerty_shift);
        keyboardSelect = keyboard;
    }

    private void handleShift()
    {
        caps = !caps;
    }

    /**
     * Called by the framework when your view for creating input needs to
     * be generated.  This will be called the first time your input method
     * is displayed, and every time it needs to be re-created such as due to
     * a configuration change.
     */
    @Override public View onCreateInputView() {

        // A fresh view is inflated each time, and keyboardSelect is reapplied so a re-created view
        // keeps the last layout.
        kv = (KeyboardView) getLayoutInflater().inflate(
                R.layout.keyboard, null);
        kv.setOnKeyboardActionListener(this);
        kv.setPreviewEnabled(false);
        setMyKeyboard(keyboardSelect);
        return kv;
    }

    /**
     * Must run before hideCustomKeyboard, showCustomKeyboard or isCustomKeyboardVisible, which all
     * use kv. The mode comes from a string preference defaulting to "0". kv2 is bound only in mode
     * 1, and any mode other than 0 or 1 sets no keyboard.
     */
    public void init(Activity a)
    {
        kv = a.findViewById(R.id.keyboardview);
        kv.setOnKeyboardActionListener(this);
        kv.setPreviewEnabled(false);

        kv2 = null;

        keyboard = new Keyboard(a, R.xml.qwerty);
        keyboardShift = new Keyboard(a, R.xml.qwerty_shift);
        keyboardTiny1 = new Keyboard(a, R.xml.qwerty_tiny);
        keyboardTiny2 = new Keyboard(a, R.xml.qwerty_tiny2);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);

        int keymode = Integer.parseInt(prefs.getString("pref_keyboard_list", "0"));

        if(keymode == 0)
        {
            setMyKeyboard(keyboard);
        }
        else if(1 == keymode)
        {
            setMyKeyboard(keyboardTiny1);
            kv2 = a.findViewById(R.id.keyboardview2);
            kv2.setOnKeyboardActionListener(this);
            kv2.setPreviewEnabled(false);
            kv2.setKeyboard(keyboardTiny2);
        }

        // Key events sent through this connection are dispatched to kv's window instead of an
        // editor bound by the framework.
        myConnection = new BaseInputConnection(kv, true);
    }

    @Override
    public InputConnection getCurrentInputConnection() {
        if(myConnection == null)
        {
            return super.getCurrentInputConnection();
        }
        else {
            return myConnection;
        }
    }

    public void hideCustomKeyboard() {
        kv.setVisibility(View.GONE);
        kv.setEnabled(false);

        if(kv2 != null)
        {
            kv2.setVisibility(View.GONE);
            kv2.setEnabled(false);
        }
    }

    public void showCustomKeyboard( View v ) {
        kv.setVisibility(View.VISIBLE);
        kv.setEnabled(true);

        if(kv2 != null)
        {
            kv2.setVisibility(View.VISIBLE);
            kv2.setEnabled(true);
        }
        // Hides the system soft keyboard so it does not cover the custom one.
        if( v!=null )
            ((InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public boolean isCustomKeyboardVisible() {
        return kv.getVisibility() == View.VISIBLE;
    }

    @Override public void onKey(int primaryCode, int[] keyCodes) {
    }

    @Override
    public void onPress(int primaryCode)
    {
        // Caps lock toggles caps and holds or releases the left shift key
        if(primaryCode == KeyEvent.KEYCODE_CAPS_LOCK)
        {
            handleShift();
            // The first press sends SHIFT_LEFT down with caps true; the second sends up with caps
            // false. While latched, other keys go out with shift still held.
            getCurrentInputConnection().sendKeyEvent(new KeyEvent(!caps ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        }else if(primaryCode != KeyEvent.KEYCODE_SHIFT_LEFT || !caps) {
            // A left shift press while latched is dropped so it does not disturb the held shift.
            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, primaryCode));
        }
    }

    @Override
    public void onRelease(int primaryCode)
    {
        // Caps lock sends nothing on release because its effect happens on press. A shift release while
        // latched is dropped too.
        if(primaryCode != KeyEvent.KEYCODE_CAPS_LOCK && (primaryCode != KeyEvent.KEYCODE_SHIFT_LEFT || !caps)) {
            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, primaryCode));
        }
    }

    @Override public void onText(CharSequence text) {
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        setCandidatesViewShown(false);

        // kv can be null when the service never created its input view.
        if(kv != null)
        {
            kv.closing();
        }
        if(kv2 != null) {
            kv2.closing();
        }
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);

        // Apply the selected keyboard to the input view.
        setMyKeyboard(keyboardSelect);
        kv.closing();
        if(kv2 != null)
        {
            kv2.closing();
        }

        inputMethodManager.getCurrentInputMethodSubtype();
    }

    @Override public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
    }

    /**
     * Records the choice so onCreateInputView and onStartInputView can reapply it.
     */
    private void setMyKeyboard(Keyboard n)
    {
        keyboardSelect = n;
        kv.setKeyboard(n);
    }

    @Override public void swipeRight() {
    }

    @Override public void swipeLeft() {
    }

    @Override public void swipeDown() {
    }

    @Override public void swipeUp() {
    }
}
