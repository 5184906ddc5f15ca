/*
 * Shows the network servers that a background thread finds by probing addresses through the native
 * networkJNI "search" call, and lets the user join one or create a game. onResume rebuilds the
 * probe list and then starts the thread. The list holds loopback, the broadcast address of each up
 * interface and the IP the user types. onPause stops the thread and waits for it through
 * disconnect. The thread and the UI thread share mSearch and mResult under dataLock. Results reach
 * the list through a Handler on the UI thread, which merges a burst of updates into one. The name
 * and IP fields are restored from the default shared preferences and saved back to them.
 */
package com.pelridex.c64emulator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkActivity extends AppCompatActivity implements Runnable {
    /**
     * Created anew in each onResume; disconnect joins it.
     */
    Thread searchThread = null;
    /**
     * Loop flag read by the search thread; set true before the thread starts and cleared by
     * disconnect.
     */
    volatile boolean running = false;
    private static final int MSG_UPDATE = 1;
    /**
     * Latest raw search reply, written by the search thread and read by netDataChanged, both under
     * dataLock.
     */
    private String mResult = null;
    private ServerList mServerList = null;
    private Lock dataLock = null;
    private final MyHandler mHandler;
    private volatile int mCurrentAddress = 0;
    /**
     * Probe addresses: indexes below mSearchAdapterCount come from getAdapters, and at most one
     * more entry at the end holds the typed IP.
     */
    private volatile List<String> mSearch = null;
    /**
     * Number of leading mSearch entries built by getAdapters, so textChanged can tell whether a
     * typed address already sits at the end.
     */
    private volatile int mSearchAdapterCount = 0;

    /**
     * Holds the activity weakly, so a pending delayed message does not keep a finished activity
     * reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<NetworkActivity> mActivity;

        public MyHandler(NetworkActivity activity) {
            mActivity = new WeakReference<NetworkActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped.
            NetworkActivity activity = mActivity.get();
            if (activity != null) {
                if (msg.what == MSG_UPDATE) {
                    activity.netDataChanged();
                }
            }
        }

        /**
         * Removes any pending update before posting a new one 50 ms later, so several results
         * arriving within 50 ms cause a single list refresh.
         */
        public void notifyDataChanged() {
            removeMessages(MSG_UPDATE);
            sendEmptyMessageDelayed(MSG_UPDATE, 50);
        }
    }

    /**
     * Shared objects are built here, before onCreate, because ServerList only stores the context
     * and needs no views yet.
     */
    public NetworkActivity() {
        dataLock = new ReentrantLock();
        mServerList = new ServerList(this);
        mSearch = new ArrayList<String>();
        mHandler = new MyHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);

        ListView serverList = findViewById(R.id.list_server);
        serverList.setAdapter(mServerList);

        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null for the placeholder row, "server" for the create row, otherwise the address
                // string parsed from the search reply.
                String ip = mServerList.getIp(position);
                EditText editName = findViewById(R.id.textName);
                if(ip != null && !ip.isEmpty())
                {
                    // Stops and joins the search thread before the result is handed back or
                    // MainActivity starts.
                    disconnect();
                    // The create row returns the choice and player name to the calling activity
                    // through its launching intent instead of opening a new screen.
                    if(ip.equals("server")) {

                        Intent i = getIntent();

                        if (i != null) {
                            i.putExtra(StartActivity.SNAPSHOT_MESSAGE_NETWORK, ip);
                            i.putExtra(StartActivity.SNAPSHOT_MESSAGE_NETWORK_NAME, editName.getText().toString());
                            setResult(RESULT_OK, i);
                        }

                        finish();
                    }else {
                        // A found server starts MainActivity directly with its address and the
                        // player name.
                        Intent i = new Intent(NetworkActivity.this, MainActivity.class);
                        i.putExtra(StartActivity.SNAPSHOT_MESSAGE_NETWORK, ip);
                        i.putExtra(StartActivity.SNAPSHOT_MESSAGE_NETWORK_NAME,editName.getText().toString());
                        startActivity(i);
                    }
                }
            }
        });

        // Until the first reply arrives, the list shows the empty placeholder and the create row.
        mServerList.Set(null);


        EditText editIP = findViewById(R.id.textIp);
        EditText editName = findViewById(R.id.textName);

        editIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            // Keeps one typed-address slot at the end of mSearch. If the list is longer than
            // mSearchAdapterCount, its last entry is the previous typed address, so it is removed
            // before the new one is added. Text that getByName cannot parse leaves the list
            // unchanged.
            private void textChanged(String ip)
            {
                InetAddress address = null;

                try {
                    address = InetAddress.getByName(ip);
                }
                catch (Exception ex)
                {

                }
                if(address != null)
                {
                    // Keeps run from reading mSearch while it is being edited.
                    dataLock.lock();
                    if(mSearch.size() > mSearchAdapterCount)
                    {
                        mSearch.remove(mSearch.size() - 1);
                    }
                    mSearch.add(address.getHostAddress());
                    dataLock.unlock();
                }
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String networkName = prefs.getString("netName", null);
        String networkIP = prefs.getString("netIP", null);

        editName.setText(networkName);
        // Setting the text fires the watcher above, which queues the saved IP for probing.
        editIP.setText(networkIP);
    }

    /**
     * Rebuilds the probe list: loopback first, then the broadcast address of each non-loopback
     * interface that is up. Only IPv4 addresses have a broadcast address.
     */
    private void getAdapters()
    {
        mSearch.clear();
        mCurrentAddress = 0;
        mSearchAdapterCount = 0;

        mSearch.add("127.0.0.1");

        System.setProperty("java.net.preferIPv4Stack", "true");
        try {
            Enumeration<NetworkInterface> niEnum = NetworkInterface
                    .getNetworkInterfaces();
            while (niEnum.hasMoreElements()) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback()) {
                    for (InterfaceAddress interfaceAddress :
                            ni.getInterfaceAddresses()) {

                        if(interfaceAddress.getBroadcast() != null && ni.isUp()) {

                            mSearch.add(interfaceAddress.getBroadcast().toString().substring(1));
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        // Marks the end of the interface entries; textChanged relies on it.
        mSearchAdapterCount = mSearch.size();


        EditText ip = findViewById(R.id.textIp);
        // Re-setting the field's own text fires the TextWatcher, which appends the typed address
        // again after the clear above.
        ip.setText(ip.getText().toString());
    }

    /**
     * Probes one address per pass about every 20 ms, in round-robin order, while holding dataLock.
     * A null reply is ignored, and only a reply that differs from the previous one is published to
     * mResult and schedules a refresh. After the loop ends, the native "logout" call runs on this
     * thread, so disconnect's join also waits for it.
     */
    @Override
    public void run() {
        String previousResult = null;

        while (running) {

            dataLock.lock();
            mCurrentAddress++;
            // Wrapping here also covers a list that textChanged or getAdapters has just shortened.
            if(mCurrentAddress >= mSearch.size()) {

                mCurrentAddress = 0;
            }

            String address = mSearch.size() != 0 ? mSearch.get(mCurrentAddress) : null;

            if(address != null) {

                // The native call runs while dataLock is held, so textChanged and netDataChanged
                // on the UI thread wait until it returns.
                String result = MainActivity.networkJNI("search", address, null);

                if (result != null) {
                    if (!result.equals(previousResult)) {
                        previousResult = result;
                        mResult = result;
                        mHandler.notifyDataChanged();
                    }
                }
            }
            dataLock.unlock();

            // Checked again before sleeping, so disconnect does not also wait out the 20 ms pause.
            if(!running) {
                break;
            }
            SystemClock.sleep(20);
        }

        MainActivity.networkJNI("logout", null, null);
    }


    /**
     * Runs on the UI thread through MyHandler and rebuilds the adapter from the latest reply.
     */
    public void netDataChanged()
    {
        dataLock.lock();
        mServerList.Set(mResult);
        dataLock.unlock();
    }

    /**
     * One list row; a null ip marks a row that cannot be chosen.
     */
    private class item {
        String name;
        String ip;
    }
    private class ServerList extends BaseAdapter {
        private List<item> mList = new ArrayList<>();
        private Context mContext;

        public ServerList(Context c){
            mContext = c;
        }

        public String getIp(int position)
        {
            return mList.get(position).ip;
        }

        public void Set(String listStr){
            String[] addresses = null;

            mList.clear();

            if(listStr != null) {
                addresses = listStr.split(";");
            }

            if(addresses != null) {
                for (String str : addresses) {
                    item i = new item();
                    String params[];
                    String server[] = str.split("/");

                    if(server != null && server.length == 2) {
                        str = server[0];
                    }

                    params = str.split(":");

                    i.ip = str;
                    i.name = params[0] + (server != null && server.length == 2 ? "/" + server[1] : "");

                    if (!i.name.isEmpty()) {
                        mList.add(i);
                    }
                }
            }

            // When nothing was parsed, a dimmed placeholder with a null ip is shown.
            if(mList.size() == 0)
            {
                item i = new item();
                i.ip = null;
                i.name = mContext.getString(R.string.net_empty);
                mList.add(i);
            }

            // The create-game row is always appended last, after the servers or the placeholder.
            item i = new item();
            i.ip = "server";
            i.name = mContext.getString(R.string.net_create);
            mList.add(i);


            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        /**
         * Reuses the recycled TextView when there is one; rows with a null ip are drawn at 60%
         * alpha.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new TextView(mContext);
                ((TextView)convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            ((TextView)convertView).setText(mList.get(position).name);
            ((TextView)convertView).setAlpha(mList.get(position).ip != null ? 1.0f : 0.6f);

            return convertView;
        }
    }

    /**
     * Reports cancellation to the caller through the launching intent, then finishes.
     */
    @Override
    public void onBackPressed() {
        Intent i = getIntent();
        if(i != null) {
            setResult(RESULT_CANCELED, i);
        }


        finish();
    }


    /**
     * The probe list must be rebuilt before the thread starts, and running must be set first or
     * the loop exits at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        getAdapters();

        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);

        running = true;
        searchThread = new Thread(this);
        searchThread.start();
    }

    @Override
    public void onPause() {
        // Because the thread is joined here, no probes run while the screen is paused.
        disconnect();
        super.onPause();
    }

    /**
     * Persists the name and IP fields so onCreate can restore them next time.
     */
    @Override
    public void onDestroy() {
        savePrefs();
        super.onDestroy();
    }

    private void savePrefs()
    {
        EditText ip = findViewById(R.id.textIp);
        EditText name = findViewById(R.id.textName);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("netName", name.getText().toString());
        editor.putString("netIP", ip.getText().toString());

        // Commit the edits!
        editor.commit();
    }

    /**
     * Clears the flag, then blocks until the thread ends, retrying the join if interrupted. A
     * second call, such as onPause after an item click, finds the thread already finished, and
     * join returns at once.
     */
    private void disconnect()
    {
        running = false;
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminate(false);
        while (true) {
            try {
                if(searchThread != null) {
                    searchThread.join();
                }
                break;
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
