/*
 * Shows a swipeable gallery of every image exchanged with one contact, opening on the image that
 * was tapped. The contact and starting path arrive as intent extras. PortalDataFetcher supplies
 * the image paths, and GalleryAdapter feeds them to the ViewPager. Each page change sends a
 * message to a main-thread Handler, which rewrites a 1-based "current/total" counter.
 */
package com.nortarex.message;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.widget.TextView;

import com.nortarex.utils.ThemeManager;
import com.normetix.widgets.ContactsList;
import com.talratra.R;

import java.util.ArrayList;
import java.util.Collections;

public class GalleryActivity extends Activity{

	ViewPager viewPager;
	ArrayList<String> imagePaths;
	
	/**
	 * The only message code the handler acts on.
	 */
	private static final int REFRESH = 0;
	
	TextView imageCountTV;
	/**
	 * Created on the UI thread during construction, so it updates the counter view on that thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				int currentPage = msg.arg1;
				imageCountTV.setText(currentPage + "/" + imagePaths.size());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_activity);
		
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		
		// The raw contact string is used for the image query; the denormalized number is only used
		// to look up the display name in the title.
		String remoteContact = getIntent().getStringExtra("remote_contact");
		String remoteNumber = ContactsList.deNormalizeNumber(remoteContact);
		String currentImagePath = getIntent().getStringExtra("current_image_path");
		
		PortalDataFetcher pdf = new PortalDataFetcher(this);
		
		imagePaths = pdf.getImagesForRemotecontact(remoteContact);
		// Reverses the fetcher's order so the pager shows images in the opposite order from its
		// list.
		Collections.reverse(imagePaths);
		
		PagerAdapter adapter = new GalleryAdapter(this, imagePaths);
		viewPager.setAdapter(adapter); 
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				Message msg = new Message();
				msg.what = REFRESH;
				// The counter is 1-based: with 5 images, selecting position 2 shows "3/5".
				msg.arg1 = position + 1;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		imageCountTV = (TextView)findViewById(R.id.gallery_activity_imagecount_tv);
		// Set by hand because no page-change callback fires for the first page shown.
		imageCountTV.setText("1/" + imagePaths.size());

		getActionBar().setBackgroundDrawable(getResources().getDrawable(ThemeManager.getDrawableId(this, "action_bar_background"))); 
        getActionBar().setIcon(getResources().getDrawable(ThemeManager.getDrawableId(this, "talratra_ico_reverse")));
        getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + ContactsList.getName(remoteNumber, this) + " </font>"));
        
		// If the tapped path is not in the list, indexOf gives -1 and ViewPager clamps that to the
		// first page.
		viewPager.setCurrentItem(imagePaths.indexOf(currentImagePath));
	}
	
	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
