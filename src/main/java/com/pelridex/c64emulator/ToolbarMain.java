/*
 * Extends the emulator toolbar with fixed actions that are passed to MainActivity, plus four user
 * buttons. Each user button is bound to a key code kept as a string in default SharedPreferences
 * under "userButton0" to "userButton3". Tapping an empty user button, or long-pressing any of
 * them, starts an edit that shows the keyboard and stores the next key released. MainActivity has
 * to route key events through onKeyDown and onKeyUp, and report keyboard changes through
 * onkeyboardVisible, for editing to work. init must be called after the layout is inflated.
 */
package com.pelridex.c64emulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

public class ToolbarMain extends Toolbar implements Toolbar.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {

    private Context mContext;
    MainActivity mParent;
    /**
     * Must match the four user button views looked up in init.
     */
    static final int MAX_USER_BUTTONS = 4;
    private int[] userButtons = new int[MAX_USER_BUTTONS];
    private ImageView[] userViewButtons = new ImageView[MAX_USER_BUTTONS];
    /**
     * kbWasVisible records the keyboard state when an edit starts, so ending the edit hides the
     * keyboard only if the edit opened it.
     */
    private boolean kbVisible=false;
    private boolean kbWasVisible=false;
    /**
     * -1 means no edit is active; otherwise it is the index of the button being assigned.
     */
    private int currentEditUserButton=-1;


    public ToolbarMain(Context context) { this(context, null); }

    public ToolbarMain(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public ToolbarMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext=context;
    }

    public void init(MainActivity parent) {
        mParent = parent;
        setOnMenuItemClickListener(this);

        findViewById(R.id.action_keyboard).setOnClickListener(this);
        findViewById(R.id.action_back).setOnClickListener(this);
        findViewById(R.id.action_disk).setOnClickListener(this);
        findViewById(R.id.action_save).setOnClickListener(this);

        findViewById(R.id.action_keyboard).setOnLongClickListener(this);
        findViewById(R.id.action_back).setOnLongClickListener(this);
        findViewById(R.id.action_disk).setOnLongClickListener(this);
        findViewById(R.id.action_save).setOnLongClickListener(this);

        userViewButtons[0] = findViewById(R.id.action_user1);
        userViewButtons[1] = findViewById(R.id.action_user2);
        userViewButtons[2] = findViewById(R.id.action_user3);
        userViewButtons[3] = findViewById(R.id.action_user4);
        for(int i=0; i<MAX_USER_BUTTONS; ++i) {
            userViewButtons[i].setOnClickListener(this);
            userViewButtons[i].setOnLongClickListener(this);
        }

        setupUserButtons();
    }

    // shows assigned buttons plus one dimmed free slot after the last assigned one
    private void setupUserButtons() {
        // Walks from the last button to the first. For stored codes 0,5,0,0, buttons 3 and 2 start
        // hidden, then button 1 is shown bright and button 2 is shown dimmed, and button 0 is
        // shown dimmed. Button 0 is always visible, even when no button is assigned.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mParent);
        boolean foundUser = false;
        ImageView lastButton = null;
        for(int i=MAX_USER_BUTTONS-1; i>=0; --i) {
            // The stored string must hold an integer, or parseInt throws NumberFormatException.
            userButtons[i] = Integer.parseInt(sharedPref.getString(String.format("userButton%d", i), "0"));
            ImageView btn = userViewButtons[i];
            btn.setBackgroundColor(Color.TRANSPARENT);
            if(userButtons[i] != 0) {
                btn.setVisibility(View.VISIBLE);
                btn.setAlpha(1.0f);
                if(!foundUser) {
                    foundUser = true;
                    if (null != lastButton) {
                        lastButton.setVisibility(View.VISIBLE);
                        lastButton.setAlpha(0.4f);
                    }
                }
            } else {
                btn.setVisibility(foundUser || i==0 ? View.VISIBLE : View.INVISIBLE);
                btn.setAlpha(0.4f);
            }
            lastButton = btn;
        }
    }

