/*
 * Runs the network flows in one process: a hosting MainActivity, NetworkActivity's search list and
 * join intent, the connection status, the host closing when the other side logs out, then creating
 * a game through StartActivity and keeping the name and address. networkJNI is static, so its
 * session outlives any single activity. leaveGames logs out and stops the server after each test.
 */
package com.pelridex.c64emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Network games: hosting, the search, joining, losing the other side and the kept name. */
public class NetworkTest extends AppTest {

    private ActivityController<NetworkActivity> network;

    @After
    public void leaveGames() {
        if (network != null) network.pause().stop().destroy();
        // Logging out and stopping the server clear the shared session, so the next test starts
        // with none.
        MainActivity.networkJNI("logout", null, null);
        MainActivity.networkJNI("stop_server", null, null);
    }

    NetworkActivity openNetwork(Intent intent) {
        network = Robolectric.buildActivity(NetworkActivity.class, intent).setup();
        return network.get();
    }

    static String row(ListView list, int position) {
        // Reads a row's text by asking the adapter for that row's view.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void searchListsAHostedGameChoosingItLogsInAndALostGameClosesTheEmulator() throws Exception {
        MainActivity host = startMain(gameIntent(write("Game.prg", new byte[]{1, 8, 42}))
                .putExtra(StartActivity.SNAPSHOT_MESSAGE_NETWORK, "server")
                .putExtra(StartActivity.SNAPSHOT_MESSAGE_NETWORK_NAME, "Alice"));
        NetworkActivity n = openNetwork(new Intent());
        ListView list = n.findViewById(R.id.list_server);
        // The hosted game shows up in the list only later, so the test polls until row 0 ends with
        // "/Alice". The row after it is the create entry.
        waitFor(() -> row(list, 0).endsWith("/Alice"));
        assertEquals(app.getString(R.string.net_create), row(list, 1));

        ((EditText) n.findViewById(R.id.textName)).setText("Bob");
        list.performItemClick(null, 0, 0);
        Intent join = shadowOf(n).getNextStartedActivity();
        assertTrue(join.getStringExtra(StartActivity.SNAPSHOT_MESSAGE_NETWORK).startsWith("127.0.0.1:"));
        Robolectric.buildActivity(MainActivity.class, join).setup();
        assertEquals("connected", MainActivity.networkJNI("status", null, null));

        // the other player leaves: the host's next frame ends its game and closes its screen
        MainActivity.networkJNI("logout", null, null);
        // The host only notices that the other side left when it calculates a frame, so each poll
        // runs one.
        waitFor(() -> {
            host.renderView.doFrameCalc();
            return host.isFinishing();
        });
        // After the host has closed, the status is an empty string.
        assertEquals("", MainActivity.networkJNI("status", null, null));
    }

    @Test
    public void createReturnsToTheStartScreenTheNextStartHostsAndTheNameIsKept() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Tapping Network on the start screen opens NetworkActivity for a result. Choosing the
        // last row (create) finishes it.
        StartScreenTest.click(start, "Network", false);
        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        NetworkActivity n = openNetwork(request.intent);
        ((EditText) n.findViewById(R.id.textName)).setText("Carol");
        ((EditText) n.findViewById(R.id.textIp)).setText("127.0.0.1");
        ListView list = n.findViewById(R.id.list_server);
        list.performItemClick(null, list.getCount() - 1, 0);
        assertTrue(n.isFinishing());
        network.pause().stop().destroy();
        network = null;

        shadowOf(start).receiveResult(request.intent, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
        assertEquals(app.getString(R.string.net_select), toast());
        StartScreenTest.click(start, "C64", false);
        startMain(shadowOf(start).getNextStartedActivity());
        assertTrue(MainActivity.networkJNI("search", "127.0.0.1", null).endsWith("/Carol"));

        NetworkActivity again = openNetwork(new Intent());
        // The name and address typed earlier are filled in again the next time the screen opens.
        assertEquals("Carol", ((EditText) again.findViewById(R.id.textName)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.textIp)).getText().toString());
    }
}
