/*
 * Reads and updates a local SQLite table of TV programs, the program guide, and turns the rows
 * into TvProgram objects for a channel's guide drawer, its recorded archive, a three-item play bar
 * and single-program lookups. Each read opens a readable database, projects a fixed column list,
 * and maps columns to TvProgram constructors by position, so projections and indexes must change
 * together. Every catch block starts a ProgramDatabaseDownloader for
 * ProgramDatabaseDownloader.EPG_LOCATION unless DOWNLOADING_NOW is set, so a broken or missing
 * table leads to a fresh download rather than a local rebuild. Reminder and user-video flags are
 * rewritten through updateTvProgram, which writes both flags at once, so callers re-read a row
 * before changing one flag.
 */
package com.zalvomex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalvomex.application.AppController;
import com.zalvomex.background.ProgramDatabaseDownloader;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.TvProgramReminder;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Opens the database named Constants.DATABASE_NAME; the Context kept here is also used to start
 * downloads and to send no-guide reports.
 */
public class EpgDatabaseHelper extends SQLiteOpenHelper {
    // Database Version
    private static int databaseVersion = 4;

    /**
     * Used to construct ProgramDatabaseDownloader instances and to send reports through
     * VolleyTasks, not only to open the database.
     */
    private final Context context;


    private static final String TABLE_TV_PROGRAM = "TVPROGRAM";
    // TvProgram Table Columns names
    private static String TV_PROGRAM_ID = "programId";
    private static String TV_PROGRAM_TITLE = "title";
    private static String TV_PROGRAM_DESCRIPTION = "description";
    private static String TV_PROGRAM_START_DATE_TIME = "startDateTime";
    private static String TV_PROGRAM_END_DATE_TIME = "endDateTime";
    private static String TV_PROGRAM_DURATION = "duration";
    private static String TV_PROGRAM_LANGUAGE = "language";
    private static String TV_PROGRAM_PROGRAM_IMAGE_PATH = "programImagePath";
    private static String TV_PROGRAM_SERIES_ID = "seriesId";
    private static String TV_PROGRAM_CAST_DIRECTOR = "castDirector";
    private static String TV_PROGRAM_CAST_ACTORS = "castActors";
    private static String TV_PROGRAM_STATUS = "status";
    private static String TV_PROGRAM_VOD_SIZE = "vodSize";
    private static String TV_PROGRAM_IS_CUSTOM_PROGRAM = "isCustomProgram";
    private static String TV_PROGRAM_RECORDING_NAME = "recordingName";
    private static String TV_PROGRAM_STREAMING_LINK = "streamingLink";
    /**
     * Holds a category id; it is projected only by getTvProgramById, which does not pass it on.
     */
    private static String TV_PROGRAM_CATEGORY = "category_categoryId";
    /**
     * Holds the channel id; queries compare it with Channel.channelId, and getTvProgramById turns
     * it into a Channel through SharedPreferencesHelper.getChannelById.
     */
    private static String TV_PROGRAM_CHANNEL = "channel_channelid";
    private static String TV_PROGRAM_IS_IN_USER_VIDEO_STORE = "isInUserVideoStore";
    private static String TV_PROGRAM_IS_IN_REMINDER = "isInReminder";

    /**
     * databaseVersion is passed to SQLiteOpenHelper, so raising it makes the helper call
     * onUpgrade, which here only logs.
     */
    public EpgDatabaseHelper(Context context) {
        super(context, Constants.DATABASE_NAME, null, databaseVersion);
        this.context = context;
    }