    public void setItemEnabled(int id, boolean enabled) {
        View item = findViewById(id);
        // Disabled items are dimmed to the same 0.4 alpha used for free user slots.
        item.setAlpha(enabled ? 1.0f : 0.4f);
        item.setEnabled(enabled);
    }

    public void onkeyboardVisible(boolean visible) {
        kbVisible = visible;
        // Hiding the keyboard during an edit ends it with code 0, so nothing is saved.
        if(-1 != currentEditUserButton && !visible) {
            closeEditUser(0);
        }
    }

    private void newUserButton(int idx) {
        // When switching from another edit, the redraw resets the earlier button's highlight
        // before this one is highlighted. The keyboard is opened through the parent's keyboard
        // action if it is hidden.
        if(-1 != currentEditUserButton) {
            setupUserButtons();
        }
        userViewButtons[idx].setAlpha(1.0f);
        userViewButtons[idx].setBackgroundColor(0xffa0a0dd);
        kbWasVisible = kbVisible;
        currentEditUserButton=idx;
        if(!kbVisible) mParent.onClick(findViewById(R.id.action_keyboard));
        Toast.makeText(mParent, mParent.getString(R.string.assign_key), Toast.LENGTH_LONG).show();
    }

    private void closeEditUser(int keyCode) {
        if(-1 != currentEditUserButton) {
            // A key code of 0 leaves the stored value unchanged; commit writes it before
            // setupUserButtons reads it back.
            if(0 != keyCode) {
                // escape clears the assignment
                if (KeyEvent.KEYCODE_ESCAPE == keyCode) {
                    keyCode = 0;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mParent).edit();
                editor.putString(String.format("userButton%d", currentEditUserButton), Integer.toString(keyCode));
                editor.commit();
            }
            currentEditUserButton = -1;
            // Hides the keyboard again only when the edit itself opened it.
            if(!kbWasVisible && kbVisible) mParent.onClick(findViewById(R.id.action_keyboard));
            setupUserButtons();
        }
    }

    public void clickUserButton(int i) {
        if(i < MAX_USER_BUTTONS && userButtons[i] != 0) {
            // 512 and 513 are special codes for save and load snapshot
            if(userButtons[i] == 512) {
                mParent.onClick(findViewById(R.id.action_save));
            } else if(userButtons[i] == 513) {
                mParent.LoadSnapshot();
            } else {
                // Other codes are sent as a down event and then an up event through the activity,
                // like a real key press.
                KeyEvent keyPress = new KeyEvent(KeyEvent.ACTION_DOWN, userButtons[i]);
                mParent.dispatchKeyEvent(keyPress);
                keyPress = new KeyEvent(KeyEvent.ACTION_UP, userButtons[i]);
                mParent.dispatchKeyEvent(keyPress);
            }
        }
    }

    /**
     * Returns true while an edit is active, so the caller can treat the key press as handled.
     */
    public boolean onKeyDown(int keyCode) {
        return -1 != currentEditUserButton;
    }

    public boolean onKeyUp(int keyCode) {
        // The key release during an edit becomes the new assignment.
        if(-1 != currentEditUserButton) {
            closeEditUser(keyCode);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every menu item is reported as handled without any further action.
        return true;
    }

    @Override
    public void onClick(View view) {
        // An assigned user button fires its key, an empty one starts an edit, and any other view
        // is passed to the parent.
        for(int idx=0; idx<MAX_USER_BUTTONS; ++idx) {
            if(userViewButtons[idx] == view) {
                if(userButtons[idx] != 0) {
                    clickUserButton(idx);
                } else {
                   newUserButton(idx);
                }
                return;
            }
        }
        mParent.onClick(view);
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on a user button always starts an edit, even when it is already assigned;
        // other views are passed to the parent's handler.
        for(int idx=0; idx<MAX_USER_BUTTONS; ++idx) {
            if(userViewButtons[idx] == view) {
                newUserButton(idx);
                return true;
            }
        }
        return mParent.onLongClick(view);
    }
}
