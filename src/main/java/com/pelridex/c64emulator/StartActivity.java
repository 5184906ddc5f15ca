/*
 * Shows a grid of C64 snapshots and programs and starts MainActivity with the one the user picks.
 * Each full rebuild first adds the bundled raw-resource entries and the saved user state if it
 * exists. It then adds the names from a list downloaded from the server set in preferences,
 * followed by the adapter's FILES_DIR entries. DownloadTask reports back through DownloadFinished
 * both for the list and for single game downloads, and the two are told apart by file name. A
 * network picked in NetworkActivity is held in two fields and handed only to the next emulator
 * start, and onResume rebuilds the grid each time the activity comes to the front.
 */
package com.pelridex.c64emulator;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StartActivity extends AppCompatActivity implements DownloadTaskFinished {

    /**
     * Extra keys for the intents sent to MainActivity; the two network keys are also used to read
     * the result that NetworkActivity returns.
     */
    public static final String SNAPSHOT_MESSAGE = "com.pelridex.c64emulator.SNAPSHOT";
    public static final String SNAPSHOT_MESSAGE_RESOURCE = "com.pelridex.c64emulator.SNAPSHOT_RESOURCE";
    public static final String SNAPSHOT_MESSAGE_NETWORK = "com.pelridex.c64emulator.SNAPSHOT_NETWORK";
    public static final String SNAPSHOT_MESSAGE_NETWORK_NAME = "com.pelridex.c64emulator.SNAPSHOT_NETWORK_NAME";
    public static final String SNAPSHOT_MESSAGE_AUTOSTART = "com.pelridex.c64emulator.SNAPSHOT_AUTOSTART";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int REQUEST_NETWORK = 1;
    public static final int REQUEST_SETTINGS = 2;
    public static final int REQUEST_FILE = 3;

    /**
     * USER_SNAPSHOT_FILE is looked up in getFilesDir() to decide whether the saved-state entry
     * appears, and C64_SNAPSHOT_FILE is the cache file name that the bundled c64 resource is
     * copied to.
     */
    static final public String USER_SNAPSHOT_FILE = "Save State.s64";
    static final public String SYSTEM_SNAPSHOT_FILE = "System State.s64";
    static final public String C64_SNAPSHOT_FILE = "C64.s64";
    static final public String C64_USER_SNAPSHOT_FOLDER = "user_saves";

    /**
     * Set by ReloadPrefs; BASE_URL_LIST always ends in a slash, so an empty preference becomes
     * just "/", which loadRoot treats as no server.
     */
    public String BASE_URL_LIST;
    public String BASE_URL_LIST_NAME;
    public String BASE_URL_PICTURES;
    public String BASE_URL_DOWNLOAD;
    /**
     * True only after the server list has downloaded successfully; while false, loadRoot(true)
     * does a full rebuild and downloads the list again.
     */
    private boolean mainListLoaded=false;

    private ImageAdapter mAdapter;
    private DownloadTask mDownload;
    /**
     * Names parsed from the downloaded list; the last parsed contents are kept and passed to
     * addDirList again on later rebuilds that skip the download.
     */
    private List<String> mStrings = new ArrayList<String>();

    /**
     * Filled from the NetworkActivity result and cleared once startEmulator passes them on, when
     * the network item is tapped again, or when the picker is cancelled.
     */
    private String mNetworkIp=null;
    private String mNetworkName=null;

    /**
     * True between onPause and onResume; dialog and settings callbacks skip rebuilding the grid
     * while paused, because onResume rebuilds it anyway.
     */
    private boolean mInPause=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        GridView gridview = findViewById(R.id.gridview);
        // Grid positions are mapped through getRealPosition before use; a tap starts an item
        // directly, while a long press passes doStart false and takes the resource, download or
        // manage path.
        gridview.setAdapter(mAdapter = new ImageAdapter(this, gridview));
        setSupportActionBar(findViewById(R.id.my_toolbar));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                loadItem(mAdapter.getRealPosition(position), true);
            }
        });

        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                loadItem(mAdapter.getRealPosition(position), false);
                return true;
            }
        });

        // Only fills in the URLs here; the grid itself is first built by loadRoot in onResume.
        ReloadPrefs(false);
    }

    /**
     * Builds the server URLs from the "pref_url" preference, falling back to a string resource;
     * for example a preference of "abc" becomes "abc/", and the picture and download URLs are that
     * plus their resource suffixes.
     */
    public void ReloadPrefs(boolean forceReload) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String url = sharedPref.getString("pref_url",getString(R.string.url_snapshot_base));
        if(!url.endsWith("/")) url += "/";
        BASE_URL_LIST_NAME = getString(R.string.url_snapshot_list);
        // a changed server invalidates the cached list
        if(forceReload && !BASE_URL_LIST.equals(url)) {
            // Removes the list file kept in the cache directory along with the parsed names, so
            // the next loadRoot fetches the list from the new server.
            File file = new File(getCacheDir(), BASE_URL_LIST_NAME );
            file.delete();
            mStrings.clear();
            mainListLoaded = false;
        }
        BASE_URL_LIST = url;
        BASE_URL_PICTURES = url + getString(R.string.url_snapshot_pictures);
        BASE_URL_DOWNLOAD = url + getString(R.string.url_snapshot_snapshots);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent,REQUEST_SETTINGS);
            return true;
        } else if (id == R.id.action_file) {
            Intent intent;
            // ACTION_OPEN_DOCUMENT needs KitKat or later; older systems use ACTION_GET_CONTENT
            // instead.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
            }
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.putExtra(SNAPSHOT_MESSAGE_AUTOSTART, 1);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_FILE);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A full rebuild happens when called with false, when the server list was never loaded, or
     * when the adapter asks for it. Otherwise the internet entries are kept and only the local
     * file entries are refreshed through clearFiles and setupList(null).
     */
    public void loadRoot(boolean oncreate) {
        if(!oncreate || !mainListLoaded || mAdapter.needReload()) {
            mAdapter.cancel();
            mAdapter.clear();
            mAdapter.baseUrl = BASE_URL_PICTURES;
            mAdapter.dummyBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.c64_dummy);
            mAdapter.emptyBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.empty);
            // The fixed entries come first in this order: C64, the optional user save, Network and
            // Joystick Test. A resource id of -1 marks an entry that no raw resource backs.
            mAdapter.addItem(C64_SNAPSHOT_FILE , R.raw.c64, BitmapFactory.decodeResource(getResources(),R.drawable.c64));
            File file = new File(getFilesDir(), USER_SNAPSHOT_FILE);
            if(file.exists()) {
                mAdapter.addItem(USER_SNAPSHOT_FILE, -1, BitmapFactory.decodeResource(getResources(),R.drawable.c64));
            }
            mAdapter.addItem("Network.bin", R.raw.network, BitmapFactory.decodeResource(getResources(), R.drawable.net));
            mAdapter.addItem("Joystick Test.prg", R.raw.joystick_test_prg, BitmapFactory.decodeResource(getResources(), R.drawable.joy));
            mainListLoaded=false;
            // With no server, setupList(null) adds only the local entries. With a server, the list
            // arrives later through DownloadFinished, which calls setupList with the downloaded
            // file.
            if(!BASE_URL_LIST.equals("/")) {
                mDownload = new DownloadTask(this, this, BASE_URL_LIST);
                mDownload.init(null, BASE_URL_LIST_NAME);
            } else {
                mDownload = null;
                setupList(null);
            }
        } else {
            mAdapter.cancel();
            mAdapter.clearFiles();
            setupList(null);
        }
        // Runs after the rebuild so the network icon matches whether a network is currently
        // chosen.
        updateIcons();
    }

    private void updateIcons(){
        mAdapter.setBitmap(R.raw.network, BitmapFactory.decodeResource(getResources(), (mNetworkIp == null) ? R.drawable.net : R.drawable.netclose));
    }

    /**
     * Negative positions are ignored. Starting a file path directly comes first; after that,
     * resource items are either the network toggle or copied to the cache and started, internet
     * items are downloaded and started in DownloadFinished, and local files open the select
     * dialog.
     */
    public void loadItem(int position, boolean doStart) {
        if(position<0) return;
        int res = mAdapter.getItemResId(position);
        final String url = mAdapter.getItemUrl(position);
        final String[] filePath = mAdapter.getItemPath(position);
        ImageAdapter.fileType type = mAdapter.getItemType(position);
        if(doStart && filePath != null) {
            startEmulator(filePath[0], 1, false);
        } else {
            if (-1 != res) {
                if (res == R.raw.network) {
                    // the network item toggles: disconnect if connected, otherwise pick a network
                    boolean wasConnected = mNetworkIp != null;
                    mNetworkIp = null;
                    mNetworkName = null;
                    if (wasConnected) {
                        updateIcons();
                    } else {
                        Intent intent = new Intent(this, NetworkActivity.class);
                        startActivityForResult(intent, REQUEST_NETWORK);
                    }
                } else {
                    // Copies the raw resource into the cache under the item's name and starts the
                    // emulator with that path, flagged as a resource.
                    startEmulator(getResource(res, url), 1, true);
                }
            } else {
                if (type == ImageAdapter.fileType.INTERNET) {
                    // Creates a new task bound to the download URL with a progress title; the
                    // result comes back through DownloadFinished, which starts the emulator or
                    // shows an error toast.
                    mDownload = new DownloadTask(this, this, BASE_URL_DOWNLOAD);
                    mDownload.init(getString(R.string.download_game), url);
                } else {
                    if (filePath != null) {
                        snapshotSelectDialog(filePath);
                    }
                }
            }
        }
    }

    /**
     * Names the first path in the array. The positive button starts the last path, and the
     * negative button does not simply close but opens deleteDialog for every path.
     */
    private void snapshotSelectDialog(final String[] filePath) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.snapshot_select_title))
                .setMessage(getString(R.string.snapshot_select_message) + new File(filePath[0]).getName())
                .setPositiveButton(R.string.snapshot_select_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startEmulator(filePath[filePath.length - 1], 1, false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.snapshot_select_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDialog(filePath);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Confirming deletes each path in the array and then rebuilds the grid, unless the activity is
     * paused.
     */
    private void deleteDialog(final String[] fileList) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_title))
                .setMessage(getString(R.string.delete_message) + new File(fileList[0]).getName())
                .setPositiveButton(R.string.delete_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for(String filePath: fileList) {
                            File file = new File(filePath);
                            file.delete();
                        }
                        if(!mInPause) {
                            loadRoot(true);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.delete_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Copies a raw resource into the cache directory in 4096-byte chunks, replacing any file of
     * the same name. It returns the absolute path only when the whole copy succeeds; otherwise it
     * closes the streams and returns an empty string.
     */
    public String getResource(int res, String url) {
        byte[] buf = new byte[4096];
        String result="";
        InputStream source = null;
        FileOutputStream output = null;
        try {
            File file = new File(getCacheDir(),url);
            output = new FileOutputStream(file);
            source = getResources().openRawResource(res);
            int len;
            while((len=source.read(buf))!=-1) {
                output.write(buf,0,len);
            }
            result = file.getAbsolutePath();
            output.close();
            source.close();
        }
        catch (Exception e) {
            try {
                if (output != null) output.close();
                if (source != null) source.close();
            } catch (Exception ex) {}
        }
        return result;
    }

    /**
     * The network extras are attached once and the fields are then cleared, so a later start runs
     * without a network unless one is picked again.
     */
    public void startEmulator(String snapshot_file, int autostart, boolean isResource) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(SNAPSHOT_MESSAGE, snapshot_file);
        intent.putExtra(SNAPSHOT_MESSAGE_AUTOSTART, autostart);
        intent.putExtra(SNAPSHOT_MESSAGE_RESOURCE, isResource);
        if(mNetworkIp != null) {
            intent.putExtra(SNAPSHOT_MESSAGE_NETWORK, mNetworkIp);
            intent.putExtra(SNAPSHOT_MESSAGE_NETWORK_NAME, mNetworkName);
            mNetworkIp = null;
            mNetworkName = null;
        }
        startActivity(intent);
    }

    /**
     * If the list download fails, setupList(null) still adds the local entries, and mainListLoaded
     * stays false so the next loadRoot(true) tries again. For other downloads, an error toast
     * appears only when the task showed progress.
     */
    @Override
    public void DownloadFinished (DownloadTask task, String errorMessage) {
        if(BASE_URL_LIST_NAME.equals(task.getFileName())) {
            if(errorMessage != null) {
                setupList(null);
            } else {
                mainListLoaded = true;
                setupList(task.getFilePath());
            }
        } else {
            if(errorMessage != null) {
                if(task.showProgress()) {
                    Toast.makeText(this, "Download error: " + errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                startEmulator(task.getFilePath(), 1, false);
            }
        }
    }

    /**
     * Reads the list one line per name and leaves out lines equal to "Joystick_Test.s64". A read
     * error keeps whatever was read before it. When filePath is null, mStrings keeps its earlier
     * contents for addDirList.
     */
    private void setupList(String filePath) {
        if(filePath != null) {
            mStrings.clear();
            try (BufferedReader file = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)))) {
                String buffer;
                while ((buffer = file.readLine()) != null) {
                    if (!buffer.equals("Joystick_Test.s64"))
                        mStrings.add(buffer);
                }
            } catch (Exception e) {
            }
            if (mStrings.size()>0) {
                mAdapter.addItems(mStrings.toArray(new String[mStrings.size()]), ImageAdapter.fileType.INTERNET);
            }
        }
        mAdapter.addDirList(ImageAdapter.fileType.FILES_DIR, mStrings);
    }

    /**
     * A network pick is stored and shows a toast, while any other result clears the pick.
     * Returning from settings reloads the URLs and rebuilds the grid. A picked file is forwarded
     * to MainActivity as an ACTION_VIEW Uri with autostart -1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_NETWORK) {
            if(resultCode == RESULT_OK && data!= null) {
                mNetworkName = data.getStringExtra(SNAPSHOT_MESSAGE_NETWORK_NAME);
                mNetworkIp = data.getStringExtra(SNAPSHOT_MESSAGE_NETWORK);
                updateIcons();
                Toast.makeText(this, R.string.net_select, Toast.LENGTH_LONG).show();
            } else {
                mNetworkIp = mNetworkName = null;
            }
        } else if(requestCode == REQUEST_SETTINGS) {
            ReloadPrefs(true);
            if(!mInPause) {
                loadRoot(true);
            }
        } else if(requestCode == REQUEST_FILE) {
            if(resultCode == RESULT_OK) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(data.getData());
                intent.putExtra(SNAPSHOT_MESSAGE_AUTOSTART, -1);
                intent.putExtra(SNAPSHOT_MESSAGE_RESOURCE, false);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the two header views in landscape and shows them in portrait; any other
        // orientation leaves them as they are.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.head_name).setVisibility(View.GONE);
            findViewById(R.id.head_title).setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.head_name).setVisibility(View.VISIBLE);
            findViewById(R.id.head_title).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds with the cached list when possible; mInPause is cleared only after that.
        loadRoot(true);
        mInPause = false;
    }

    @Override
    public void onPause() {
        // Cancels the list or game download in progress when the activity leaves the foreground.
        if(mDownload != null){
            mDownload.cancel(true);
        }
        mInPause = true;
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Stops the adapter's pending work; the null check covers a stop before onCreate has set
        // the adapter.
        if(mAdapter != null) mAdapter.cancel();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
