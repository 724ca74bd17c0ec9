/*
 * Gives the id sent as userid with each feed query: the first call works it out and stores it
 * under KEY_DEVICE_ID in the default preferences, and later calls only read it back.
 */
package com.jb.noticead;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One id for this device: made from ANDROID_ID where the device has one, else a random one that is
 * kept in the app's preferences, so that every call and every restart gives the same.
 */
public class DeviceUuidFactory
{
	private static final String KEY_DEVICE_ID = "key6_device_id";

	/**
	 * Synchronized so that two first calls at once can't each store a different random id.
	 */
	public static synchronized String getDeviceId(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String id = sp.getString(KEY_DEVICE_ID, null);
		if(id == null)
		{
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// nameUUIDFromBytes hashes ANDROID_ID, so the same ANDROID_ID gives the same id even
			// after the preference is cleared; the random fallback does not.
			id = androidId != null && androidId.length() > 0
					? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString()
					: UUID.randomUUID().toString();
			sp.edit().putString(KEY_DEVICE_ID, id).commit();
		}
		return id;
	}
}
