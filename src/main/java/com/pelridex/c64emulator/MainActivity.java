/*
 * Runs a C64 emulator whose core is reached only through the native methods declared at the end,
 * and connects the render view, on-screen keyboard, tape view and toolbar to it. onCreate starts
 * the core with this instance's id, pushes sound, floppy and RAM preferences, builds the views,
 * then loadIntent loads a file, URI or network session from the launching intent. onStop saves the
 * machine to a system snapshot file and shuts the core down, and onStart restarts it and reloads
 * that file. Toolbar clicks and long clicks drive disk choice, keyboard, joystick port and save
 * states. gameName decides whether saving is enabled and where saves go.
 */
package com.pelridex.c64emulator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Also receives DownloadTask results through DownloadFinished when loadUri starts a download for
 * an http or https URI.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, DownloadTaskFinished {

    /**
     * Request code passed to startActivityForResult in selectFileDialog; onActivityResult matches
     * it to clear avoidDestroyJNI and load the picked file.
     */
    static final int REQUEST_FILE=55;
    C64InputView renderView;
    ToolbarMain toolbar;
    SimpleIME c64keyboard;
    TapeView tapeView;
    PowerManager.WakeLock wakeLock;
    String gameName;
    /**
     * Set by selectFileDialog so the onStop caused by the picker covering this activity skips the
     * snapshot save and deinitJNI; onStop and onActivityResult both clear it, so it covers a
     * single stop.
     */
    boolean avoidDestroyJNI=false;

    /**
     * Held so the download started in loadUri stays referenced until it reports back through
     * DownloadFinished.
     */
    private DownloadTask download;
    /**
     * Indices of the extra entries selectDiskDialog may append after the disk names; -1 means the
     * entry is absent, and since list indices start at 0 no item can match it.
     */
    private int dialogSelector = -1;
    private int diskSelector = -1;
    /**
     * Per-instance id passed to every initJNI and deinitJNI call made by this activity.
     */
    private transient final int _refId;

    static { System.loadLibrary("native-lib"); }
    /**
     * Shared across all instances; incrementAndGet gives the first activity 1, the next 2, and so
     * on, even if constructed on different threads.
     */
    private static final AtomicInteger atomicRefId = new AtomicInteger();

    public MainActivity() {
        super();
        _refId = atomicRefId.incrementAndGet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.appcompat.app.ActionBar actionBar;
        PowerManager manager;
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);

        // The action bar is hidden; the window is also made fullscreen, so the custom toolbar is
        // the only on-screen control strip.
        if (null != (actionBar=getSupportActionBar())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.hide();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        renderView=findViewById(R.id.renderView);

        initJNI(_refId);
        // Muted when the sound preference is off; the second argument is passed as the speed
        // parameter.
        setMuteJNI(!prefs.getBoolean("pref_sound_enable", true),2);
        // Packs the fastload setting into bits 8 and up and write enable into bit 1, e.g. fastload
        // "1" with writing on gives 256 | 2 = "258", with writing off "256".
        setStringJNI("disk_settings",Integer.toString( (Integer.parseInt(prefs.getString("pref_floppy_fastload", "1")) << 8) | (prefs.getBoolean("pref_floppy_write_enable",false) ? 2 : 0) ));
        setStringJNI("ram_extension", prefs.getString("pref_extension_ram","0"));

        renderView.init(this);

        c64keyboard=new SimpleIME();
        c64keyboard.init(this);

        toolbar=findViewById(R.id.toolbar_main);
        toolbar.init(this);
        renderView.mToolbar=toolbar;

        tapeView=new TapeView();
        tapeView.Init(this);

        manager=(PowerManager)getSystemService(Context.POWER_SERVICE);
        // Only created here; onResume, onPause and onTopResumedActivityChanged acquire and release
        // it.
        wakeLock=manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"C64Emulator:WakeLock");

        loadIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because loadIntent reads getIntent(); without it the old intent
        // would be loaded again.
        setIntent(intent);
        initJNI(_refId);
        loadIntent();
    }

    /**
     * A network extra of "server" starts a server, any other value is passed to login together
     * with the password extra. ACTION_VIEW data takes priority over the snapshot path extra, and a
     * path not starting with "/" is treated as a URI string.
     */
    private void loadIntent() {
        Uri url = null;
        String filePath = null;
        String network = null;
        String password = null;

        Intent intent = getIntent();
        setGameName(null);

        if (null != intent) {
            if (intent.hasExtra(StartActivity.SNAPSHOT_MESSAGE_NETWORK)) {
                network=intent.getStringExtra(StartActivity.SNAPSHOT_MESSAGE_NETWORK);
                password=intent.getStringExtra(StartActivity.SNAPSHOT_MESSAGE_NETWORK_NAME);

                if(network.equals("server")) {
                    networkJNI("start_server",null, password);
                } else {
                    networkJNI("login",network, password);
                }
            }
            if(Intent.ACTION_VIEW.equals(intent.getAction())) {
                url = intent.getData();
            } else if (intent.hasExtra(StartActivity.SNAPSHOT_MESSAGE)) {
                filePath = intent.getStringExtra(StartActivity.SNAPSHOT_MESSAGE);

                if(!filePath.startsWith("/")) {
                    url = Uri.parse(filePath);
                }
            }

            if (null != url) {
                // The snapshot placeholder name is set first; loadUri replaces it when the content
                // reports a .s64 name.
                setGameName(StartActivity.C64_SNAPSHOT_FILE);
                loadUri(url,intent.getIntExtra(StartActivity.SNAPSHOT_MESSAGE_AUTOSTART, 1), false);
            } else if (null != filePath) {
                int pos = filePath.lastIndexOf('/');
                // Keeps the text after the last '/', e.g. "/sdcard/games/foo.prg" gives "foo.prg";
                // autostart defaults to 1 when the extra is absent.
                setGameName(-1 != pos ? filePath.substring(pos + 1) : filePath);
                loadFile2JNI(filePath, intent.getIntExtra(StartActivity.SNAPSHOT_MESSAGE_AUTOSTART, 1));
            }
        }
        // Runs whether or not anything was loaded, so a later onStart does not restore the
        // previous session's snapshot over what this intent loaded.
        deleteSystemSnapshot();
    }

    private void deleteSystemSnapshot() {
        new File(getFilesDir(), StartActivity.SYSTEM_SNAPSHOT_FILE).delete();
    }

    /**
     * Looks up the display name; a .s64 name becomes gameName. Without a cursor it falls back to
     * the URI path, and only a .s64 path yields a name. With no name nothing loads and false is
     * returned. http and https URIs start a download and return false, the result arriving in
     * DownloadFinished; other URIs are read fully into memory and handed to loadFileJNI.
     */
    private boolean loadUri(Uri uri,int autostart,boolean addExtension) {
        String displayName = null;

        Cursor cursor=getContentResolver().query(uri,new String[]{ OpenableColumns.DISPLAY_NAME },null,null,null);
        if (null!=cursor) {
            try {
                if(cursor.moveToFirst()) {
                    displayName=cursor.getString(0);
                    if(null!=displayName) {
                        if(displayName.toLowerCase().endsWith(".s64")) {
                            setGameName(displayName);
                        } else if(addExtension) {
                            int pos=displayName.lastIndexOf('.');

                            setGameName((-1 != pos ? displayName.substring(pos + 1 ) : displayName) + ".s64");
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        } else if( null != uri.getPath() && uri.getPath().toLowerCase().endsWith(".s64")) {
            int pos = uri.getPath().lastIndexOf('/');

            displayName = -1 != pos ? uri.getPath().substring(pos + 1) : uri.getPath();
            setGameName(displayName);
        }

        if( null != displayName && ( uri.getScheme().equals("http") || uri.getScheme().equals("https") ) ) {
            String url=null;
            try {
                // The decoded URL string is what DownloadTask receives.
                url= URLDecoder.decode(uri.toString(),"UTF-8");
            } catch (UnsupportedEncodingException e) {
            }


            download = new DownloadTask(this, this, url);

            download.init(getString(R.string.download_game), "");

        } else if(null!=displayName) {
            // Reads in 8 KB chunks; if reading throws, whatever bytes were collected so far are
            // still passed to loadFileJNI with the same name and autostart.
            byte[] buf=new byte[8192];
            ByteArrayOutputStream outputStream=new ByteArrayOutputStream();

            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                int size;

                while (-1 != (size=inputStream.read(buf))) {
                    outputStream.write(buf,0,size);
                }
                outputStream.close();
            } catch (Exception e) {
                checkFileJoyPort(displayName);
                return loadFileJNI(outputStream.toByteArray(),displayName,autostart);
            } catch (Throwable e) {
                checkFileJoyPort(displayName);
                return loadFileJNI(outputStream.toByteArray(),displayName,autostart);
            }
            checkFileJoyPort(displayName);
            return loadFileJNI(outputStream.toByteArray(), displayName, autostart);
        }

        return false;
    }

    /**
     * Errors are shown only for tasks that report showProgress; a successful download is loaded
     * with autostart 1 before the joystick hint is considered.
     */
    public void DownloadFinished(DownloadTask task, String errmessage) {
        if(null!=errmessage) {
            if(task.showProgress()) {
                Toast.makeText(this, "Download error: " + errmessage, Toast.LENGTH_LONG).show();
            }
        } else {
            loadFile2JNI(task.getFilePath(),1);
            checkFileJoyPort(task.getFilePath());
        }
    }

    /**
     * Shows the joystick hint for anything that is not a .s64 snapshot, compared
     * case-insensitively.
     */
    private void checkFileJoyPort(String path) {
        if(!path.toLowerCase().endsWith(".s64")) {
            Toast.makeText(this, getString(R.string.joy_info), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the core for up to 32 disk names and stops at the first null or empty one. An
     * 8-character "[SELECT]" prefix marks the current disk: it is stripped and its index
     * preselected, e.g. "A", "[SELECT]B" lists A and B with B checked. Disk names come first, so a
     * chosen disk's list index is the index setDiskJNI expects.
     */
    private void selectDiskDialog()
    {
        List<String> disks=new ArrayList<String>();
        int disk_selected=-1;

        for(int i=0;i<32;++i) {
            String disk=getDiskJNI(i);

            if(null == disk || disk.isEmpty()) {
                break;
            }

            if(disk.length()>=8 && disk.substring(0,8).equals("[SELECT]")) {
                disk_selected=i;
                disks.add(disk.substring(8));
            } else {
                disks.add(disk);
            }
        }

        dialogSelector = -1;
        diskSelector = -1;

        // Extra entries appear only while gameName is the snapshot placeholder; their positions
        // are recorded so the click listener can tell them from disks.
        if(null!=gameName && gameName.equals(StartActivity.C64_SNAPSHOT_FILE)) {
            dialogSelector = disks.size();
            disks.add(getString(R.string.select_file));

            if(0==stringFromJNI("disk_function_key").compareTo("1")) {
                diskSelector = disks.size();
                disks.add(getString(R.string.select_diskfile));
            }
        }

        if(0 != disks.size()) {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);

            builder.setTitle(R.string.select_disk);
            builder.setSingleChoiceItems(disks.toArray(new String[disks.size()]), disk_selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int item) {

                    // Every choice first sends restore_main_board, before opening the picker,
                    // sending the function key value or switching disks.
                    setStringJNI("restore_main_board", "");
                    if (item == dialogSelector) {
                        selectFileDialog(0);
                    } else if (item == diskSelector) {
                        setStringJNI("disk_function_key", "119");
                    } else {
                        setDiskJNI(item);
                    }
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.no_disks), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The four entries are in mode order, so the list index is the mode passed to setTouchMode,
     * and the current mode is preselected.
     */
    private void selectTouchDialog()
    {
        List<String> touch=new ArrayList<String>();

        touch.add(getString(R.string.touch0));
        touch.add(getString(R.string.touch1));
        touch.add(getString(R.string.touch2));
        touch.add(getString(R.string.touch3));

        AlertDialog.Builder builder=new AlertDialog.Builder(this);

        builder.setTitle(R.string.touchDialog);
        builder.setSingleChoiceItems(touch.toArray(new String[touch.size()]), renderView.currentTouchMode(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int item) {
                renderView.setTouchMode(item);
                Toast.makeText(MainActivity.this, getString(R.string.touch_changed), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Uses ACTION_OPEN_DOCUMENT from KitKat on and ACTION_GET_CONTENT before it; onActivityResult
     * reads the autostart extra from the result data with a default of 0.
     */
    private void selectFileDialog(int autostart)
    {
        Intent intent=null;

        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent=new Intent(Intent.ACTION_GET_CONTENT);
        }

        // Set before launching so the onStop caused by the picker keeps the core alive.
        avoidDestroyJNI=true;

        intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
        intent.putExtra(StartActivity.SNAPSHOT_MESSAGE_AUTOSTART, autostart);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        startActivityForResult(intent, REQUEST_FILE);
    }

    /**
     * Keeps only the final path element, and enables the save action only for names ending in
     * .s64, case-insensitively; null disables it.
     */
    private void setGameName(String name) {

        if(null!=name) {
            name=new File(name).getName();
        }

        gameName=name;

        boolean saveEnabled=(null!=name && name.toLowerCase().endsWith(".s64"));

        toolbar.setItemEnabled(R.id.action_save,saveEnabled);
    }

    /**
     * Pauses emulation while the dialog is open; the dismiss listener unpauses on every way the
     * dialog closes. A typed name gets ".s64" appended unless it already ends with it
     * (case-sensitive here, e.g. "mygame" becomes "mygame.s64"), then the save button's click or
     * long-click handler runs again and now takes the .s64 branch. Empty input saves nothing.
     */
    private void saveDialog(final boolean longclick) {
        final EditText mTxtUrl = new EditText(this);

        setPauseJNI(true);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.save_title))
                .setMessage(R.string.save_message)
                .setView(mTxtUrl)
                .setPositiveButton(R.string.save_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = mTxtUrl.getText().toString();
                        if(!value.isEmpty()) {
                            if(!value.endsWith(".s64")) {
                                value += ".s64";
                            }
                            setGameName(value);

                            if(longclick) {
                                onLongClick(toolbar.findViewById(R.id.action_save));
                            } else {
                                MainActivity.this.onClick(toolbar.findViewById(R.id.action_save));
                            }
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.save_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setPauseJNI(false);
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Cleared for any result of the picker, including cancel, so the next onStop saves and
        // deinitializes again.
        if(REQUEST_FILE==requestCode) {
            avoidDestroyJNI=false;
        }

        if(resultCode == Activity.RESULT_OK) {
            Uri uri=null;

            if (resultData != null) {
                uri = resultData.getData();
            }


            if (requestCode == REQUEST_FILE) {
                // Deletes the system snapshot and restarts the core before loading, so the picked
                // file starts on a fresh machine and is not replaced by an old session.
                deleteSystemSnapshot();
                initJNI(_refId);
                renderView.setTouchMode(-1);
                loadUri(uri, resultData.getIntExtra(StartActivity.SNAPSHOT_MESSAGE_AUTOSTART, 0), false);
            }
        }
    }

	/**
	 * Toolbar buttons are identified by comparing the clicked view with the toolbar's child views.
	 */
	@Override
    public void onClick(View v) {

        if(toolbar.findViewById(R.id.action_back)==v)
        {
            onBackPressed();
        }
        else if(toolbar.findViewById(R.id.action_keyboard)==v)
        {
            // The tape view is shown and hidden together with the custom keyboard, and the toolbar
            // is told the new state.
            if (c64keyboard.isCustomKeyboardVisible()) {
                c64keyboard.hideCustomKeyboard();
                tapeView.setVisible(false);
                toolbar.onkeyboardVisible(false);
            } else {
                c64keyboard.showCustomKeyboard(null);
                tapeView.setVisible(true);
                toolbar.onkeyboardVisible(true);
            }

            renderView.requestFocus();
        }
        else if(toolbar.findViewById(R.id.action_disk)==v)
        {
            renderView.requestFocus();
            selectDiskDialog();
        }
        else if(toolbar.findViewById(R.id.action_save)==v)
        {
            renderView.requestFocus();
            // With the placeholder name the user is asked for a name first. For a .s64 name the
            // first save goes to the files directory root; once that file exists, saves go to the
            // user snapshot folder under the same name, e.g. foo.s64 is first written to the root
            // and afterwards to the folder copy.
            if(null!=gameName && gameName.equals(StartActivity.C64_SNAPSHOT_FILE)) {
                saveDialog(false);
            } else if(null!=gameName && gameName.toLowerCase().endsWith(".s64")) {
                boolean ret=false;
                File dir=new File(getFilesDir(),StartActivity.C64_USER_SNAPSHOT_FOLDER);
                if(!dir.exists()) {
                    dir.mkdir();
                }
                File file=new File(getFilesDir(),gameName);
                File customfile=new File(dir,gameName);
                if(!file.exists()) {
                    ret = saveSnapshotJNI(file.getAbsolutePath());
                } else {
                    ret = saveSnapshotJNI(customfile.getAbsolutePath());
                }
                if(ret) {
                    Toast.makeText(MainActivity.this, getString(R.string.state_saved), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

	/**
	 * Only real .s64 names are loaded; the user-folder copy is preferred and the root copy used
	 * otherwise. The result of loadFile2JNI is ignored, so true means a load was attempted.
	 */
	public boolean LoadSnapshot() {
	    if(null==gameName || gameName.equals(StartActivity.C64_SNAPSHOT_FILE) || !gameName.toLowerCase().endsWith(".s64")) {
	        return false;
        }

        File dir=new File(getFilesDir(),StartActivity.C64_USER_SNAPSHOT_FOLDER);
        File customfile=new File(dir,gameName);

        if(!dir.exists() || !customfile.exists()) {
            loadFile2JNI(new File(getFilesDir(), gameName).getAbsolutePath(),1);
        } else {
            loadFile2JNI(customfile.getAbsolutePath(),1);
        }

	    return true;
    }

    /**
     * Back shows the core's revision and author, disk opens the touch mode dialog, and keyboard
     * swaps the main joystick port.
     */
    @Override
    public boolean onLongClick(View v) {

        if(toolbar.findViewById(R.id.action_back)==v)
        {
            Toast.makeText(MainActivity.this,"Revision:"+stringFromJNI("revision")+", Author:"+stringFromJNI("author"), Toast.LENGTH_LONG).show();
            return true;
        }
        if(toolbar.findViewById(R.id.action_disk)==v)
        {
            selectTouchDialog();
            return true;
        }

        if(toolbar.findViewById(R.id.action_keyboard)==v)
        {
            String joy=stringFromJNI("joy_main");
            // A null value is treated as port 2, so the first swap selects port 1; any value other
            // than 2 switches to 2.
            int oldPort= null != joy ? Integer.parseInt(joy) : 2;
            int newPort=(oldPort==2 ? 1 : 2);

            setStringJNI("joy_main",Integer.toString(newPort));
            Toast.makeText(MainActivity.this, String.format(getString(R.string.joy_port), newPort), Toast.LENGTH_LONG).show();
            return true;
        }

        // Unlike a short click, a long click always writes to the files directory root, replacing
        // that file; this branch ends by returning false.
        if(toolbar.findViewById(R.id.action_save)==v)
        {
            renderView.requestFocus();
            if(null!=gameName && gameName.equals(StartActivity.C64_SNAPSHOT_FILE)) {
                saveDialog(true);
            } else if(null!=gameName && gameName.toLowerCase().endsWith(".s64")) {
                boolean ret=false;
                File dir=new File(getFilesDir(),StartActivity.C64_USER_SNAPSHOT_FOLDER);

                if(!dir.exists()) {
                    dir.mkdir();
                }
                File file=new File(getFilesDir(),gameName);
                ret = saveSnapshotJNI(file.getAbsolutePath());
                if(ret) {
                    Toast.makeText(MainActivity.this, getString(R.string.state_saved), Toast.LENGTH_LONG).show();
                }

            }
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles back in layers: it closes the custom keyboard first, otherwise leaves a non-main
     * board when the core reports is_main_board as "0", and only then finishes.
     */
    @Override
    public void onBackPressed() {
        if (c64keyboard.isCustomKeyboardVisible()) {
            toolbar.onkeyboardVisible(false);
            renderView.requestFocus();
            c64keyboard.hideCustomKeyboard();
            tapeView.setVisible(false);
        } else if(0==stringFromJNI("is_main_board").compareTo("0")) {
            setStringJNI("restore_main_board","");
        } else {
            finish();
        }
    }

    /**
     * Restarts the core and reloads the system snapshot left by onStop, if there is one.
     */
    @Override
    public void onStart() {
        super.onStart();
        initJNI(_refId);
        renderView.setTouchMode(-1);

        File file=new File(getFilesDir(),StartActivity.SYSTEM_SNAPSHOT_FILE);

        if( file.exists() ) {
            loadFile2JNI(file.getAbsolutePath(),1);
        }

        // In multi-window mode onPause does not stop rendering, so it is resumed here as soon as
        // the activity is visible.
        if(InMultiWindow() && !renderView.isRunning()) {
            renderView.resume();
        }
    }

    @Override
    public void onStop() {
        // Unless the file picker is open, rendering stops and the machine is saved to the system
        // snapshot before the core is shut down.
        if(!avoidDestroyJNI) {
            if (renderView.isRunning()) {
                renderView.pause();
            }

            saveSnapshotJNI(new File(getFilesDir(), StartActivity.SYSTEM_SNAPSHOT_FILE).getAbsolutePath());
            deinitJNI(_refId);
        }
        avoidDestroyJNI = false;

        super.onStop();
    }

    /**
     * The isHeld checks keep acquire and release paired when this and onResume or onPause both
     * fire.
     */
    @Override
    public void onTopResumedActivityChanged (boolean isTopResumedActivity) {
        if (isTopResumedActivity && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!isTopResumedActivity && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if(!renderView.isRunning()) {
            renderView.resume();
        }
    }

    @Override
    public void onPause() {
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }
        // In multi-window mode the emulator keeps running while another window has focus.
        if(renderView.isRunning() && !InMultiWindow()) {
            renderView.pause();
        }
        super.onPause();
    }

    /**
     * Unregisters renderView as an input device listener and shuts the core down once more.
     */
    @Override
    protected void onDestroy() {
        ((InputManager) getSystemService(Context.INPUT_SERVICE)).unregisterInputDeviceListener(renderView);
        deinitJNI(_refId);
        super.onDestroy();
    }

    /**
     * Calls isInMultiWindowMode by reflection, so on platforms without that method, or on any
     * failure, the result is false.
     */
    protected boolean InMultiWindow() {
        boolean isInMultiWindow=false;

        try {
            Method method = Activity.class.getMethod("isInMultiWindowMode");
            isInMultiWindow=(Boolean)method.invoke(this);
        }
        catch(Throwable e) {
        }
        return isInMultiWindow;
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Back is consumed on both down and up but acted on only on up, so one press calls
        // onBackPressed once.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        }

        // Volume keys return false at once without reaching the toolbar, the render view or the
        // superclass.
        if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ) {
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The toolbar gets each key first and the render view second; keys neither handles go
            // to the superclass.
            if( toolbar.onKeyDown(event.getKeyCode()) || renderView.onKeyDown(event.getKeyCode(), event) ) {
                return true;
            }
        } else if( event.getAction() == KeyEvent.ACTION_UP) {
            if( toolbar.onKeyUp(event.getKeyCode()) || renderView.onKeyUp(event.getKeyCode(), event) ) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Static unlike the other native methods, so it needs no instance; loadIntent uses it to start
     * a server or log in.
     */
    public static native String networkJNI(String key, String user, String value);
    public native void initJNI(int refId);
    public native void deinitJNI(int refId);
    public native String stringFromJNI(String key);
    public native String setStringJNI(String key, String value);
    public native boolean loadFile2JNI(String filename, int autostart);
    public native boolean loadFileJNI(byte[] data, String filename, int autostart);
    public native boolean loadSnapshotJNI(byte[] data);
    public native boolean drawRectJNI(boolean hideBorders, int[] xywh);
    public native boolean dataFromJNI(byte[] buffer, int half);
    public native String getDiskJNI(int item);
    public native String setNextDiskJNI(int timeout);
    public native boolean setDiskJNI(int item);
    public native void setPauseJNI(boolean pause);
    public native void resetJNI();
    public native void setStatusTextJNI(String status);
    public native void setMuteJNI(boolean mute, int speed);
    public native boolean saveSnapshotJNI(String filename);
    public native void setJoyJNI(int port, int what, int state);
    public native void setKeyJNI(int code,int state);
    public native void setMouseClickJNI(int x, int y, int width, int height, int updown);
}