    /**
     * Creates no tables, so a new empty database file has no TVPROGRAM table; the first query then
     * throws, and the catch blocks start the downloader to fetch a populated file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.log("database3010: onCreate getVersion " + db.getVersion());
    }

    /**
     * Leaves the existing table untouched; SQLiteOpenHelper still records newVersion once this
     * returns, so the schema of the downloaded file is what the queries rely on.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log("database3010: onUpgrade getVersion " + db.getVersion());
    }

    /**
     * Returns the channel's programs ordered by start time, or null when no row matches or a
     * SQLiteException occurs, never an empty list, so callers must check for null. Only
     * SQLiteException is caught here; other runtime exceptions propagate after the finally block
     * closes the cursor.
     */
    public List<TvProgram> getProgramsForRightDrawerByChannelId(Channel channel) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            List<TvProgram> tvPrograms = new ArrayList<>();
            // Selects rows whose end time lies after now minus
            // DateTimeParser.hours(recordingArchiveHours) and before now plus
            // DateTimeParser.hours(48). With an archive of 24 hours, a program that ended 30 hours
            // ago is left out, one that ended 3 hours ago is kept, and one ending 50 hours from
            // now is left out.
            cursor = db.query(TABLE_TV_PROGRAM, new String[]{TV_PROGRAM_ID,
                            TV_PROGRAM_TITLE, TV_PROGRAM_START_DATE_TIME, TV_PROGRAM_END_DATE_TIME,
                            TV_PROGRAM_IS_IN_REMINDER, TV_PROGRAM_IS_IN_USER_VIDEO_STORE},
                    TV_PROGRAM_END_DATE_TIME + ">? AND " + TV_PROGRAM_END_DATE_TIME + "<? AND " +
                            TV_PROGRAM_CHANNEL +
                            "=?", new String[]{String.valueOf(new Date().getTime()-DateTimeParser.hours((int) channel.recordingArchiveHours)),
                            String.valueOf(new Date().getTime()+DateTimeParser.hours(48)),
                            String.valueOf(channel.channelId)}, null, null, TV_PROGRAM_START_DATE_TIME, null);
            // A false result means the query matched no rows, and control falls through to the
            // null return.
            if (cursor.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    Logger.log("getProgramsForRightDrawerByChannelId1: " + cursor.getString(1) + ": " + cursor.getInt(4));
                    // The six-column projection puts the reminder flag at index 4 and the
                    // video-store flag at index 5, and they are passed to the constructor in that
                    // order.
                    TvProgram tvProgram = new TvProgram(cursor.getString(0), cursor.getString(1), cursor.getLong(2),
                            cursor.getLong(3),
                            cursor.getInt(4),
                            cursor.getInt(5));
                    tvPrograms.add(tvProgram);
                } while (cursor.moveToNext());
                // returning tvPrograms
                cursor.close();
                return tvPrograms;
            }
            cursor.close();
            return null;
        } catch (SQLiteException e) {
            // Starts a new download only when none is running and a source location is known; with
            // no location set, the method just logs and returns null.
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            Logger.logError(" error getProgramsForRightDrawerByChannelId ", e);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        }
        finally {
            // Closes the cursor when an exception other than SQLiteException leaves the try block;
            // on the normal paths it is already closed and the isClosed check skips it.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns programs that have fully aired inside the channel's archive window, newest first, or
     * null when none match or any exception occurs. The start must be after now minus the archive
     * hours and the end before now: with a 2-hour archive at 20:00, a 18:30–19:30 program is kept,
     * 17:30–18:30 is dropped because it started before 18:00, and 19:30–20:30 is dropped because
     * it has not ended.
     */
    public List<TvProgram> getRecordedTvProgramsForChannel(Channel channel) {

      Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Date date = new Date();
            List<TvProgram> tvPrograms = new ArrayList<>();
            cursor = db.query(TABLE_TV_PROGRAM, new String[]{TV_PROGRAM_ID,
                            TV_PROGRAM_TITLE, TV_PROGRAM_START_DATE_TIME, TV_PROGRAM_END_DATE_TIME,
                            TV_PROGRAM_IS_IN_REMINDER, TV_PROGRAM_IS_IN_USER_VIDEO_STORE},
                    TV_PROGRAM_START_DATE_TIME + ">? AND " + TV_PROGRAM_END_DATE_TIME + "<? AND " + TV_PROGRAM_CHANNEL +
                            "=?", new String[]{String.valueOf(date.getTime()-DateTimeParser.hours((int) channel.recordingArchiveHours)), String.valueOf(date.getTime()), String.valueOf(channel.channelId)}, null, null, TV_PROGRAM_START_DATE_TIME + " DESC", null);
            if (cursor.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    TvProgram tvProgram = new TvProgram(cursor.getString(0), cursor.getString(1),
                            cursor.getLong(2), cursor.getLong(3),
                            cursor.getInt(4),
                            cursor.getInt(5));
                    // The stored status column is not projected, so every program returned here
                    // gets status "1" whatever the table holds.
                    tvProgram.status = "1";
                    tvPrograms.add(tvProgram);
                } while (cursor.moveToNext());
                // returning tvPrograms
                cursor.close();
                return tvPrograms;
            }
            cursor.close();
            return null;
        } catch (Exception e) {
            // This catch takes any Exception, and unlike the drawer query it logs nothing before
            // returning null.
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up one program by id and returns null both when no row has that id and when the query
     * fails. Twenty columns are projected, but only the id, title, times, channel and the two
     * flags reach the TvProgram; description, image path, cast and the rest are read from the
     * table but discarded.
     */
    public TvProgram getTvProgramById(String tvProgramId) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Log.d("OTT","getTvProgramById "+tvProgramId);
            cursor = db.query(TABLE_TV_PROGRAM, new String[]{TV_PROGRAM_ID,
                    TV_PROGRAM_TITLE, TV_PROGRAM_DESCRIPTION, TV_PROGRAM_START_DATE_TIME,
                    TV_PROGRAM_END_DATE_TIME,
                    TV_PROGRAM_DURATION, TV_PROGRAM_LANGUAGE, TV_PROGRAM_PROGRAM_IMAGE_PATH,
                    TV_PROGRAM_SERIES_ID, TV_PROGRAM_CAST_DIRECTOR, TV_PROGRAM_CAST_ACTORS,
                    TV_PROGRAM_STATUS, TV_PROGRAM_VOD_SIZE, TV_PROGRAM_IS_CUSTOM_PROGRAM,
                    TV_PROGRAM_RECORDING_NAME, TV_PROGRAM_STREAMING_LINK, TV_PROGRAM_IS_IN_USER_VIDEO_STORE, TV_PROGRAM_CATEGORY, TV_PROGRAM_CHANNEL, TV_PROGRAM_IS_IN_REMINDER}, TV_PROGRAM_ID + "=?", new String[]{tvProgramId}, null, null, null, null);
            // programId is used as a lookup key; if several rows share an id, only the first row
            // the cursor returns is used.
            if (cursor.getCount() > 0) {
                TvProgram tvProgram = null;
                cursor.moveToFirst();
                // Index map for this projection: 3 start, 4 end, 16 video-store flag, 18 channel
                // id, 19 reminder flag. This constructor takes the video-store flag before the
                // reminder flag, the opposite of the six-value constructor used elsewhere.
                tvProgram = new TvProgram(cursor.getString(0), cursor.getString(1),
                        cursor.getLong(3), cursor.getLong(4),
                        SharedPreferencesHelper.getChannelById(cursor.getString(18)),
                        cursor.getInt(16),
                        cursor.getInt(19));
                Logger.log("getTvProgramById " + tvProgram.isInReminder);
                Logger.log("getTvProgramById " + tvProgram.isInVideoStore);
                Logger.log("getTvProgramById ------------------");
                cursor.close();
                return tvProgram;
            }
            cursor.close();
        } catch (Exception e) {
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Only this method tells AppController to drop its helper reference on failure; the
            // other methods just start the downloader.
            AppController.getInstance().setEpgDatabaseHelperToNull();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.d("OTT","return null ");
    return null;
    }

    /**
     * Returns exactly three TvProgram entries for the play bar on every path that reaches a
     * return: the current and upcoming programs, padded with placeholders. A placeholder has an
     * empty id, the channel name in upper case and zero for its times and flags, so callers can
     * tell one apart by its empty programId.
     */
    public List<TvProgram> getPlaybarElementForChannel(Channel channel) {
        List<TvProgram> tvPrograms = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
                // Takes at most three rows (limit "3") whose end time is now or later, in start
                // order, so the first row is normally the program airing now and the next two
                // follow it.
                cursor = db.query(TABLE_TV_PROGRAM, new String[]{TV_PROGRAM_ID,
                                TV_PROGRAM_TITLE, TV_PROGRAM_START_DATE_TIME, TV_PROGRAM_END_DATE_TIME,
                                TV_PROGRAM_IS_IN_REMINDER, TV_PROGRAM_IS_IN_USER_VIDEO_STORE},
                        TV_PROGRAM_END_DATE_TIME + ">=? AND " + TV_PROGRAM_CHANNEL + "=?",
                        new String[]{String.valueOf(new Date().getTime()), channel.channelId}, null, null,
                        TV_PROGRAM_START_DATE_TIME, "3");
                if (cursor.moveToFirst()) {
                    // Looping through all rows and adding to list
                    do {
                        Logger.log("getProgramsForRightDrawerByChannelId2: " + cursor.getString(1) + ": " + cursor.getInt(4));
                        TvProgram tvProgram = new TvProgram(cursor.getString(0), cursor.getString(1), cursor.getLong(2),
                                cursor.getLong(3),
                                cursor.getInt(4),
                                cursor.getInt(5));
                        tvPrograms.add(tvProgram);
                    } while (cursor.moveToNext());
                }
                // Pads the list to three: with one real program, two placeholders are appended;
                // with two, one is appended; three rows need no padding.
                if (tvPrograms.size() == 0) {
                    tvPrograms.add(new TvProgram("", channel.channelName.toUpperCase(), 0, 0, 0, 0));
                    tvPrograms.add(new TvProgram("", channel.channelName.toUpperCase(), 0, 0, 0, 0));
                    tvPrograms.add(new TvProgram("", channel.channelName.toUpperCase(), 0, 0, 0, 0));
                    // Reports the channel name to the server only when no guide rows exist at all;
                    // partial results are padded without a report.
                    VolleyTasks.sendPostNoEPG(context, channel.channelName);
                } else if (tvPrograms.size() == 1) {
                    tvPrograms.add(new TvProgram("", channel.channelName.toUpperCase(), 0, 0, 0, 0));
                    tvPrograms.add(new TvProgram("", channel.channelName.toUpperCase(), 0, 0, 0, 0));
                } else if (tvPrograms.size() == 2) {
                    tvPrograms.add(new TvProgram("", channel.channelName.toUpperCase(), 0, 0, 0, 0));
                }
                // returning tvPrograms
                cursor.close();
                return tvPrograms;
        } catch (Exception e) {
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            // Any rows read before the failure are discarded and replaced by three placeholders;
            // the report carries the channel name joined to the exception message with an
            // underscore.
            tvPrograms = new ArrayList<>();
            tvPrograms.add(new TvProgram("", channel.channelName.toUpperCase(), 0, 0, 0, 0));
            tvPrograms.add(new TvProgram("", channel.channelName.toUpperCase(), 0, 0, 0, 0));
            tvPrograms.add(new TvProgram("", channel.channelName.toUpperCase(), 0, 0, 0, 0));
            VolleyTasks.sendPostNoEPG(context, channel.channelName+"_"+e.getMessage());
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return tvPrograms;
    }

    /**
     * Writes both flags of the given program to the row with its programId, using the caller's
     * writable database. Both columns are always overwritten, so a program object with a stale
     * value for one flag would overwrite that flag as well; when no row has the id, nothing
     * changes.
     */
    public void updateTvProgram(TvProgram tvProgram, SQLiteDatabase db) {
        // updating row
        ContentValues values = new ContentValues();
        values.put(TV_PROGRAM_IS_IN_USER_VIDEO_STORE, tvProgram.isInVideoStore);
        values.put(TV_PROGRAM_IS_IN_REMINDER, tvProgram.isInReminder);
        Logger.log("updateTvProgram " + tvProgram.title);
        Logger.log("updateTvProgram " + tvProgram.isInReminder);
        Logger.log("updateTvProgram " + tvProgram.isInVideoStore);
        Logger.log("updateTvProgram " + "-----------------------------");
        db.update(TABLE_TV_PROGRAM, values, TV_PROGRAM_ID + " = ?", new String[]{tvProgram.programId});
    }

    /**
     * Returns the first program on the given channel that starts at or after the current program's
     * end time, or null when there is none or the query fails. Because the comparison is >=, a
     * program starting at exactly the same moment the current one ends, for example both at 21:00,
     * counts as the next one.
     */
    public TvProgram getNextTvProgramForChannel(TvProgram currTvProgram, String channelId) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Logger.log("getNextTvProgramForChannel " + currTvProgram);
            Logger.log("getNextTvProgramForChannel " + "endDateTime " + currTvProgram.endDateTime);
            cursor = db.query(TABLE_TV_PROGRAM, new String[]{TV_PROGRAM_ID,
                    TV_PROGRAM_TITLE, TV_PROGRAM_START_DATE_TIME, TV_PROGRAM_END_DATE_TIME,
                    TV_PROGRAM_IS_IN_REMINDER, TV_PROGRAM_IS_IN_USER_VIDEO_STORE},
                    TV_PROGRAM_START_DATE_TIME + ">=? AND " + TV_PROGRAM_CHANNEL + "=?", new String[]{String.valueOf(currTvProgram.endDateTime), String.valueOf(channelId)}, null, null, TV_PROGRAM_START_DATE_TIME + " ASC", null);
            TvProgram tvProgram = null;
            Logger.log("cursor.getCount()." + cursor.getCount());
            // The query has no limit, so all later programs are fetched, but only the first row in
            // start order is used.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Logger.log("getNextTvProgramForChannel " + "endDateTime " + currTvProgram.endDateTime + " <= " + cursor.getLong(2));
                tvProgram = new TvProgram(cursor.getString(0), cursor.getString(1),
                        cursor.getLong(2), cursor.getLong(3),
                        cursor.getInt(4),
                        cursor.getInt(5));
            }
            cursor.close();
            Logger.log("nextTvProgram." + tvProgram);
            return tvProgram;
        } catch (Exception e) {
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            Logger.logError("getNextTvProgramForChannel", e);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the earliest-starting program on the channel that has not yet ended, which is the
     * one airing now or, if there is a gap in the guide, the next one to start; null when none or
     * on failure.
     */
    public TvProgram getCurrentTvProgramForChannel(String channelId) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Logger.log("getCurrentTvProgramForChannel " + channelId);
            // Ordered by start ascending with limit "1": at 20:15, a 19:30–20:30 program is picked
            // over 20:30–21:30, and a program that ended at 20:00 is excluded.
            cursor = db.query(TABLE_TV_PROGRAM, new String[]{TV_PROGRAM_ID,
                    TV_PROGRAM_TITLE, TV_PROGRAM_DESCRIPTION, TV_PROGRAM_START_DATE_TIME,
                    TV_PROGRAM_END_DATE_TIME,
                    TV_PROGRAM_IS_IN_REMINDER,
                    TV_PROGRAM_IS_IN_USER_VIDEO_STORE},
                    TV_PROGRAM_END_DATE_TIME + ">=? AND " + TV_PROGRAM_CHANNEL +
                            "=?", new String[]{String.valueOf(new Date().getTime()), String.valueOf(channelId)}, null, null, TV_PROGRAM_START_DATE_TIME + " ASC", "1");
            TvProgram tvProgram = null;
            Logger.log("cursor.getCount()." + cursor.getCount());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // In this projection the description sits at index 2, so the times come from
                // indexes 3 and 4 and the flags from 5 (reminder) and 6 (video store); the
                // description is not passed on.
                tvProgram = new TvProgram(cursor.getString(0), cursor.getString(1),
                        cursor.getLong(3), cursor.getLong(4),
                        cursor.getInt(5),
                        cursor.getInt(6));
                // The cursor is closed here only when a row was found; when there are none, the
                // finally block closes it.
                cursor.close();
            }
            Logger.log("CurrentTvProgram." + tvProgram);
            return tvProgram;
        } catch (Exception e) {
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            Logger.logError("getCurrentTvProgramForChannel", e);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Collects the ids of every row whose reminder flag is 1; on failure it returns whatever ids
     * were gathered before the error, possibly an empty list, never null.
     */
    public List<String> getAllRemidersId() {
        List<String> reminderIdList = new ArrayList<String>();
        String selectQuery = "SELECT " + TV_PROGRAM_ID + "  FROM TVPROGRAM WHERE " + TV_PROGRAM_IS_IN_REMINDER + "=1";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    reminderIdList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return reminderIdList;
    }

    /**
     * Clears the reminder flag on every flagged row by re-reading each one and writing it back;
     * failures are logged and the loop stops at the first exception.
     */
    private void removeAllReminders() {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Logger.log("removeAllReminders ");
            List<String> reminders = getAllRemidersId();
            for (String reminderID : reminders) {
                // The row is re-read before writing because updateTvProgram also writes
                // isInVideoStore, and the fresh value keeps that flag unchanged.
                TvProgram tvProgram = getTvProgramById(reminderID);
                if (tvProgram != null) {
                    tvProgram.isInReminder = false;
                    updateTvProgram(tvProgram, db);
                }
            }
        } catch (Exception e) {
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            Logger.logError("removeAllReminders", e);
        }
    }

    /**
     * Makes the reminder flags match the given list: all existing reminders are cleared first,
     * then each listed program that exists in the table is flagged. An empty list clears every
     * reminder, ids absent from the table are skipped, and a duplicate id just sets the flag
     * again.
     */
    public void updateReminders(final List<TvProgramReminder> reminders) {

        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Clearing must come first; otherwise programs dropped from the list would keep their
            // flag.
            removeAllReminders();
            for (TvProgramReminder reminder : reminders) {
                Logger.log("updateReminders " + reminder);
                TvProgram tvProgram = getTvProgramById(reminder.tvProgramId);
                if (tvProgram != null) {
                    tvProgram.isInReminder = true;
                    updateTvProgram(tvProgram, db);
                }
            }
        } catch (Exception e) {
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            Logger.logError(" error updateReminders ", e);
        }
    }

    /**
     * Clears the video-store flag on every flagged row by re-reading each row so its reminder flag
     * is written back unchanged.
     */
    private void removeAllUserVideos() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Logger.log("removeAllUserVideos ");
            List<String> userVideos = getAllUserVideosId();
            for (String userVideoID : userVideos) {
                TvProgram tvProgram = getTvProgramById(userVideoID);
                if (tvProgram != null) {
                    tvProgram.isInVideoStore = false;
                    updateTvProgram(tvProgram, db);
                }
            }
        } catch (Exception e) {
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            Logger.logError("removeAllReminders", e);
        }
    }

    /**
     * Collects the ids of every row whose video-store flag is 1; like getAllRemidersId it returns
     * a list, possibly empty, never null.
     */
    public List<String> getAllUserVideosId() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<String> userVideosIdList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT " + TV_PROGRAM_ID + "  FROM TVPROGRAM WHERE " + TV_PROGRAM_IS_IN_USER_VIDEO_STORE + "=1";
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                // Looping through all rows and adding to list
                do {
                    userVideosIdList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return userVideosIdList;
    }

    /**
     * Makes the video-store flags match the given list of user videos: it clears every flag, then
     * flags each listed program found in the table, skipping ids the table does not hold.
     */
    public void updateUserVideos(final List<UserVideo> userVideos) {
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    removeAllUserVideos();
                    for (UserVideo userVideo : userVideos) {
                        Logger.log("updateUserVideos " + userVideo);
                        // The program id comes from the nested userVideoStore object of each user
                        // video.
                        TvProgram tvProgram = getTvProgramById(userVideo.userVideoStore.programId);
                        if (tvProgram != null) {
                            tvProgram.isInVideoStore = true;
                            updateTvProgram(tvProgram, db);
                        }
                    }
                }
            });
            thread.run();
        } catch (Exception e) {
            if (!ProgramDatabaseDownloader.DOWNLOADING_NOW && ProgramDatabaseDownloader.EPG_LOCATION != null) {
                ProgramDatabaseDownloader downloader = new ProgramDatabaseDownloader(context, 0);
                downloader.execute(ProgramDatabaseDownloader.EPG_LOCATION);
            }
            Logger.logError(" error updateUserVideos ", e);
        }
    }
}
