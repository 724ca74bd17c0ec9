/*
 * Reads the ad from the extra named by NoticeAdData's simple class name and fills the layout's
 * views through NoticeUtils, which loads each bitmap from the image cache by its url and formats
 * grade, downloads, size and date; one ImageView is added for each preview url, none when the list
 * is empty.
 */
package com.jb.noticead;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * The details screen that a tap on a push-type-4 notice opens: the ad's app, and a button that
 * opens its url. The icon and previews are in the image cache already: NoticeService shows the
 * notice only after they were downloaded.
 */
public class NoticeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final NoticeAdData ad = (NoticeAdData) getIntent().getSerializableExtra(NoticeAdData.class.getSimpleName());
		setContentView(R.layout.noticead_activity);
		((ImageView) findViewById(R.id.app_icon)).setImageBitmap(NoticeUtils.getBitmap(this, ad.getAppIcon()));
		LinearLayout previews = (LinearLayout) findViewById(R.id.app_preview);
		// Each preview is half the screen wide and its height follows the image's ratio through
		// adjustViewBounds and WRAP_CONTENT: on a 720-pixel-wide screen every preview is 360
		// pixels wide.
		int previewWidth = NoticeUtils.getScreenWidth(this) / 2;
		for(String url : ad.getAppPreview())
		{
			ImageView preview = new ImageView(this);
			preview.setImageBitmap(NoticeUtils.getBitmap(this, url));
			preview.setAdjustViewBounds(true);
			previews.addView(preview, new LinearLayout.LayoutParams(previewWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		((TextView) findViewById(R.id.app_title)).setText(ad.getAppTitle());
		((TextView) findViewById(R.id.app_content)).setText(ad.getAppContent());
		((RatingBar) findViewById(R.id.app_grade)).setRating(NoticeUtils.formatGrade(ad.getGrade()));
		((TextView) findViewById(R.id.app_number)).setText(NoticeUtils.formatNumber(ad.getNumber()));
		((TextView) findViewById(R.id.app_size)).setText(NoticeUtils.formatFileSize(this, ad.getSize()));
		((TextView) findViewById(R.id.app_update_time)).setText(NoticeUtils.formatDate(ad.getUpdateTime()));
		findViewById(R.id.app_open).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The handler reads the final ad captured in onCreate, so it opens the url of the
				// ad this screen was made for.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getPushUrl())));
			}
		});
	}
}
