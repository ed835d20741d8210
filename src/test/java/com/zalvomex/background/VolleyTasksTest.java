/*
 * Checks VolleyTasks against a local middleware server. A full sync must fill the shared
 * preferences and the guide from one subscriber account. A request to an unreachable core server
 * must move on to the next server in the stored list. Each test starts its own server and stores a
 * session for the subscriber before any call, and closes the server afterwards. Results arrive
 * asynchronously, so the tests idle until the preferences hold the expected values before
 * asserting.
 */
package com.zalvomex.background;

import static com.zalvomex.TestSupport.context;
import static com.zalvomex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.zalvomex.TestSupport;
import com.zalvomex.application.AppController;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.reseller.Server;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MiddlewareServer;

@RunWith(RobolectricTestRunner.class)
public class VolleyTasksTest {

    private MiddlewareServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeSession(server, "subscriber");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void syncStoresWhatTheServerHolds() throws Exception {
        VolleyTasks.syncEverythingFromServer(context());
        // Waits for every part of the sync, including the guide, whose stored version must catch
        // up with the reseller's before channel 101 can be queried below.
        idleUntil("the sync", () -> SharedPreferencesHelper.getChannels() != null && SharedPreferencesHelper.getUserDevices() != null
                && SharedPreferencesHelper.getLocalUsers() != null && SharedPreferencesHelper.getRadios().size() > 0
                && SharedPreferencesHelper.getTotalRecordingSeconds() > 0 && SharedPreferencesHelper.hasService("basic")
                && SharedPreferencesHelper.getReseller() != null
                && SharedPreferencesHelper.getEpgVersion() == SharedPreferencesHelper.getReseller().epgSQLiteDatabaseVersion);

        List<String> channelIds = new ArrayList<>();
        for (Channel channel : SharedPreferencesHelper.getChannels()) {
            channelIds.add(channel.channelId);
        }
        assertEquals(Arrays.asList("101", "102", "103", "104"), channelIds);
        assertEquals(Collections.singleton("101"), SharedPreferencesHelper.getLocalUsers().get(0).favoriteChannelsIds);
        List<String> serverDevices = new ArrayList<>();
        // Builds the expected list from the server's own account data in its order, so a dropped,
        // added or reordered device in storage breaks the equality.
        for (JsonElement device : server.account("subscriber").getAsJsonArray("devices")) {
            serverDevices.add(device.getAsJsonObject().get("macAddress").getAsString());
        }
        List<String> storedDevices = new ArrayList<>();
        for (UserDevice device : SharedPreferencesHelper.getUserDevices()) {
            storedDevices.add(device.macAddress);
        }
        assertEquals(serverDevices, storedDevices);
        // The stored recording total must equal the account's value exactly, not just be positive
        // as the wait condition required.
        assertEquals(server.account("subscriber").get("totalRecordingSeconds").getAsLong(), SharedPreferencesHelper.getTotalRecordingSeconds());
        assertNotNull(AppController.getInstance().getEpgDatabaseHelper().getCurrentTvProgramForChannel("101"));

        // within the interval the next minute's call loads nothing
        long synced = SharedPreferencesHelper.getLastSyncTyme();
        // The sleep lets the clock move on, so a second sync that did run would store a newer time
        // and change the value read above.
        Thread.sleep(5);
        VolleyTasks.syncEverythingFromServer(context());
        assertEquals(synced, SharedPreferencesHelper.getLastSyncTyme());
    }

    @Test
    public void failingServerHandsOverToTheNext() throws Exception {
        String working = SharedPreferencesHelper.getActiveCoreServer();
        // Leaves only the working core server in the list, so the failover has exactly one place
        // to hand over to.
        SharedPreferencesHelper.putServers(Collections.singletonList(new Server(working, "core")));
        int deadPort;
        // Binds a free port and closes the socket at once, so the port is known but nothing
        // listens on it and requests to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        SharedPreferencesHelper.putActiveCoreServer("http://127.0.0.1:" + deadPort + "/core");

        VolleyTasks.getUserDevices(-1, context());

        idleUntil("the devices", () -> SharedPreferencesHelper.getUserDevices() != null);
        // The active server must be the working one again, which shows the failed request moved to
        // the next server and then succeeded there.
        assertEquals(working, SharedPreferencesHelper.getActiveCoreServer());
        assertTrue(SharedPreferencesHelper.getUserDevices().size() > 0);
    }
}
