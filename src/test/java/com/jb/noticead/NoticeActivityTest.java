/*
 * Follows one type-4 ad from the tap on its notice to the browser: the test fills the image cache,
 * hands NoticeService the tap intent, takes the NoticeActivity start that the service makes,
 * builds that activity from the same intent and checks its views and its button's intent.
 */
package com.jb.noticead;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.InputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest
{
	@Test
	public void showsTheAdsAppAndItsButtonOpensTheUrl() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The service shows a type-4 notice only after the icon and previews are in the cache.
		byte[] png;
		// Any PNG serves for the icon and both previews; it is saved under each url's last path
		// segment in the cache folder, which is where the screen looks for them.
		try(InputStream in = app.getResources().openRawResource(R.drawable.noticead_nofityicon1))
		{
			png = in.readAllBytes();
		}
		File cache = app.getDir("noticead", Application.MODE_PRIVATE);
		for(String name : new String[] {"icon.png", "p1.png", "p2.png"})
			FileUtils.saveFile(new File(cache, name).getPath(), png);
		NoticeAdData ad = new NoticeAdData();
		ad.setId("7");
		ad.setPushType("4");
		ad.setPushUrl("http://apps.example/puzzle");
		ad.setAppTitle("Puzzle");
		ad.setAppContent("A puzzle game");
		ad.setAppIcon("http://img.example/icon.png");
		ad.setAppPreview("http://img.example/p1.png|http://img.example/p2.png");
		ad.setGrade("3.5");
		ad.setNumber("2500000");
		ad.setSize("2000000");
		ad.setUpdateTime("2026-03-04 10:00:00");

		// The tap on the notice, as the service's own PendingIntent delivers it.
		Intent tap = new Intent(app, NoticeService.class);
		tap.setAction(NoticeService.ACITON_START_ACTIVITY);
		tap.putExtra(NoticeAdData.class.getSimpleName(), ad);
		// Runs onCreate and onStartCommand with start id 1, as the system would for the tap; the
		// service answers ACITON_START_ACTIVITY by starting NoticeActivity, which the shadow
		// application only records.
		Robolectric.buildService(NoticeService.class, tap).create().startCommand(0, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(NoticeActivity.class.getName(), opened.getComponent().getClassName());

		NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class, opened).setup().get();
		assertEquals("Puzzle", ((TextView) activity.findViewById(R.id.app_title)).getText().toString());
		assertEquals(3.5f, ((RatingBar) activity.findViewById(R.id.app_grade)).getRating(), 0.001f);
		// Worked values: 2500000 downloads show as 2million+downloads; 2000000 bytes show as 2.00
		// MB, so the size counts 1000 bytes to the kilobyte; the grade text 3.5 gives 3.5 stars;
		// and the update time keeps only month, day and year.
		assertEquals("2million+downloads", ((TextView) activity.findViewById(R.id.app_number)).getText().toString());
		assertEquals("2.00 MB", ((TextView) activity.findViewById(R.id.app_size)).getText().toString());
		assertEquals("Mar,04,2026", ((TextView) activity.findViewById(R.id.app_update_time)).getText().toString());

		activity.findViewById(R.id.app_open).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://apps.example/puzzle", view.getDataString());
	}
}
