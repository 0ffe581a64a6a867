/*
 * Refreshes each placed widget of this provider with views from TaskStore.buildWidgetViews using
 * argument 0; TaskWidget_2_2 and TaskWidget_3_2 differ only by passing 2 and 1.
 */
package no.prisarix.tasklist;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class TaskWidget_4_1 extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int N = appWidgetIds.length;
		
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
           
            // A new TaskStore is made for each widget id, and an empty id array updates nothing.
            appWidgetManager.updateAppWidget(appWidgetId, new TaskStore().buildWidgetViews(context, 0));
        }
	}
}
