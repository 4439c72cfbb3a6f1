package com.calvabex.ua;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM message and hands its extras ("message", "whizurl") to WhizPushMessageHandler,
 * holding a wake lock until the handler calls completeWakefulIntent.
 */
public class WhizPushReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent handler = new Intent(intent).setComponent(new ComponentName(context, WhizPushMessageHandler.class));
		startWakefulService(context, handler);
	}
}
