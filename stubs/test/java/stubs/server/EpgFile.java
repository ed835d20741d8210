// Stand-in for the middleware's EPG export: the programme schedule of every channel around the
// present, written as the SQLite file (OTT_EPG.db) that the app downloads and reads.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

final class EpgFile {

    static final long HOUR = 3600_000L;
    private static final int[] LENGTHS_IN_MINUTES = {30, 45, 60, 60};

    /** One programme of the schedule. Times are epoch milliseconds. */
    static final class Programme {
        final String programId;
        final String channelId;
        final String categoryId;
        final String title;
        final String description;
        final long start;
        final long end;

        Programme(String programId, String channelId, String categoryId, String title, String description, long start, long end) {
            this.programId = programId;
            this.channelId = channelId;
            this.categoryId = categoryId;
            this.title = title;
            this.description = description;
            this.start = start;
            this.end = end;
        }

        long durationSeconds() {
            return (end - start) / 1000;
        }
    }

    private EpgFile() {
    }

    /** Back-to-back programmes of 30 to 60 minutes for each channel, from now - 48 h to now + 48 h. */
    static List<Programme> schedule(JsonArray channels, JsonArray titles, long now) {
        List<Programme> programmes = new ArrayList<>();
        for (int c = 0; c < channels.size(); c++) {
            JsonObject channel = channels.get(c).getAsJsonObject();
            String channelId = channel.get("channelId").getAsString();
            String name = channel.get("channelName").getAsString();
            JsonArray categories = channel.getAsJsonArray("categories");
            String categoryId = categories.size() > 0 ? categoryIdOf(categories.get(0)) : null;
            long start = (now - 48 * HOUR) / HOUR * HOUR;
            for (int i = 0; start < now + 48 * HOUR; i++) {
                long end = start + LENGTHS_IN_MINUTES[(i + c) % LENGTHS_IN_MINUTES.length] * 60_000L;
                String title = titles.get((i + 3 * c) % titles.size()).getAsString();
                programmes.add(new Programme(channelId + "-" + start / 60_000, channelId, categoryId, title, title + " on " + name, start, end));
                start = end;
            }
        }
        return programmes;
    }

    private static String categoryIdOf(JsonElement category) {
        return category.isJsonObject() ? category.getAsJsonObject().get("categoryId").getAsString() : category.getAsString();
    }

    /** The TVPROGRAM table as EpgDatabaseHelper queries it, with INTEGER times and flags and user_version 4. */
    static byte[] write(List<Programme> programmes) throws IOException {
        Path file = Files.createTempFile("OTT_EPG", ".db");
        try {
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
                try (Statement schema = db.createStatement()) {
                    schema.executeUpdate("CREATE TABLE TVPROGRAM (programId TEXT PRIMARY KEY, title TEXT, description TEXT,"
                            + " startDateTime INTEGER NOT NULL, endDateTime INTEGER NOT NULL, duration INTEGER, language TEXT,"
                            + " programImagePath TEXT, seriesId TEXT, castDirector TEXT, castActors TEXT, status TEXT, vodSize INTEGER,"
                            + " isCustomProgram INTEGER, recordingName TEXT, streamingLink TEXT, category_categoryId TEXT,"
                            + " channel_channelid TEXT, isInUserVideoStore INTEGER NOT NULL DEFAULT 0, isInReminder INTEGER NOT NULL DEFAULT 0)");
                    schema.executeUpdate("CREATE INDEX ix_tp_ch_end ON TVPROGRAM(channel_channelid, endDateTime)");
                    schema.executeUpdate("PRAGMA user_version = 4");
                }
                db.setAutoCommit(false);
                try (PreparedStatement insert = db.prepareStatement("INSERT INTO TVPROGRAM (programId, title, description, startDateTime,"
                        + " endDateTime, duration, category_categoryId, channel_channelid) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                    for (Programme programme : programmes) {
                        insert.setString(1, programme.programId);
                        insert.setString(2, programme.title);
                        insert.setString(3, programme.description);
                        insert.setLong(4, programme.start);
                        insert.setLong(5, programme.end);
                        insert.setLong(6, programme.durationSeconds());
                        insert.setString(7, programme.categoryId);
                        insert.setString(8, programme.channelId);
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                db.commit();
            }
            return Files.readAllBytes(file);
        } catch (SQLException e) {
            throw new IOException("cannot write the EPG database", e);
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
