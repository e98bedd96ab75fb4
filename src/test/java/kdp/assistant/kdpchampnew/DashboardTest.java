/*
 * Checks DashboardActivity with a saved login: what it posts to its web view, the welcome dialog
 * shown only on the first start, and the start counter that fills reviewInfo once it reaches 40.
 */
package kdp.assistant.kdpchampnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class DashboardTest extends AppCase {

    @Test
    public void loadsTheUsersDashboardAndWelcomesOnTheFirstStartOnly() {
        saveLogin("alice", "wonderland");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        // No Play services here: the token request fails and the page loads without a push token.
        assertEquals(BuildConfig.LOCAL_IP + "/dashboard_android/", postedUrl(dashboard));
        String form = webView(dashboard).postedForm;
        // Only the start and end are fixed, since gmt_offset_hours depends on the default zone of
        // the machine running the test.
        assertTrue(form, form.startsWith("username=alice&password=wonderland&gmt_offset_hours="));
        assertTrue(form, form.endsWith("&fcm_token=&app_version=6.0.1"));

        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        // The first start clears first_start, which is why the second dashboard built below shows
        // no further dialog.
        assertFalse(prefs.getBoolean("first_start", true));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(dashboard).getLastRequestedPermission().requestedPermissions);
        // With no counter stored beforehand, this start leaves reviewInfo unset.
        assertNull(ReflectionHelpers.getField(dashboard, "reviewInfo"));

        Robolectric.buildActivity(DashboardActivity.class).setup();
        // ShadowDialog counts dialogs shown across both starts, so one means the second start
        // showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void everyFortiethStartAsksForAReview() {
        saveLogin("alice", "wonderland");
        // With 39 stored, this start raises the counter to 40; reviewInfo is filled
        // asynchronously, hence waitFor.
        prefs.edit().putInt("counter", 39).commit();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        assertNotNull(waitFor(() -> ReflectionHelpers.getField(dashboard, "reviewInfo")));
        assertEquals(40, prefs.getInt("counter", 0));
    }
}
