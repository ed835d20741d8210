/*
 * Runs the guide download against a local middleware server under Robolectric. It checks that a
 * freshly downloaded guide database gets its reminders marked again, and that a query for a
 * channel with no programmes does not close the shared database. setUp starts the server, stores a
 * subscriber session and fetches the reseller. It then idles until the stored guide version equals
 * the reseller's, so every test starts with a guide already installed. The refresh callback on
 * FullscreenActivity is static shared state, so tearDown clears it before closing the server.
 */
package com.zalvomex.background;

import static com.zalvomex.TestSupport.context;
import static com.zalvomex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.zalvomex.TestSupport;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.application.AppController;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.database.EpgDatabaseHelper;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MiddlewareServer;

@RunWith(RobolectricTestRunner.class)
public class ProgramDatabaseDownloaderTest {

    private MiddlewareServer server;
    /**
     * Set only by the refresh callback; the test idles on it, so it turns true once the download
     * has finished and triggered the refresh.
     */
    private boolean refreshed;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeSession(server, "subscriber");
        VolleyTasks.getReseller(-1, context());
        idleUntil("the guide", () -> SharedPreferencesHelper.getReseller() != null
                && SharedPreferencesHelper.getEpgVersion() == SharedPreferencesHelper.getReseller().epgSQLiteDatabaseVersion);
    }

    @After
    public void tearDown() {
        FullscreenActivity.refreshEPGInterface = null;
        server.close();
    }

    /**
     * A newer guide replaces the database; a downloaded file has no reminders marked, so the
     * stored ones are marked again and the guide on screen is refreshed.
     */
    @Test
    public void newerGuideIsSwappedInWithTheRemindersMarkedAgain() throws Exception {
        EpgDatabaseHelper epg = AppController.getInstance().getEpgDatabaseHelper();
        // Takes the programme after the current one on channel 101, so the reminder is for
        // something still to come; assertNotNull stops the test early if the guide has no such
        // programme.
        final TvProgram next = epg.getNextTvProgramForChannel(epg.getCurrentTvProgramForChannel("101"), "101");
        assertNotNull(next);
        VolleyTasks.addTvProgramToReminder(-1, context(), next);
        idleUntil("the reminder", () -> SharedPreferencesHelper.isInReminders(next.programId));

        // The callback is installed before the download starts, so the refresh that ends the swap
        // cannot be missed.
        FullscreenActivity.refreshEPGInterface = new RefreshEPGInterface() {
            @Override
            public void refreshEPG() {
                refreshed = true;
            }
        };
        new ProgramDatabaseDownloader(context(), 0).execute(ProgramDatabaseDownloader.EPG_LOCATION);
        idleUntil("the refresh", () -> refreshed);

        // Asks AppController for the helper again rather than reusing epg, because the database
        // has been replaced; exactly one reminder id, the one added above, must be marked in it.
        assertEquals(Collections.singletonList(next.programId), AppController.getInstance().getEpgDatabaseHelper().getAllRemidersId());
    }

    /** A query that finds nothing closes its cursor and leaves the shared guide database open. */
    @Test
    public void aChannelWithoutProgrammesLeavesTheGuideOpen() throws Exception {
        EpgDatabaseHelper epg = AppController.getInstance().getEpgDatabaseHelper();
        // Opens the database before the query, so the check afterwards looks at the same shared
        // handle the query used.
        SQLiteDatabase guide = epg.getReadableDatabase();
        assertNull(epg.getCurrentTvProgramForChannel("999"));
        assertTrue(guide.isOpen());
    }
}
