/*
 * Creates Android notification channels on API 26 (O) and later. On older versions, or when no
 * NotificationManager is returned, the calls do nothing. Both variants use high importance, red
 * lights and no vibration, and the silent variant also removes the sound. The static entry points
 * delegate to a singleton that the holder class creates lazily.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public final class NotificationHelper {
	private NotificationHelper() {}

	/**
	 * The JVM initialises this holder on the first getInstance call, which gives lazy, thread-safe
	 * creation without locking.
	 */
	private static class InstanceHolder {
		private static final NotificationHelper instance = new NotificationHelper();
	}
	
	public static NotificationHelper getInstance() {
		return InstanceHolder.instance;
	}

	public static void createChannel(Context context, String id, CharSequence name, String description) {
		NotificationHelper.getInstance().createChannelImpl(context, id, name, description);
	}

	private void createChannelImpl(Context context, String id, CharSequence name, String description) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
				channel.setDescription(description);
				channel.enableLights(true);
				channel.setLightColor(Color.RED);
				channel.enableVibration(false);
				channel.setVibrationPattern(null);
				// If a channel with this id already exists, the system keeps its existing
				// behaviour settings, so changes here only reach new ids or fresh installs.
				manager.createNotificationChannel(channel);
			}
		}
	}

	public static void createSilentChannel(Context context, String id, CharSequence name, String description) {
		NotificationHelper.getInstance().createSilentChannelImpl(context, id, name, description);
	}

	private void createSilentChannelImpl(Context context, String id, CharSequence name, String description) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
				channel.setDescription(description);
				// A null sound makes the channel silent, whereas the other variant keeps the
				// default notification sound.
				channel.setSound(null, null);
				channel.enableLights(true);
				channel.setLightColor(Color.RED);
				channel.enableVibration(false);
				channel.setVibrationPattern(null);
				manager.createNotificationChannel(channel);
			}
		}
	}
}
