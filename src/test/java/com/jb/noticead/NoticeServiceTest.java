package com.jb.noticead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NoticeServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the service as a host app does, then runs the service that this started. */
	private NoticeService startService()
	{
		NoticeUtils.StartNoticeService(app);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NoticeService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(NoticeService.class, started).create().startCommand(0, 1).get();
	}

	private static void advance(long millis)
	{
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		for(Looper looper : ShadowLooper.getAllLoopers())
			if(looper.getThread().isAlive() && looper.getThread().getName().equals(NoticeService.TAG))
				shadowOf(looper).idle();
	}

	/** A fetch stores its time: none comes before the delay is over, one comes when it is. */
	private void assertFetchAfter(long delay)
	{
		long before = NoticeUtils.getTimeNoticead(app);
		advance(delay - 1);
		assertEquals(before, NoticeUtils.getTimeNoticead(app));
		advance(1);
		assertNotEquals(before, NoticeUtils.getTimeNoticead(app));
	}

	@Test
	public void startQueuesFirstFetchAfterFirstInterval()
	{
		startService();
		int firstInterval = app.getResources().getInteger(R.integer.notice_firstInterval);
		assertNotEquals(0, NoticeUtils.getFirstNoticead(app));
		assertFetchAfter(firstInterval);
	}

	@Test
	public void restartWithStoredIntervalWaitsAtLeastTenMinutes()
	{
		long now = System.currentTimeMillis();
		NoticeUtils.setTimeNoticead(app, now - 115 * 60 * 1000L);
		NoticeUtils.setNextTimeNoticead(app, 120 * 60 * 1000L);
		startService();
		assertFetchAfter(NoticeService.DELAY_TIME_ONCREATE);
	}

	@Test
	public void restartAfterFailedFetchWaitsFifteenMinutes()
	{
		NoticeUtils.setFailGetNotice(app, true);
		startService();
		assertFetchAfter(NoticeService.FAILE_AGAIN_INTERVAL);
	}

	@Test
	public void copyRunByAnotherAppStopsThisOne()
	{
		ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
		other.service = new ComponentName("com.other.host", NoticeService.class.getName());
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(other));
		NoticeService service = startService();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, NoticeUtils.getFirstNoticead(app));
	}

	@Test
	public void removeAdsCheckKeepsServiceFromStartingInKeyboardPackage()
	{
		Context keyboard = new ContextWrapper(app)
		{
			@Override
			public String getPackageName()
			{
				return "com.jb.gokeyboard";
			}
		};
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = NoticeUtils.REMOVEAD_PLUGIN_PACKAGENAME;
		shadowOf(app.getPackageManager()).installPackage(plugin);
		NoticeUtils.StartNoticeService(keyboard);
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app.getPackageManager()).removePackage(NoticeUtils.REMOVEAD_PLUGIN_PACKAGENAME);
		NoticeUtils.StartNoticeService(keyboard);
		assertNotNull(shadowOf(app).getNextStartedService());

		NoticeUtils.addRemoveAdWithLocal(keyboard);
		NoticeUtils.StartNoticeService(keyboard);
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app.getPackageManager()).installPackage(plugin);
		NoticeUtils.addRemoveAdWithLocal(app);
		NoticeUtils.StartNoticeService(app);
		assertNotNull(shadowOf(app).getNextStartedService());
	}
}
