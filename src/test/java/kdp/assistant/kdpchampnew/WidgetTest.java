package kdp.assistant.kdpchampnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class WidgetTest extends AppCase {

    View placeWidget() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CustomWidget.class, R.layout.custom_widget);
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void anUnpaidAccountSeesLoadingThenThePremiumNotice() {
        saveLogin("bob", "builder");
        View widget = placeWidget();
        assertEquals("Loading...", text(widget, R.id.warning));

        waitFor(() -> text(widget, R.id.warning).equals("Widget available only for Premium users"));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_custom_title).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_custom_gross_value).getVisibility());
    }

    @Test
    public void aPaidAccountSeesItsFigures() {
        saveLogin("alice", "wonderland");
        service.paid.add("alice");
        try {
            View widget = placeWidget();
            waitFor(() -> widget.findViewById(R.id.widget_custom_title).getVisibility() == View.VISIBLE);

            assertEquals("alice: all time", text(widget, R.id.widget_custom_title));
            assertEquals("$76.55", text(widget, R.id.widget_custom_gross_value));
            assertEquals("$15.50", text(widget, R.id.widget_custom_ad_spend_value));
            assertEquals("$61.05", text(widget, R.id.widget_custom_net_royalties_value));
            assertEquals(View.INVISIBLE, widget.findViewById(R.id.warning).getVisibility());
            assertEquals("POST /custom_stats_widget/", service.lastRequest);
        } finally {
            service.paid.remove("alice");
        }
    }

    @Test
    public void tappingTheWidgetOpensTheDashboard() {
        View widget = placeWidget();
        widget.findViewById(R.id.widget_layout).performClick();
        assertEquals(DashboardActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
    }
}
