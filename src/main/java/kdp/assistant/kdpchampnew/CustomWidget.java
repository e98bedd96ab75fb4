/*
 * A home-screen widget provider. On each update it sets a "Loading..." state and a tap target that
 * opens DashboardActivity, then asks ApiCalls.getCustomStats to fetch data for that widget id.
 * onUpdate runs this for every id the system passes in, and onEnabled and onDisabled do nothing.
 */
package kdp.assistant.kdpchampnew;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class CustomWidget extends AppWidgetProvider {

    /**
     * Builds fresh RemoteViews with the stat views hidden and the warning text showing.
     * getCustomStats receives the manager and the widget id, not these views. The final
     * updateAppWidget call pushes this loading state to the widget.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.custom_widget);
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.setAction("com.example.widgets.click");
        // Request code 0 and the same action give every widget instance a matching PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the existing one, and FLAG_IMMUTABLE is required when
        // targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

        ApiCalls api_calls = new ApiCalls();

        // INVISIBLE keeps each view's space in the layout, so showing the values later does not
        // shift the rest of the widget.
        views.setViewVisibility(R.id.widget_custom_title, View.INVISIBLE);
        views.setViewVisibility(R.id.widget_custom_gross_label, View.INVISIBLE);
        views.setViewVisibility(R.id.widget_custom_gross_value, View.INVISIBLE);
        views.setViewVisibility(R.id.widget_custom_net_royalties_label, View.INVISIBLE);
        views.setViewVisibility(R.id.widget_custom_net_royalties_value, View.INVISIBLE);
        views.setViewVisibility(R.id.widget_custom_ad_spend_label, View.INVISIBLE);
        views.setViewVisibility(R.id.widget_custom_ad_spend_value, View.INVISIBLE);

        views.setTextViewText(R.id.warning, "Loading...");
        views.setViewVisibility(R.id.warning, View.VISIBLE);

        views.setViewVisibility(R.id.line, View.INVISIBLE);

        api_calls.getCustomStats(context, appWidgetManager, appWidgetId);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {
    }
}
