/*
 * Static helper building a NotificationChannel from id, name and importance.
 */
package app.sync;

import android.app.NotificationChannel;

public abstract class NotificationChannels {

	public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
