/*
 * Tests DataUpdater's periodic poll, its single-device request and its one-off refresh against the
 * in-process server. The updater's delivered Intents are collected in a list, and each step waits
 * on nextResult for one more. The test then checks the result extra and reads back the rows the
 * updater wrote to the device database's tables.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.tracker.DeviceDatabase;
import app.ui.AppExecutors;

/** DataUpdater against the stand-in, driven as NewSolteTixActivity drives it, after signing in as demo. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdaterTest {
    AppHost host;
    DataUpdater updater;
    /**
     * Filled by the updater's callback; nextResult only looks past the entries already counted.
     */
    final List<Intent> delivered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        AppHost.signIn(AppHost.launch(), "demo", "demo-pass");
        // delivered::add takes the list screen's place as the receiver of results.
        updater = DataUpdater.getInstance(AppExecutors.getInstance(), RuntimeEnvironment.getApplication(), delivered::add);
    }

    @After
    public void tearDown() {
        // The monitor stops before the host, so no poll runs against a stopped server.
        updater.stopMonitor();
        host.stop();
    }

    /** Waits for the next result after the ones already seen and returns it. */
    Intent nextResult() {
        // Entries already present count as seen, so each call returns the next one; one that
        // arrived before the call is skipped.
        int seen = delivered.size();
        AppHost.waitFor(() -> delivered.size() > seen);
        return delivered.get(seen);
    }

    /** sid -> the given columns of its newdevstats rows, joined by '|' (several rows with one sid joined by ';'). */
    static Map<Long, String> rows(String table, String... columns) {
        // A new DeviceDatabase is opened for each read and closed at the end.
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        Map<Long, String> out = new TreeMap<>();
        try (Cursor c = db.database.query(table, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (String col : columns) {
                    // A null column prints as the text null, as in "Fleet|null|1|0|null|null".
                    row.append(row.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndex(col)));
                }
                long sid = c.getLong(c.getColumnIndex("sid"));
                // Rows sharing a sid are joined in cursor order.
                out.merge(sid, row.toString(), (a, b) -> a + ";" + b);
            }
        }
        db.close();
        return out;
    }

    // The list's tests show the devices, the notice, the monitor, an expired session and the upgrade warning;
    // here are the rules the list does not show.

    @Test
    public void aPollFillsGroupRowsAndTheSideTables() {
        updater.startMonitor();
        assertEquals("ok", nextResult().getStringExtra("result"));
        Map<Long, String> rows = rows("newdevstats", "name", "type", "group_type", "parent_id", "owner", "lat");
        assertEquals("Fleet|null|1|0|null|null", rows.get(201L));
        // City's parent_id 201 puts it under Fleet; groups carry no type, owner or position.
        assertEquals("City|null|1|201|null|null", rows.get(203L));
        // The device-group is one row: the group's name with its lead member's (the Truck's) state.
        assertEquals("Convoy|14|2|0|1|56.155", rows.get(202L));
        assertEquals("1|1|250 01", rows("newdevstats", "device_delegate_limited", "device_limit_edit", "mnc").get(105L));

        // Only 104, 105 and the group 202 get V7 rows; TreeMap prints its keys sorted.
        assertEquals("[104, 105, 202]", rows("newdevV7stats", "V7WorkingModeText").keySet().toString());
        assertEquals("Tracking|every 60 min", rows("newdevV7stats", "V7WorkingModeText", "V7TaskInfoGprs").get(104L));
        assertEquals("{103=+79001234567|1|0|2}", rows("newdevMicrostats", "Mphonenum1", "MLine1Active", "MLine2Active", "Mline1mode_raw").toString());
    }

    @Test
    public void aPollPrunesDevicesTheServerDropped() {
        // A 1 interval brings the next poll soon enough for the second nextResult.
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        updater.startMonitor();
        assertEquals("ok", nextResult().getStringExtra("result"));
        assertTrue(rows("newdevstats", "name").containsKey(103L));
        host.change(() -> host.server.list("devices").remove(host.device(103)));
        assertEquals("ok", nextResult().getStringExtra("result"));
        assertFalse(rows("newdevstats", "name").containsKey(103L));
    }

    @Test
    public void oneDeviceRequestFillsTheDailyStatsOfThePeriod() {
        updater.startMonitor();
        nextResult();
        // Stopping the monitor first makes the next result the sid request's, not another poll's.
        updater.stopMonitor();
        updater.startSidRequest(101, "2026-12-14T00:00:00+03:00", "2026-12-14T23:59:59+03:00", true);
        assertEquals("ok", nextResult().getStringExtra("result"));
        assertEquals("17.26|34.5|62|1800|1.47|Mytishchi, Olimpiyskiy Ave. 10",
                rows("newdevstats", "mileage", "avgspeed", "maxspeed", "movetime", "fuelcalk", "place").get(101L));
        // The request carries the device's sid and the period's start exactly as given.
        assertTrue(host.server.log.stream().anyMatch(c -> c.startsWith("monitoring/state?") && c.contains("server_device_id=101")
                && c.contains("date_from=2026-12-14T00:00:00+03:00")));
    }

    @Test
    public void singleUpdateRefreshesWhileTheMonitorWaits() {
        updater.startMonitor();
        nextResult();
        host.change(() -> host.device(101).addProperty("name", "Car 2"));
        // Refreshes without waiting for the monitor's next poll, so the new name shows at once.
        updater.startOnceRequest();
        assertEquals("ok", nextResult().getStringExtra("result"));
        assertEquals("Car 2", rows("newdevstats", "name").get(101L));
    }
}
