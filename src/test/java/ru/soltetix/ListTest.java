package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void signInOpensTheList() {
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        assertEquals(list.getString(R.string.newmain_activity_title), list.getSupportActionBar().getTitle());
        AppHost.waitFor(() -> host.server.log.stream().anyMatch(c -> c.startsWith("monitoring/device_type")));
    }
}
