/*
 * Builds a database with FeedReaderDbHelper on the Robolectric application and drives
 * SQLQueryExecutor directly. It inserts heart and temperature readings for two users across two
 * sessions, keyed by start strings, then checks the per-user session list, per-session and
 * per-user reads, and that emptyall followed by createTables leaves no rows.
 */
package org.belrovan.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The local database that the history graphs read. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    @Test
    public void readingsComeBackPerSessionAndUserAndEmptyallClearsThem() {
        SQLiteDatabase db = new FeedReaderDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        SQLQueryExecutor sql = new SQLQueryExecutor();
        // Anna has two hearts in session 100 and one in 200, plus a temperature in each. Bruno has
        // a heart in 100 and a temperature in 200. The third argument is the timestamp.
        sql.insertHeartBeat(db, 80, 1000, "100", "anna");
        sql.insertHeartBeat(db, 90, 2000, "100", "anna");
        sql.insertHeartBeat(db, 120, 3000, "200", "anna");
        sql.insertHeartBeat(db, 60, 1500, "100", "bruno");
        sql.insertTemperature(db, 36.5, 1000, "100", "anna");
        sql.insertTemperature(db, 37.5, 3000, "200", "anna");
        sql.insertTemperature(db, 35.0, 1500, "200", "bruno");

        // Copied and sorted, so the check does not depend on the order returned. Session 100 has
        // two readings but is listed once.
        List<String> sessions = new ArrayList<>(sql.getStartsPercorsi(db, "anna"));
        Collections.sort(sessions);
        assertEquals(List.of("100", "200"), sessions);
        // Bruno's temperature in session 200 adds no session here. Only 100, the session of his
        // heart reading, is expected.
        assertEquals(List.of("100"), sql.getStartsPercorsi(db, "bruno"));

        ArrayList<HeartRate> first = sql.getPercorsoHeartrate(db, "100", "anna");
        assertEquals(2, first.size());
        // Summed, so the check holds whichever order the two readings come back in.
        assertEquals(80 + 90, first.get(0).getpulse() + first.get(1).getpulse());
        assertEquals(120, sql.getPercorsoHeartrate(db, "200", "anna").get(0).getpulse());
        assertEquals(3, sql.getAllHearts(db, "anna").size());
        // Anna's earliest reading, at timestamp 1000, is expected first.
        assertEquals(1000L, sql.getAllHearts(db, "anna").get(0).getdatelong());

        assertEquals(37.5f, sql.getPercorsoTemperature(db, "200", "anna").get(0).getheat(), 0.001);
        // Bruno's only temperature is in session 200, so session 100 has none for him.
        assertTrue(sql.getPercorsoTemperature(db, "100", "bruno").isEmpty());
        assertEquals(2, sql.getAllTemps(db, "anna").size());

        sql.emptyall(db);
        // Tables are created again before the reads that follow.
        sql.createTables(db);
        assertTrue(sql.getAllHearts(db, "anna").isEmpty());
        assertTrue(sql.getAllTemps(db, "bruno").isEmpty());
        assertTrue(sql.getStartsPercorsi(db, "anna").isEmpty());
    }
}
