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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeServiceTest
{
	/**
	 * Integer.getInteger gives null when the noticead.port system property is missing, and
	 * unboxing it then fails the class load, so the build must set it.
	 */
	private static final int PORT = Integer.getInteger("noticead.port");
	private static final String IMAGES = "http://127.0.0.1:" + PORT + "/img/";
	/**
	 * Every record the service makes after a fetch starts with the feed's date, so the assertions
	 * build their expected records from this.
	 */
	private static final String DATE = "2026-12-15";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private File feed;
	private File images;
	private AdServer server;
	private HttpServer otherServer;
	private ServiceController<NoticeService> controller;
	private int startId;

	@Before
	public void startStandIn() throws Exception
	{
		feed = new File(folder.getRoot(), "feed.xml");
		images = folder.newFolder("img");
		// The path is relative to the working folder; this icon is what every ad's app_icon points
		// at, and the type-4 test copies it to make the previews appear.
		Files.copy(new File("stubs/img/icon.png").toPath(), new File(images, "icon.png").toPath());
		server = new AdServer(PORT, feed, images);
		server.start();
		// The service's downloads run at once on the thread that starts them; their results still
		// come to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The shared folder of FileUtils, where the shown-ids file "temp" lives, is on external
		// storage; one test removes the storage to get NOSDCARD.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServers()
	{
		if(server != null) server.stop();
		if(otherServer != null) otherServer.stop(0);
	}

	/** Puts another server in the stand-in's place that gives every request the same plain answer. */
	private void answerEverythingWith(String answer) throws Exception
	{
		// The port must be free before the other server binds it; server becomes null so that
		// stopServers doesn't stop it a second time.
		server.stop();
		server = null;
		otherServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		// Every path and method gets 200 and the same body, so a fetch gets a plain answer where
		// the service wants gzip, and an upload gets an answer that isn't "success".
		otherServer.createContext("/", exchange -> {
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		otherServer.start();
	}

	private void restoreStandIn() throws Exception
	{
		otherServer.stop(0);
		otherServer = null;
		server = new AdServer(PORT, feed, images);
		server.start();
	}

	/** Writes the stand-in's feed: one ad, the next fetch a minute later. */
	private void feed(String id, int pushType, String moreTags) throws Exception
	{
		// An ntime of 60000 sets the next fetch a minute on; url and texts are built from the id,
		// and moreTags goes inside the ad element.
		Files.write(feed.toPath(), ("<notify><ntime>60000</ntime><date>" + DATE + "</date><ad><id>" + id + "</id>"
				+ "<push_type>" + pushType + "</push_type><url>http://apps.example/" + id + "</url>"
				+ "<app_title>Title " + id + "</app_title><notify_title>Notice " + id + "</notify_title>"
				+ "<notify_content>Text " + id + "</notify_content><app_icon>" + IMAGES + "icon.png</app_icon>"
				+ moreTags + "</ad></notify>").getBytes(StandardCharsets.UTF_8));
	}

	/** Starts the service as a host app does, then runs the service that this started. */
	private NoticeService startService()
	{
		NoticeUtils.StartNoticeService(app);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NoticeService.class.getName(), started.getComponent().getClassName());
		// startCommand hands the intent to onStartCommand with a new start id; controller is kept
		// so that tap and the restart tests reuse or destroy this service.
		controller = Robolectric.buildService(NoticeService.class, started).create().startCommand(0, ++startId);
		return controller.get();
	}

	/** Moves the clock on, then runs what came due on the service's thread and on the main thread. */
	private static void advance(long millis)
	{
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		// Only a live thread named NoticeService.TAG is idled, so a looper whose thread has ended
		// is skipped; the main looper goes last, to run what the service thread posted to it, such
		// as download results.
		for(Looper looper : ShadowLooper.getAllLoopers())
			if(looper.getThread().isAlive() && looper.getThread().getName().equals(NoticeService.TAG))
				shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the clock on a minute at a time until the next fetch has run. */
	private void nextFetch()
	{
		long before = NoticeUtils.getTimeNoticead(app);
		// getTimeNoticead holds the time of the last fetch, so the loop stops at the first minute
		// in which it changes; after a full day without a fetch it gives up quietly and the test's
		// next assertion fails instead.
		for(int i = 0; i < 24 * 60 && NoticeUtils.getTimeNoticead(app) == before; i++)
			advance(60 * 1000);
	}

	private Notification notification(int id)
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Sends the notice's PendingIntent, and hands the service the start that it makes. */
	private void tap(Notification notification) throws Exception
	{
		notification.contentIntent.send();
		// Robolectric only records the service start that the PendingIntent makes; handing it to
		// the same controller runs it on the service that showed the notice.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
	}

	private void install(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private AdServer.Request lastRequest(String pathEnd)
	{
		AdServer.Request last = null;
		for(AdServer.Request request : new ArrayList<>(server.requests))
			if(request.path.endsWith(pathEnd)) last = request;
		return last;
	}

	/** A fetch stores its time: none comes before the delay is over, one comes when it is. */
	private void assertFetchAfter(long delay)
	{
		long before = NoticeUtils.getTimeNoticead(app);
		// Stepping delay - 1 and then 1 milliseconds pins the fetch to the exact millisecond: with
		// a delay of 60000, nothing comes at 59999 and a fetch comes at 60000.
		advance(delay - 1);
		assertEquals(before, NoticeUtils.getTimeNoticead(app));
		advance(1);
		assertNotEquals(before, NoticeUtils.getTimeNoticead(app));
	}

	/** The start: the first fetch comes after notice_firstInterval, then the notice, then the upload. */
	@Test
	public void startFetchesAfterFirstIntervalThenShowsAndUploads() throws Exception
	{
		feed("101", 1, "");
		startService();
		int firstInterval = app.getResources().getInteger(R.integer.notice_firstInterval);
		// The start stores a nonzero first-run time; copyRunByAnotherAppStopsThisOne checks that a
		// stopped start leaves it 0.
		assertNotEquals(0, NoticeUtils.getFirstNoticead(app));
		assertFetchAfter(firstInterval);
		assertNotNull(notification(101));
		assertEquals(DATE + ",101,1,0,0", NoticeUtils.getStatisticesNoticead(app));
		advance(NoticeService.UPLOAD_DATA_INTERVAL);
		assertEquals("", NoticeUtils.getStatisticesNoticead(app));
	}

	@Test
	public void restartWithStoredIntervalWaitsAtLeastTenMinutes()
	{
		long now = System.currentTimeMillis();
		// Last fetch 115 minutes ago with 120 minutes stored leaves 5 minutes, yet the fetch waits
		// DELAY_TIME_ONCREATE, so a restart doesn't fetch sooner than that even when less is left.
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
		// Same service class under another package, as another host app would run it.
		other.service = new ComponentName("com.other.host", NoticeService.class.getName());
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(other));
		NoticeService service = startService();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, NoticeUtils.getFirstNoticead(app));

		// A tap on a notice left from this app's earlier run still opens its link.
		NoticeAdData ad = new NoticeAdData();
		ad.setId("151");
		Intent leftover = new Intent(app, NoticeService.class).setAction(NoticeService.ACITON_START_URL)
				.setData(Uri.parse("http://apps.example/151")).putExtra(NoticeAdData.class.getSimpleName(), ad);
		// The stopped service still handles this start on the same controller and opens the
		// intent's data url.
		controller.withIntent(leftover).startCommand(0, ++startId);
		assertEquals("http://apps.example/151", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void removeAdsCheckKeepsServiceFromStartingInKeyboardPackage()
	{
		// Wrapping app makes the context report the keyboard package while sharing the app's
		// package manager and preferences.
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

		// The local flag keeps the service from starting too, with the plugin gone.
		NoticeUtils.addRemoveAdWithLocal(keyboard);
		NoticeUtils.StartNoticeService(keyboard);
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app.getPackageManager()).installPackage(plugin);
		// With the app's own package name the service starts although the plugin is installed and
		// the local flag was set, so both checks hold only in the keyboard package.
		NoticeUtils.addRemoveAdWithLocal(app);
		NoticeUtils.StartNoticeService(app);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void fetchSendsReportAndQueryThenShowsTheAd() throws Exception
	{
		feed("201", 1, "");
		startService();
		nextFetch();
		AdServer.Request fetch = lastRequest("/adsys/get_notify_pv.php");
		// split with -1 keeps trailing empty fields, so vps must have 15 fields even when the last
		// ones are empty.
		assertEquals(15, fetch.form.get("vps").split("\\|", -1).length);
		assertEquals(NoticeUtils.pversion, fetch.form.get("pversion"));
		assertEquals(app.getString(R.string.noticead_productId), fetch.query.get("pid"));
		assertEquals(NoticeUtils.getLang(), fetch.query.get("lang"));
		assertEquals(DeviceUuidFactory.getDeviceId(app), fetch.query.get("userid"));

		View shown = notification(201).contentView.apply(app, null);
		assertEquals("Title 201", ((TextView) shown.findViewById(R.id.app_title)).getText().toString());
		assertEquals("Text 201", ((TextView) shown.findViewById(R.id.notice_content)).getText().toString());
		assertNotNull(((ImageView) shown.findViewById(R.id.app_icon)).getDrawable());
		// The ids of shown ads go to the "temp" file in the shared folder;
		// adsThatMustNotShowKeepTheirReason writes that file beforehand to get HAVEDDIS.
		assertEquals(Collections.singletonList("201"), FileUtils.readObjectFile("temp"));
		assertEquals(DATE + ",201,1,0,0", NoticeUtils.getStatisticesNoticead(app));

		// Type 4: not shown while one preview can't be had; shown once all previews and the icon are.
		feed("202", 4, "<app_preview>" + IMAGES + "p1.png|" + IMAGES + "p2.png</app_preview>");
		Files.copy(new File(images, "icon.png").toPath(), new File(images, "p1.png").toPath());
		nextFetch();
		assertNull(notification(202));
		// A withheld ad goes to the no-show records as date, id, 1 and the reason.
		assertEquals(DATE + ",202,1," + NoticeService.NOBITMAP, NoticeUtils.getStatisticesNoShow(app));
		Files.copy(new File(images, "icon.png").toPath(), new File(images, "p2.png").toPath());
		nextFetch();
		assertNotNull(notification(202));
		File cache = app.getDir("noticead", Context.MODE_PRIVATE);
		for(String name : new String[] {"p1.png", "p2.png", "icon.png"})
			assertTrue(name, new File(cache, name).isFile());
	}

	@Test
	public void adsThatMustNotShowKeepTheirReason() throws Exception
	{
		// A small mdpi screen, so the ad marked pixel true is withheld as LOWPIXEL.
		RuntimeEnvironment.setQualifiers("w240dp-h320dp-mdpi");
		// 301 counts as shown before, since the service checks this list.
		FileUtils.writeObjectFile(new ArrayList<>(Collections.singletonList("301")), "temp");
		install("com.example.installed");
		startService();
		feed("301", 1, "");
		nextFetch();
		feed("302", 1, "<package_name>com.example.installed</package_name>");
		nextFetch();
		feed("303", 1, "<pixel>true</pixel>");
		nextFetch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		feed("304", 1, "");
		nextFetch();
		assertEquals(DATE + ",301,1," + NoticeService.HAVEDDIS + "|" + DATE + ",302,1," + NoticeService.HAVEDINSTALL
				+ "|" + DATE + ",303,1," + NoticeService.LOWPIXEL + "|" + DATE + ",304,1," + NoticeService.NOSDCARD,
				NoticeUtils.getStatisticesNoShow(app));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void failedFetchRetriesInFifteenMinutesUntilAGoodAnswer() throws Exception
	{
		startService();
		nextFetch();
		// No feed: the stand-in answers 404.
		assertTrue(NoticeUtils.getFailGetNotice(app));
		answerEverythingWith("<notify><ntime>60000</ntime></notify>");
		assertFetchAfter(NoticeService.FAILE_AGAIN_INTERVAL);
		// A plain answer, not gzip.
		assertTrue(NoticeUtils.getFailGetNotice(app));
		restoreStandIn();
		feed("401", 1, "");
		assertFetchAfter(NoticeService.FAILE_AGAIN_INTERVAL);
		assertFalse(NoticeUtils.getFailGetNotice(app));
		// With a good feed the flag clears and the feed's ntime of 60000 sets the next fetch.
		assertFetchAfter(60 * 1000);
	}

	@Test
	public void tapRecordsClickAndOpensWhatTheAdAsks() throws Exception
	{
		startService();
		for(int type = 1; type <= 4; type++)
		{
			String id = "50" + type;
			feed(id, type, "");
			nextFetch();
			tap(notification(Integer.parseInt(id)));
			// Each tap sets the click field of that ad's record, whatever the push type.
			assertTrue(NoticeUtils.getStatisticesNoticead(app).contains(DATE + "," + id + ",1,1,0"));
			Intent opened = shadowOf(app).getNextStartedActivity();
			if(type == 2)
			{
				// No Play Store: the tap opens nothing; with it, the url opens from its package.
				assertNull(opened);
				install("com.android.vending");
				tap(notification(Integer.parseInt(id)));
				opened = shadowOf(app).getNextStartedActivity();
			}
			if(type == 4)
			{
				// Type 4 opens the details screen with the ad in the extra instead of a url.
				assertEquals(NoticeActivity.class.getName(), opened.getComponent().getClassName());
				NoticeAdData ad = (NoticeAdData) opened.getSerializableExtra(NoticeAdData.class.getSimpleName());
				assertEquals(id, ad.getId());
			}
			else
			{
				assertEquals(Intent.ACTION_VIEW, opened.getAction());
				assertEquals("http://apps.example/" + id, opened.getDataString());
			}
		}
		// Two notices of type 4: a tap on the older opens the older ad and counts its click.
		feed("505", 4, "");
		nextFetch();
		feed("506", 4, "");
		nextFetch();
		tap(notification(505));
		NoticeAdData ad = (NoticeAdData) shadowOf(app).getNextStartedActivity().getSerializableExtra(NoticeAdData.class.getSimpleName());
		assertEquals("505", ad.getId());
		assertTrue(NoticeUtils.getStatisticesNoticead(app).contains(DATE + ",505,1,1,0"));
	}

	private void packageAdded(String packageName)
	{
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installBroadcastCountsWithinTheHourOnly() throws Exception
	{
		startService();
		feed("601", 1, "<package_name>com.example.a</package_name>");
		nextFetch();
		tap(notification(601));
		packageAdded("com.example.a");
		// Installed right after the click, so the install field is 1.
		assertTrue(NoticeUtils.getStatisticesNoticead(app).contains(DATE + ",601,1,1,1"));

		feed("602", 1, "<package_name>com.example.b</package_name>");
		nextFetch();
		tap(notification(602));
		// A full CHECK_EFFECTINSTALL_INTERVAL after the click, the broadcast no longer counts.
		advance(NoticeService.CHECK_EFFECTINSTALL_INTERVAL);
		packageAdded("com.example.b");
		assertTrue(NoticeUtils.getStatisticesNoticead(app).contains(DATE + ",602,1,1,0"));
	}

	@Test
	public void installWithoutBroadcastCountsAtTheHourAndClicksSurviveRestart() throws Exception
	{
		startService();
		feed("701", 1, "<package_name>com.example.c</package_name>");
		nextFetch();
		tap(notification(701));
		install("com.example.c");
		// Without a broadcast, the service checks the installed packages itself once the interval
		// is over.
		advance(NoticeService.CHECK_EFFECTINSTALL_INTERVAL);
		assertTrue(NoticeUtils.getStatisticesNoticead(app).contains(DATE + ",701,1,1,1"));

		feed("702", 1, "<package_name>com.example.d</package_name>");
		nextFetch();
		tap(notification(702));
		// Clicks are stored, so after destroy and a new start the broadcast for 702 still counts.
		controller.destroy();
		startService();
		packageAdded("com.example.d");
		assertTrue(NoticeUtils.getStatisticesNoticead(app).contains(DATE + ",702,1,1,1"));
	}

	@Test
	public void uploadSendsStoredRecordsAndClearsThemOnlyOnSuccess() throws Exception
	{
		startService();
		feed("801", 1, "");
		nextFetch();
		String shown = NoticeUtils.getStatisticesNoticead(app);
		answerEverythingWith("<respond>fail</respond>");
		advance(NoticeService.UPLOAD_DATA_INTERVAL);
		// A non-success answer leaves the records as they were.
		assertEquals(shown, NoticeUtils.getStatisticesNoticead(app));

		// The records survive a restart and go with the next upload.
		controller.destroy();
		restoreStandIn();
		feed("802", 1, "");
		startService();
		nextFetch();
		// No feed from here on: the fetches fail and add no record.
		Files.delete(feed.toPath());
		String rst = NoticeUtils.getStatisticesNoticead(app);
		assertTrue(rst.contains(DATE + ",801,1,0,0") && rst.contains(DATE + ",802,1,0,0"));
		// One minute short of UPLOAD_DATA_INTERVAL after that fetch no upload has gone out; within
		// the next minute it has, with every stored record in rst and an empty est, and the
		// records are cleared afterwards.
		advance(NoticeService.UPLOAD_DATA_INTERVAL - 60 * 1000);
		assertNull(lastRequest("/adsys/getdailydata_stime.php"));
		advance(60 * 1000);
		AdServer.Request upload = lastRequest("/adsys/getdailydata_stime.php");
		assertEquals(rst, upload.form.get("rst"));
		assertEquals("", upload.form.get("est"));
		assertEquals("", NoticeUtils.getStatisticesNoticead(app));
	}
}
