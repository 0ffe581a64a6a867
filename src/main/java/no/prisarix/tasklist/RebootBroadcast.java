/*
 * Asks TaskStore to schedule the next task alarm on every broadcast it receives, logging any
 * exception instead of letting it leave onReceive.
 */
package no.prisarix.tasklist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Reschedules the task alarms when the broadcast is received
 */
public class RebootBroadcast extends BroadcastReceiver {
    @Override
	public void onReceive(Context context, Intent intent) {
        try {
			TaskStore.scheduleNextAlarm(context);
		} catch (Exception e) {
			Log.e("no.prisarix.tasklist", "onReceive: ", e);
		}
    }
}
