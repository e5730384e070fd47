/*
 * Wraps the support-library builder and the system notification manager around one context.
 * getNotification only builds a notification; showNotificationAlert builds one and posts it under
 * a fixed id; RemoveNotification cancels that id. Both build paths route taps through
 * getPendingIntent, which adds a back stack only when a parent activity is given.
 */
package it.obvaria.gpslib.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import it.obvaria.gpslibrary.R;

/**
 * Notifications of the library: the one of the recording service in foreground, and the status
 * notification that reopens the recording screen.
 */
public class NotificationUtils {

	// the fixed id lets a later alert replace the previous one and RemoveNotification cancel it;
	// it differs from the id of the service's foreground notification
	private static final int mNotificationId = 4343;

	/**
	 * Every method reads it, and the constructor is the only place it is set.
	 */
	private Context mContext = null;

	public NotificationUtils(Context _ctx) {
		mContext = _ctx;
	}

	/**
	 * Builds, without showing it, a notification that opens intent when tapped (with the declared
	 * parents of parentClass as back stack, if given).
	 */
	public Notification getNotification(int smallIcon, String title, String text, Intent intent, Class<?> parentClass, boolean autoCancel) {
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(mContext)
						.setSmallIcon(smallIcon)
						.setContentTitle(title)
						.setContentText(text);
		// With autoCancel true, tapping the notification also removes it.
		mBuilder.setAutoCancel(autoCancel);
		mBuilder.setContentIntent(getPendingIntent(intent, parentClass));
		return mBuilder.getNotification();
	}

	/**
	 * Shows in the status bar the app name and text; tapping it opens targetClass, with the
	 * declared parents of parentClass as back stack.
	 */
	public void showNotificationAlert(int smallIcon, String text, Class<?> targetClass, Class<?> parentClass) {
		// The title is always the app name and autoCancel is true, so a tap both opens targetClass
		// and clears the alert.
		Notification notice = getNotification(smallIcon, mContext.getString(R.string.app_name), text, new Intent(mContext, targetClass), parentClass, true);
		NotificationManager mNotificationManager =
				(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(mNotificationId, notice);
	}

	public void RemoveNotification() {
		NotificationManager mNotificationManager =
				(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the alert's id; a notification posted under another id stays.
		mNotificationManager.cancel(mNotificationId);
	}

	private PendingIntent getPendingIntent(Intent intent, Class<?> parentClass) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// Without a parent, a tap opens just the target activity, with no back stack.
		if (parentClass == null)
			return PendingIntent.getActivity(mContext, 0, intent, flags);

		TaskStackBuilder stackBuilder = TaskStackBuilder.from(mContext);
		// Adds the parent activities declared for parentClass and then the target on top, so Back
		// from the target returns to its parent.
		stackBuilder.addParentStack(parentClass);
		stackBuilder.addNextIntent(intent);
		return stackBuilder.getPendingIntent(0, flags);
	}
}
