/*
 * Carried as an Intent extra from NoticeService to NoticeActivity, so every field must stay
 * serializable. The fields keep the feed's tag names while the accessors use others: getPushUrl
 * reads url and isLowPixel reads pixel. Size, number, grade and update_time stay feed text until
 * NoticeUtils formats them for display.
 */
package com.jb.noticead;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One ad of the server's feed: a field for each tag that NoticeUtils.parseNoticeAdData reads.
 */
public class NoticeAdData implements Serializable
{
	/**
	 * An object serialized under one number won't load into a class with another, so changing it
	 * breaks reading an ad written before the change.
	 */
	private static final long serialVersionUID = 1L;

	String			id;
	String			push_type;
	String			package_name;
	String			url;
	String			app_title;
	String			app_content;
	String			notify_title;
	String			notify_content;
	String			app_icon;
	String			size;
	String			number;
	String			update_time;
	/**
	 * Starts empty, and setAppPreview always puts a list here, so callers such as NoticeActivity
	 * can loop over it without a null check.
	 */
	List<String>	app_preview = new ArrayList<String>();
	String			grade;
	/**
	 * Set from the feed's pixel tag; on a small screen, true keeps the ad from showing, with
	 * NoticeService.LOWPIXEL as the reason, as the service tests check.
	 */
	boolean			pixel;
	String			date;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public String getPushType() { return push_type; }
	public void setPushType(String pushType) { this.push_type = pushType; }

	public String getPackageName() { return package_name; }
	public void setPackageName(String packageName) { this.package_name = packageName; }

	public String getPushUrl() { return url; }
	public void setPushUrl(String url) { this.url = url; }

	public String getAppTitle() { return app_title; }
	public void setAppTitle(String appTitle) { this.app_title = appTitle; }

	public String getAppContent() { return app_content; }
	public void setAppContent(String appContent) { this.app_content = appContent; }

	public String getNotifyTitle() { return notify_title; }
	public void setNotifyTitle(String notifyTitle) { this.notify_title = notifyTitle; }

	public String getNotifyContent() { return notify_content; }
	public void setNotifyContent(String notifyContent) { this.notify_content = notifyContent; }

	public String getAppIcon() { return app_icon; }
	public void setAppIcon(String appIcon) { this.app_icon = appIcon; }

	public String getSize() { return size; }
	public void setSize(String size) { this.size = size; }

	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }

	public String getUpdateTime() { return update_time; }
	public void setUpdateTime(String updateTime) { this.update_time = updateTime; }

	public String getGrade() { return grade; }
	public void setGrade(String grade) { this.grade = grade; }

	public boolean isLowPixel() { return pixel; }
	public void setLowPixel(boolean lowPixel) { this.pixel = lowPixel; }

	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }

	/** The preview image urls; empty when the ad has none. */
	public List<String> getAppPreview() { return app_preview; }

	/** Takes the "|"-joined app_preview text of the feed. */
	public void setAppPreview(String previews)
	{
		String[] urls = NoticeUtils.parseBitmapUrl(previews);
		// A null from parseBitmapUrl becomes an empty list; otherwise the array is copied into an
		// ArrayList, which can grow, unlike the fixed-size list Arrays.asList gives. As the tests
		// use it, two urls joined by | give a list of two.
		app_preview = urls == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(urls));
	}
}
