package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.server.list("devices").add(JsonParser.parseString(
                "{\"device_id\":1,\"server_device_id\":101,\"owner\":\"demo\",\"imei\":\"123456789012345\",\"name\":\"Car\"}"));
        host.server.list("accounts").add(JsonParser.parseString(
                "{\"login\":\"ivan\",\"password\":\"ivan-pass\",\"email\":\"ivan@example.com\",\"api_key\":\"ivan0key\"}"));
        host.server.list("accounts").add(JsonParser.parseString(
                "{\"login\":\"petr\",\"password\":\"petr-pass\",\"email\":\"petr@example.com\",\"api_key\":\"petr0key\"}"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs in as demo and opens the access screen of its device with the Intent the list builds. */
    DelegateActivity openDelegates() {
        AppHost.signIn(AppHost.launch(), "demo", "demo-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DelegateActivity.class);
        intent.putExtra("dle", "0");
        intent.putExtra("_id", 1L);
        intent.putExtra("name", "Car");
        intent.putExtra("imei", "123456789012345");
        intent.putExtra("phone", "+79001112233");
        intent.putExtra("owner", 1);
        DelegateActivity a = Robolectric.buildActivity(DelegateActivity.class, intent).setup().get();
        AppHost.waitFor(() -> !a.progressDialog.isShowing());
        return a;
    }

    static int colorOf(TextView v) {
        Spanned s = (Spanned) v.getText();
        return s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void addSeveralDelegatesWithLimitedAccessShowsThemRed() {
        DelegateActivity a = openDelegates();
        assertEquals(View.VISIBLE, a.findViewById(R.id.deleg_sec2_zero).getVisibility());
        ((EditText) a.findViewById(R.id.deleg_sec3_eusers)).setText("ivan\npetr");
        a.findViewById(R.id.deleg_rb_access_limit).performClick();
        a.findViewById(R.id.deleg_save_btn).performClick();
        AppHost.waitFor(() -> a.delegates != null && a.delegates.size() == 2 && !a.progressDialog.isShowing());
        ListView lv = a.findViewById(R.id.deleg_dusers);
        TextView login = lv.getAdapter().getView(0, null, lv).findViewById(R.id.dui_login);
        assertEquals("ivan", login.getText().toString());
        assertEquals(Color.argb(255, 255, 0, 0), colorOf(login));
        assertEquals(2, host.server.list("delegations").asList().stream()
                .filter(g -> g.getAsJsonObject().get("device_id").getAsInt() == 1).count());
    }
}
