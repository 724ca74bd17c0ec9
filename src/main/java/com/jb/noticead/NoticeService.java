/*
 * A background service that periodically fetches one ad from a server and decides whether to show
 * it as a notification. It records show, click, install and not-shown statistics, persists them
 * and later uploads them. onStartCommand schedules the first MSG_GET_NOTICE_DATA on a
 * ServiceHandler bound to its own HandlerThread, using stored timing, and hands that handler to
 * the fetch task. The handler's success and failure cases then reschedule the next fetch.
 * Notification taps return to onStartCommand with the ad as an extra: the click is counted, its
 * time is remembered in mEffectiveInstallation, and the target is opened. An install of that ad's
 * package within one hour is then counted, either by PackageReceiver or by a delayed
 * MSG_CHECK_EFFECT_INSTALL.
 */
package com.jb.noticead;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class NoticeService extends Service
{
	public static final boolean		DEBUG = false;
	public static final String			TAG = NoticeService.class.getSimpleName();

	/**
	 * Cause codes passed to statisticesNoShow and stored in NoShowData.cause, saying why an ad was
	 * not shown.
	 */
	public static final int			HAVEDDIS = 1;
	public static final int			NOSDCARD = 2;
	public static final int			HAVEDINSTALL = 3;
	public static final int			LOWPIXEL = 4;
	public static final int			NOBITMAP = 5;

	/**
	 * Delay in milliseconds before the very first fetch, read from an integer resource in
	 * onStartCommand.
	 */
	private int mFirstInterval = 0;
	/**
	 * 600000 ms, which is 10 minutes; the floor applied to every computed fetch delay in
	 * onStartCommand.
	 */
	public static final int			DELAY_TIME_ONCREATE = 1000 * 60 * 10;
	/**
	 * 7200000 ms (2 hours) before queued statistics are uploaded.
	 */
	public static final long		UPLOAD_DATA_INTERVAL = 1000 * 60 * 60 * 2;
	/**
	 * 3600000 ms (1 hour): the window after a click in which an install counts, and the maximum
	 * age of click entries that are kept.
	 */
	public static final long		CHECK_EFFECTINSTALL_INTERVAL = 1000 * 60 * 60;
	public static final int			MSG_GET_NOTICE_DATA = 1000;
	/**
	 * 900000 ms (15 minutes) before a failed fetch is retried.
	 */
	public static final int			FAILE_AGAIN_INTERVAL = 1000 * 60 * 15;
	/**
	 * Actions put on notification intents that route a tap back to this service.
	 */
	public static final String			ACITON_START_MARKET = "com.action.start_market"; 
	public static final String			ACITON_START_URL = "com.action.start_url";
	public static final String			ACITON_START_ACTIVITY = "com.action.start_activity";

	/** The receiver of newly installed packages. */
	private PackageReceiver				packageManReceiver;
	private NotificationManager			mNotificationManager;
	/**
	 * Guards the one-time setup in onStartCommand so later start commands only handle the intent.
	 */
	private boolean						isStart = false;
	private Looper						mServiceLooper = null;
	private ServiceHandler				mServiceHandler;
	/**
	 * Per-ad statistics keyed by ad id, mirrored to the string saved through
	 * NoticeUtils.setStatisticesNoticead.
	 */
	HashMap<String, NoticeData>			showDataHashMap;
	/**
	 * Clicked ad mapped to its click time in milliseconds; entries leave on install, on the hourly
	 * check, or on expiry.
	 */
	HashMap<NoticeAdData, Long>			mEffectiveInstallation; 	//统计安装数
	ArrayList<NoShowData>				noShowDataList;
	/**
	 * Set by MSG_RECEIVE_DATA_SUCCESS and read later by showNotificaiton from the asynchronous
	 * load callbacks.
	 */
	private NoticeAdData				mNoticeAdData = null;				//对当前要展示的广告的引用
	String								productId = "";

	/**
	 * Pool of small icons; showNotificaiton picks one at random for each notice.
	 */
	private int[]						drawables = {
			R.drawable.noticead_nofityicon1,
			R.drawable.noticead_nofityicon2,
			R.drawable.noticead_nofityicon3,
			R.drawable.noticead_nofityicon4,
			R.drawable.noticead_nofityicon5	
	};

	@Override
	public IBinder onBind(Intent paramIntent) {
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		// Handler messages, including the fetch and upload cases, run on this background-priority
		// thread, not the main thread.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// checkIsStart runs only before setup and may stop this copy, in which case the setup is
		// skipped.
		if(!isStart && !checkIsStart())
		{
			isStart = true;
			// Both resource ids are looked up by name, so the host app must define them.
			mFirstInterval = getResources().getInteger(NoticeUtils.getResourceId(this, "notice_firstInterval", "integer"));
			productId = getResources().getString(NoticeUtils.getResourceId(this, "noticead_productId", "string"));
			initShowData();
			initNoShowData();
			// Pending clicks survive a restart through this serialized file, which onDestroy
			// writes.
			mEffectiveInstallation = (HashMap<NoticeAdData, Long>) FileUtils.readSerializeFile("EffectiveInstallation3", this);
			if(mEffectiveInstallation == null)
				mEffectiveInstallation = new HashMap<NoticeAdData, Long>();
			// Drops clicks older than one hour before any install can match them.
			removeInvalidInstall();
			packageManReceiver = new PackageReceiver();
			// Clears any queued fetch so exactly one is scheduled below.
			mServiceHandler.removeMessages(MSG_GET_NOTICE_DATA);
			// Last fetch failed: retry after 15 minutes whatever the stored timing says.
			if(NoticeUtils.getFailGetNotice(this))
			{
				mServiceHandler.sendEmptyMessageDelayed(MSG_GET_NOTICE_DATA, FAILE_AGAIN_INTERVAL);
			}
			else
			{
				long lastNoticeTime = NoticeUtils.getTimeNoticead(this);
				long nextInterval = NoticeUtils.getNextTimeNoticead(this);
				// nextInterval of 0 means no server interval has been stored yet, so timing is
				// based on the first-run stamp.
				if(nextInterval == 0)
				{
					long firstTime = NoticeUtils.getFirstNoticead(this);
					// First run ever: fetch after mFirstInterval and stamp the current time as the
					// first-run time.
					if(firstTime == 0)
					{
						mServiceHandler.sendEmptyMessageDelayed(MSG_GET_NOTICE_DATA, mFirstInterval);
						NoticeUtils.setFirstNoticead(this, System.currentTimeMillis());
					}
					else
					{
						// Example: if firstTime + mFirstInterval is 4 minutes away the delay is
						// raised to 10 minutes; if it is 30 minutes away the delay is 30 minutes.
						if(System.currentTimeMillis() < firstTime+mFirstInterval)
						{
							long currentInterval = firstTime + mFirstInterval - System.currentTimeMillis();
							currentInterval = currentInterval < DELAY_TIME_ONCREATE ? DELAY_TIME_ONCREATE : currentInterval;
							mServiceHandler.sendEmptyMessageDelayed(MSG_GET_NOTICE_DATA, currentInterval);
						}
						else mServiceHandler.sendEmptyMessageDelayed(MSG_GET_NOTICE_DATA, DELAY_TIME_ONCREATE);
					}
				}
				else
				{
					// Example: last fetch 1 hour ago with a 3 hour interval gives a 2 hour delay;
					// an overdue fetch waits the 10 minute floor.
					if(System.currentTimeMillis() < lastNoticeTime+nextInterval)
					{
						long currentInterval = lastNoticeTime + nextInterval - System.currentTimeMillis();
						currentInterval = currentInterval < DELAY_TIME_ONCREATE ? DELAY_TIME_ONCREATE : currentInterval;
						mServiceHandler.sendEmptyMessageDelayed(MSG_GET_NOTICE_DATA, currentInterval);
					}
					else mServiceHandler.sendEmptyMessageDelayed(MSG_GET_NOTICE_DATA, DELAY_TIME_ONCREATE);
				}
			}
		}
		// START_STICKY restarts deliver a null intent. A non-null intent with an ad extra is a tap
		// on one of this service's own notifications. A copy that stopped itself in checkIsStart
		// holds no records, so its tap only opens what the ad asks.
		if(intent != null)
		{
			NoticeAdData adData = (NoticeAdData) intent.getSerializableExtra(NoticeAdData.class.getSimpleName());
			// Statistics are only recorded once setup has built showDataHashMap and
			// mEffectiveInstallation.
			if(adData != null && isStart)
			{
				statisticesClickData(adData);
				if(adData.getPackageName() != null)
				{
					mEffectiveInstallation.put(adData, System.currentTimeMillis());
					if(mServiceHandler != null)
					{
						// Upload in 2 hours; check the install in 1 hour, with the ad as msg.obj
						// so PackageReceiver can cancel exactly this check.
						mServiceHandler.sendEmptyMessageDelayed(ServiceHandler.MSG_UPLOAD_DATA, UPLOAD_DATA_INTERVAL);
						Message msg = Message.obtain();
						msg.what = ServiceHandler.MSG_CHECK_EFFECT_INSTALL;
						msg.obj = adData;
						mServiceHandler.sendMessageDelayed(msg, CHECK_EFFECTINSTALL_INTERVAL);
					}
				}
			}
			if(intent.getAction() != null && intent.getAction().equals(ACITON_START_MARKET))
			{
				// The store link opens only if the Play Store package is present, and it is
				// started from that package's context.
				Context packageContext = NoticeUtils.isInstallOuterPackage(this, "com.android.vending");
				if(packageContext != null)
				{
					final Intent pushIntent = new Intent(Intent.ACTION_VIEW,intent.getData());
					pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					packageContext.startActivity(pushIntent);
				}
			}
			else if(intent.getAction() != null && intent.getAction().equals(ACITON_START_URL))
			{
				final Intent pushIntent = new Intent(Intent.ACTION_VIEW, intent.getData());
				pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(pushIntent);
			}
			else if(intent.getAction() != null && intent.getAction().equals(ACITON_START_ACTIVITY))
			{
				// The ad is forwarded so the activity can show it.
				final Intent noticeIntent = new Intent(this, NoticeActivity.class);
				noticeIntent.putExtra(NoticeAdData.class.getSimpleName(), adData);
				noticeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(noticeIntent);
			}
		}
		return START_STICKY;
	}

	/**
	 * Scans up to 255 running services; if another package runs a service with this class name,
	 * this copy stops itself and returns true, leaving that other copy to do the work.
	 */
	public boolean checkIsStart()
	{
		ActivityManager myManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(255);
		int size = runningService.size();
		for(int i = 0; i < size; i++)
		{
			ComponentName name = runningService.get(i).service;
			String pkgClassName = name.getClassName();
			String pkgName = name.getPackageName();
			if(!pkgName.equals(getPackageName()) && pkgClassName.equals(NoticeService.class.getName()))
			{
				stopSelf();
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes clicks whose time is more than one hour old, through the iterator so the map can be
	 * changed while walking it.
	 */
	public void removeInvalidInstall()
	{
		if(mEffectiveInstallation != null)
		{
			long currentTime = System.currentTimeMillis();
			Set<NoticeAdData> keySet = mEffectiveInstallation.keySet();
			Iterator<NoticeAdData> iterator = keySet.iterator();
			while(iterator.hasNext())
			{
				NoticeAdData ad = iterator.next();
				long time = mEffectiveInstallation.get(ad);
				if(currentTime - time > CHECK_EFFECTINSTALL_INTERVAL)
					iterator.remove();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		isStart = false;
		if (mNotificationManager != null)
		{
			// Every notice this service posted disappears when it is destroyed.
			mNotificationManager.cancelAll();
		}
		if(mServiceHandler != null && mServiceHandler.getLooper() != null)
		{
			mServiceHandler.removeMessages(MSG_GET_NOTICE_DATA);
			mServiceHandler.removeMessages(ServiceHandler.MSG_RECEIVE_DATA_SUCCESS);
			mServiceHandler.removeMessages(ServiceHandler.MSG_UPLOAD_DATA);
			mServiceHandler.removeMessages(ServiceHandler.MSG_CHECK_EFFECT_INSTALL);
		}
		if(mServiceLooper != null)mServiceLooper.quit();
		if(showDataHashMap != null)showDataHashMap.clear();
		if(packageManReceiver != null)unregisterReceiver(packageManReceiver);
		// Saved after the receiver is gone so pending clicks are read back in the next
		// onStartCommand.
		if(mEffectiveInstallation != null)FileUtils.writeSerializeFile("EffectiveInstallation3", NoticeService.this, mEffectiveInstallation);
		super.onDestroy();
	}

	/**
	 * One statistics row per ad id; the statistics methods set each count to 1 rather than adding
	 * to it.
	 */
	private static class NoticeData
	{
		String date;
		int showNumber;
		int clickNumber;
		int installNumber;
	}

	/**
	 * One record per ad that was fetched but not shown; type is always 1 here.
	 */
	private static class NoShowData
	{
		String nowtime;
		String id;
		int type;
		int cause;
	}

	/** Listens for installed apps and counts installs of recently clicked ads. */
	public class PackageReceiver extends BroadcastReceiver
	{
		/**
		 * Constructing the receiver registers it, so creating it in onStartCommand starts
		 * listening, and onDestroy unregisters it.
		 */
		public PackageReceiver()
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			registerReceiver(this, filter);
		}

		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
			{
				String dataString = intent.getDataString();
				// strip the "package:" prefix
				String packageName = dataString.substring(8);
				if(mEffectiveInstallation != null)
				{
					Set<NoticeAdData> keySet = mEffectiveInstallation.keySet();
					Iterator<NoticeAdData> iterator = keySet.iterator();
					while(iterator.hasNext())
					{
						NoticeAdData ad = iterator.next();
						// Only the first ad whose package matches is handled; an expired click is
						// removed without being counted.
						if(ad.package_name.equals(packageName))
						{
							long time = mEffectiveInstallation.get(ad);
							long current = System.currentTimeMillis();
							if(current - time > CHECK_EFFECTINSTALL_INTERVAL)
							{
								iterator.remove();
								return;
							}
							statisticesInstallData(ad);
							if(mServiceHandler != null)
							{
								mServiceHandler.sendEmptyMessageDelayed(ServiceHandler.MSG_UPLOAD_DATA, UPLOAD_DATA_INTERVAL);
								// Cancels the hourly check for this ad so the install is not
								// counted a second time.
								mServiceHandler.removeMessages(ServiceHandler.MSG_CHECK_EFFECT_INSTALL, ad);
							}
							iterator.remove();
							return;
						}
					}
				}
			}
		}
	}

	public class LocalBinder extends Binder
	{
		NoticeService getService()
		{
			return NoticeService.this;
		}
	}

	/**
	 * Runs every message on the HandlerThread started in onCreate.
	 */
	private class ServiceHandler extends Handler
	{
		public static final int MSG_RECEIVE_DATA_SUCCESS = 1001;
		public static final int MSG_GET_NOTICE_FAILE = 1002;
		public static final int MSG_UPLOAD_DATA	= 2001;
		public static final int MSG_CHECK_EFFECT_INSTALL = 2002;  //检查安装的数目

		public ServiceHandler(){}

		public ServiceHandler(Looper looper){super(looper);}

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_GET_NOTICE_DATA:
				getNoticeData();
				NoticeUtils.saveCurentTime(NoticeService.this);
				break;
			case MSG_RECEIVE_DATA_SUCCESS:
				// The server interval arrives in msg.arg1 in milliseconds; it is stored and used
				// as the delay of the next fetch.
				NoticeUtils.setFailGetNotice(NoticeService.this, false);
				NoticeUtils.setNextTimeNoticead(NoticeService.this, msg.arg1);
				mServiceHandler.removeMessages(MSG_GET_NOTICE_DATA);
				mServiceHandler.sendEmptyMessageDelayed(MSG_GET_NOTICE_DATA, msg.arg1);
				mNoticeAdData = (NoticeAdData) msg.obj;
				// A null ad means nothing to show this round, but the next fetch is already
				// scheduled.
				if(mNoticeAdData == null) break;
				final String packageName = mNoticeAdData.getPackageName();
				// The "temp" file lists ids already shown; checks run in order (already shown,
				// installed, low pixel, no external storage) and only the first match is recorded.
				ArrayList<String> mIds = (ArrayList<String>) FileUtils.readObjectFile("temp");
				if(mIds != null && mIds.contains(mNoticeAdData.getId()))
				{
					statisticesNoShow(mNoticeAdData, HAVEDDIS);
				}
				else if(packageName != null && NoticeUtils.isInstallOuterPackage(NoticeService.this,packageName) != null)
				{
					statisticesNoShow(mNoticeAdData, HAVEDINSTALL);
				}
				else if(mNoticeAdData.isLowPixel() && NoticeUtils.isLowPixel(NoticeService.this))
				{
					statisticesNoShow(mNoticeAdData, LOWPIXEL);
				}
				else if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					statisticesNoShow(mNoticeAdData, NOSDCARD);
				}
				else
				{
					// A missing push type records nothing.
					if(mNoticeAdData.getPushType() == null) break;
					// Types 1 to 3 load only the icon, type 4 loads previews and icon, other
					// values do nothing.
					final int push_type = Integer.parseInt(mNoticeAdData.getPushType());
					switch (push_type)
					{
					case 1:
					case 2:
					case 3:
					{
						NoticeUtils.LoadIconTask loadIconTask = new NoticeUtils.LoadIconTask(NoticeService.this){
							@Override
							protected void onPostExecute(Bitmap result) {
								super.onPostExecute(result);
								if(result != null)
								{
									showNotificaiton(push_type, result);
								}
								else statisticesNoShow(mNoticeAdData, NOBITMAP);
							}
						};
						loadIconTask.execute(mNoticeAdData.getAppIcon());
						break;
					}
					case 4:
					{
						// The icon URL goes last, after the preview URLs.
						List<String> temp = new ArrayList<>(mNoticeAdData.getAppPreview());
						temp.add(mNoticeAdData.getAppIcon());
						String[] urls = new String[temp.size()];
						temp.toArray(urls);
						NoticeUtils.LoadPreviewTask loadPreviewTask = new NoticeUtils.LoadPreviewTask(NoticeService.this) {
							@Override
							protected void onPostExecute(Boolean result) {
								if(result)
								{
									// After a successful preview load the icon bitmap is fetched
									// by its URL.
									Bitmap iconBitmap = NoticeUtils.getBitmap(NoticeService.this, mNoticeAdData.getAppIcon());
									showNotificaiton(push_type, iconBitmap);
								}else statisticesNoShow(mNoticeAdData, NOBITMAP);
							}
						};
						loadPreviewTask.execute(urls);
						break;
					}
					default:
						break;
					}
				}
				break;
			case MSG_UPLOAD_DATA:
				// Collapses the many queued upload requests into this one.
				removeMessages(MSG_UPLOAD_DATA);
				boolean uploadSuccess = uploadStaticesData();
				// Only on success are both saved strings and the in-memory collections emptied; on
				// failure they stay for the next upload.
				if(uploadSuccess)
				{
					NoticeUtils.setStatisticesNoticead(NoticeService.this, "");
					NoticeUtils.setStatisticesNoShow(NoticeService.this, "");
					if(showDataHashMap != null)showDataHashMap.clear();
					if(noShowDataList != null)noShowDataList.clear();
				}
				break;
			case MSG_GET_NOTICE_FAILE:
				// Retry in 15 minutes and set the fail flag so a restart also retries on that
				// delay.
				mServiceHandler.removeMessages(MSG_GET_NOTICE_DATA);
				mServiceHandler.sendEmptyMessageDelayed(MSG_GET_NOTICE_DATA, FAILE_AGAIN_INTERVAL);
				NoticeUtils.setFailGetNotice(NoticeService.this, true);
				break;
			case MSG_CHECK_EFFECT_INSTALL:
				NoticeAdData ad = (NoticeAdData) msg.obj;
				// Counts only if the click is still pending, that is, it was not matched by
				// PackageReceiver or dropped as expired.
				if(ad != null && ad.getPackageName() != null && mEffectiveInstallation != null && mEffectiveInstallation.containsKey(ad))
				{
					String pkName = ad.getPackageName();
					Context packageContext = NoticeUtils.isInstallOuterPackage(NoticeService.this, pkName);
					if(packageContext != null)
					{
						statisticesInstallData(ad);
						if(mServiceHandler != null)
						{
							mServiceHandler.sendEmptyMessageDelayed(ServiceHandler.MSG_UPLOAD_DATA, UPLOAD_DATA_INTERVAL);
						}
					}
					// Removed whether or not the package turned out to be installed.
					mEffectiveInstallation.remove(ad);
				}
				break;
			}
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Sends the two saved statistics strings and returns the result reported by
	 * NoticeUtils.getUploadResult.
	 */
	public boolean uploadStaticesData()
	{
		return NoticeUtils.getUploadResult(this,NoticeUtils.URL_UPLOAD_DATA,NoticeUtils.getStatisticesNoticead(this),NoticeUtils.getStatisticesNoShow(this));
	}

	public void getNoticeData()
	{
		// The task gets mServiceHandler so its outcome can reach the handler's success and failure
		// cases.
		NoticeUtils.AdDataTask adDataTask = new NoticeUtils.AdDataTask(this, mServiceHandler);
		String queryUrl = NoticeUtils.addParams(this, NoticeUtils.URL_PUSH_NOTIFY, productId, NoticeUtils.getLang());
		adDataTask.execute(queryUrl);
	}

	public void showNotificaiton(int push_type,Bitmap bitMap)
	{
		// Captures the current ad for all intents and views built below.
		final NoticeAdData ad = mNoticeAdData;
		PendingIntent pendingIntent = null;
		switch (push_type)
		{
		case 1:
		case 3:
			{
				// Types 1 and 3 open pushUrl with ACTION_VIEW, routed through this service so the
				// click is counted first.
				final Intent intent = new Intent(this, NoticeService.class);
				intent.setData(Uri.parse(ad.getPushUrl()));
				intent.setAction(NoticeService.ACITON_START_URL);
				intent.putExtra(NoticeAdData.class.getSimpleName(), ad);
				// Each request takes the ad id as its code, as the notification does, so every notice
				// keeps its own extras. FLAG_UPDATE_CURRENT refreshes them when the same id comes again.
				pendingIntent = PendingIntent.getService(this, Integer.parseInt(ad.getId()),intent,PendingIntent.FLAG_UPDATE_CURRENT);
				break;
				}
		case 2:
			{
				final Intent targetIntent = new Intent(this, NoticeService.class);
				targetIntent.putExtra(NoticeAdData.class.getSimpleName(), ad);
				targetIntent.setAction(NoticeService.ACITON_START_MARKET);
				targetIntent.setData(Uri.parse(ad.getPushUrl()));
				pendingIntent = PendingIntent.getService(this, Integer.parseInt(ad.getId()), targetIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			}
		case 4:
			{
				final Intent intent2 = new Intent(this,NoticeService.class);
				intent2.putExtra(NoticeAdData.class.getSimpleName(), ad);
				intent2.setAction(NoticeService.ACITON_START_ACTIVITY);
				pendingIntent = PendingIntent.getService(this, Integer.parseInt(ad.getId()), intent2,PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			}
		default:
			break;
		}
		Random mRandom = new Random();
		// Picks one of the icons in drawables.
		int iconId = mRandom.nextInt(drawables.length);
		// The title is the ticker text; the body uses the custom layout filled in below.
		Notification noti = new Notification(drawables[iconId], ad.getNotifyTitle(), System.currentTimeMillis());
		noti.contentView = new RemoteViews(getPackageName(), R.layout.noticead_layout);
		noti.contentView.setBitmap(R.id.app_icon, "setImageBitmap",
				bitMap);
		noti.contentView.setTextViewText(R.id.app_title, ad.getAppTitle());
		noti.contentView.setTextViewText(R.id.notice_content, ad.getNotifyContent());
		Time mTime = new Time();
		mTime.setToNow();
		String timeStr = DateUtils.formatDateTime(this, mTime.toMillis(true), DateUtils.FORMAT_CAP_AMPM|DateUtils.FORMAT_24HOUR|DateUtils.FORMAT_SHOW_TIME);
		noti.contentView.setTextViewText(R.id.notice_time, timeStr);
		noti.contentIntent = pendingIntent;
		// The notice is removed when tapped.
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		String id = ad.getId();
		// The ad id is the notification id, so a repeated id replaces the earlier notice; a
		// non-numeric id throws NumberFormatException.
		mNotificationManager.notify(Integer.parseInt(id), noti);
		statisticesShowData(ad);
		// Records the id so a later fetch of the same ad is skipped as HAVEDDIS.
		ArrayList<String> array = (ArrayList<String>) FileUtils.readObjectFile("temp");
		if(array != null)
		{
			array.add(id);
			FileUtils.writeObjectFile(array, "temp");
		}
		else
		{
			array = new ArrayList<>();
			array.add(id);
			FileUtils.writeObjectFile(array, "temp");
		}
		mServiceHandler.sendEmptyMessageDelayed(ServiceHandler.MSG_UPLOAD_DATA, UPLOAD_DATA_INTERVAL);
	}


	/**
	 * Marks the ad shown, creating its row dated by the ad if needed, then rewrites the whole
	 * saved string.
	 */
	public void statisticesShowData(NoticeAdData ad)
	{
		String id = ad.getId();
		if(showDataHashMap.containsKey(id))
		{
			NoticeData mNoticeData = showDataHashMap.get(id);
			mNoticeData.showNumber = 1;
		}
		else
		{
			NoticeData mNoticeData = new NoticeData();
			mNoticeData.date = ad.getDate();
			mNoticeData.showNumber = 1;
			showDataHashMap.put(id, mNoticeData);
		}
		buildShowDataStr();
	}

	/**
	 * Same as statisticesShowData but sets the click flag.
	 */
	public void statisticesClickData(NoticeAdData ad)
	{
		String id = ad.getId();
		if(showDataHashMap.containsKey(id))
		{
			NoticeData mNoticeData = showDataHashMap.get(id);
			mNoticeData.clickNumber = 1;
		}
		else
		{
			NoticeData mNoticeData = new NoticeData();
			mNoticeData.date = ad.getDate();
			mNoticeData.clickNumber = 1;
			showDataHashMap.put(id, mNoticeData);
		}
		buildShowDataStr();
	}
	/**
	 * Same as statisticesShowData but sets the install flag.
	 */
	public void statisticesInstallData(NoticeAdData ad)
	{
		String id = ad.getId();
		if(showDataHashMap.containsKey(id))
		{
			NoticeData mNoticeData = showDataHashMap.get(id);
			mNoticeData.installNumber = 1;
		}
		else
		{
			NoticeData mNoticeData = new NoticeData();
			mNoticeData.date = ad.getDate();
			mNoticeData.installNumber = 1;
			showDataHashMap.put(id, mNoticeData);
		}
		buildShowDataStr();
	}

	/**
	 * Format is date,id,show,click,install per ad, joined by "|"; for example two ads give
	 * "D,42,1,1,0|D,7,1,0,0".
	 */
	public void buildShowDataStr()
	{
		StringBuilder sb = new StringBuilder();
		Set<String> keySet = showDataHashMap.keySet();
		Iterator<String> it = keySet.iterator();
		while(it.hasNext())
		{
			String key = it.next();
			NoticeData value = showDataHashMap.get(key);
			sb.append(value.date).append(",").append(key).append(",").append(value.showNumber).append(",").append(value.clickNumber).append(",").append(value.installNumber);
			if(it.hasNext())
				sb.append("|");
		}
		NoticeUtils.setStatisticesNoticead(this, sb.toString());
	}

	/**
	 * Parses the format written by buildShowDataStr back into the map; an empty saved string
	 * leaves the map empty.
	 */
	public void initShowData()
	{
		if(showDataHashMap == null)
			showDataHashMap = new HashMap<String, NoticeService.NoticeData>();
		String mShowDataStr = NoticeUtils.getStatisticesNoticead(this);
		if(mShowDataStr.equals(""))
			return;
		String[] strs = mShowDataStr.split("\\|");
		NoticeData mNoticeData;
		for(String mstr : strs)
		{
			String[] info = mstr.split("\\,");
			mNoticeData = new NoticeData();
			mNoticeData.date = info[0];
			mNoticeData.showNumber = Integer.parseInt(info[2]);
			mNoticeData.clickNumber = Integer.parseInt(info[3]);
			mNoticeData.installNumber = Integer.parseInt(info[4]);
			showDataHashMap.put(info[1], mNoticeData);
		}
	}

	//============================================NoShow===================================================
	public void statisticesNoShow(NoticeAdData ad,int mcause)
	{
		NoShowData mNoShowData = new NoShowData();
		mNoShowData.nowtime = ad.getDate();			//得到时间
		mNoShowData.id = ad.getId();				//得到id
		mNoShowData.type = 1;						//类型
		mNoShowData.cause = mcause;					//原因
		noShowDataList.add(mNoShowData);
		buildNoShowDataStr();
		mServiceHandler.sendEmptyMessageDelayed(ServiceHandler.MSG_UPLOAD_DATA, UPLOAD_DATA_INTERVAL);
	}

	/**
	 * Format is time,id,type,cause per record, joined by "|"; for example an installed ad gives
	 * "T,42,1,3".
	 */
	public void buildNoShowDataStr()
	{
		StringBuilder sb = new StringBuilder();
		int size = noShowDataList.size();
		for(int i =0; i < size; i++)
		{
			NoShowData value = noShowDataList.get(i);
			sb.append(value.nowtime).append(",").append(value.id).append(",").append(value.type).append(",").append(value.cause);
			if(i != size-1)
				sb.append("|");
		}
		NoticeUtils.setStatisticesNoShow(this, sb.toString());
	}

	/**
	 * Rebuilds noShowDataList from the format written by buildNoShowDataStr; an empty saved string
	 * leaves it empty.
	 */
	public void initNoShowData()
	{
		if(noShowDataList == null)
			noShowDataList = new ArrayList<NoticeService.NoShowData>();
		String mNoShowDataStr = NoticeUtils.getStatisticesNoShow(this);
		if(mNoShowDataStr.equals(""))
			return;
		String[] strs = mNoShowDataStr.split("\\|");
		NoShowData mNoShowData;
		for(String mstr : strs)
		{
			String[] info = mstr.split("\\,");
			mNoShowData = new NoShowData();
			mNoShowData.nowtime = info[0];
			mNoShowData.id = info[1];
			mNoShowData.type = Integer.parseInt(info[2]);
			mNoShowData.cause = Integer.parseInt(info[3]);
			noShowDataList.add(mNoShowData);
		}
	}
}
