/*
 * Runs one download as an AsyncTask. onPreExecute raises DOWNLOADING_NOW on the calling thread.
 * doInBackground streams urls[0] into a temporary file beside the database and renames it into
 * place. onPostExecute asks the registered RefreshEPGInterface to redraw. Before the rename, the
 * shared EpgDatabaseHelper is closed and cleared so that the next getEpgDatabaseHelper call works
 * on the new file. A failure before the rename leaves the old database in place and returns false,
 * which skips the refresh.
 */
package com.zalvomex.background;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvomex.application.AppController;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.database.EpgDatabaseHelper;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads the programme guide, a ready SQLite file, and puts it in place of the database that
 * EpgDatabaseHelper opens. The reminder and recording flags of the new file are set again from the
 * stored reminders and user videos, then the guide on screen is refreshed.
 */
public class ProgramDatabaseDownloader extends AsyncTask<String, Void, Boolean> {

    /**
     * The guide's address from the reseller; EpgDatabaseHelper downloads it again when the file
     * can't be read.
     */
    public static String EPG_LOCATION;
    /**
     * Cleared in the finally block on every outcome; VolleyTasks.getReseller reads it to avoid
     * starting a second download.
     */
    public static boolean DOWNLOADING_NOW;

    private final Context context;
    /**
     * Stored only when positive, and only after a successful rename.
     */
    private final long version;

    /**
     * A version of 0 downloads the guide again without storing a version.
     */
    public ProgramDatabaseDownloader(Context context, long version) {
        this.context = context.getApplicationContext();
        this.version = version;
    }

    /**
     * Runs on the thread that calls execute, so a second check of DOWNLOADING_NOW already sees it.
     */
    @Override
    protected void onPreExecute() {
        DOWNLOADING_NOW = true;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        File database = context.getDatabasePath(Constants.DATABASE_NAME);
        File download = null;
        try {
            database.getParentFile().mkdirs();
            // Kept in the database folder, so renameTo stays within one directory and the database
            // path never points at a half-written file.
            download = File.createTempFile("epg", ".download", database.getParentFile());
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // 15 seconds to connect, 60 seconds between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // Any status other than 200 returns false before anything is replaced.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log("database3010: download answered " + connection.getResponseCode());
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(download);
            try {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
                connection.disconnect();
            }

            // The open helper holds the old file, so it is closed and cleared before the rename.
            AppController.getInstance().getEpgDatabaseHelper().close();
            AppController.getInstance().setEpgDatabaseHelperToNull();
            // These journal and WAL side files belong to the old database and would otherwise sit
            // next to the new file.
            for (String suffix : new String[]{"-journal", "-wal", "-shm"}) {
                new File(database.getPath() + suffix).delete();
            }
            if (!download.renameTo(database)) {
                // A failed rename returns false; the temporary file is removed in finally.
                return false;
            }
            if (version > 0) {
                SharedPreferencesHelper.putEpgVersion(version);
            }

            EpgDatabaseHelper epgDatabaseHelper = AppController.getInstance().getEpgDatabaseHelper();
            epgDatabaseHelper.updateReminders(SharedPreferencesHelper.getReminders());
            List<UserVideo> userVideos = SharedPreferencesHelper.getUserVideo();
            // Reminders are applied as stored; user videos only when a stored list exists.
            if (userVideos != null) {
                epgDatabaseHelper.updateUserVideos(userVideos);
            }
            return true;
        } catch (Exception e) {
            Logger.logError("database3010: download ", e);
            return false;
        } finally {
            if (download != null) {
                // After a successful rename the temporary path no longer exists, so this delete
                // only matters for failed runs.
                download.delete();
            }
            DOWNLOADING_NOW = false;
        }
    }

    @Override
    protected void onPostExecute(Boolean swapped) {
        RefreshEPGInterface refreshEPGInterface = AppController.getInstance().getRefreshEPGInterface();
        // Runs on the UI thread; nothing is refreshed when the swap failed or no screen has
        // registered an interface.
        if (swapped && refreshEPGInterface != null) {
            refreshEPGInterface.refreshEPG();
        }
    }
}
