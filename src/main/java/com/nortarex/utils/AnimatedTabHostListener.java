/*
 * Slides tab contents sideways when a TabHost's selected tab changes, and tells the owning
 * activity to refresh its options menu. onTabChanged posts that message to the handler given at
 * construction, then compares the new tab index with the one it stored on the previous change to
 * pick a direction: a higher index slides the old view out left and the new one in from the right,
 * otherwise the reverse. The inner gesture listener turns horizontal flings into tab switches
 * relative to that same stored index, which reach onTabChanged when this listener is registered on
 * the TabHost.
 */
package com.nortarex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TabHost;

import com.nortarex.home.HomePageActivity;

public class AnimatedTabHostListener implements TabHost.OnTabChangeListener {

	/**
	 * Index of the tab shown after the last onTabChanged; it is 0 until the first change and is
	 * the base for both the slide direction and the fling targets.
	 */
	private int currentTab;
	/**
	 * Taken from the TabHost at construction so the first change already has a view to slide out.
	 */
	private View previousView;
	private View currentView;
	private TabHost tabHost;
	private static final int ANIMATION_TIME = 240;
	private GestureDetector gestureDetector;

	private Handler handler;

	public AnimatedTabHostListener(Context context, TabHost tabHost, ListView sipList, ListView wsList, Handler activityHandler) {
		this.tabHost = tabHost;
		this.previousView = tabHost.getCurrentView();

		gestureDetector = new GestureDetector(context, new MyGestureDetector());
		
		this.handler = activityHandler;
	}

	@Override
	public void onTabChanged(String tabId) {
		// arg1 tells the activity whether the tab with id "Tab 1" is now selected (1) or not (0).
		Message msg = new Message();
		msg.what = HomePageActivity.OPTIONMENU_REFRESH;
		if(tabId.equals("Tab 1")){
			msg.arg1 = 1;
		}else{
			msg.arg1 = 0;
		}
		handler.sendMessage(msg);
		
		currentView = tabHost.getCurrentView();
		// Going from tab 0 to tab 2 takes this branch, so content moves right to left; an equal or
		// lower index takes the other branch.
		if (tabHost.getCurrentTab() > currentTab) {
			previousView.setAnimation(outToLeftAnimation());
			currentView.setAnimation(inFromRightAnimation());
		} else {
			previousView.setAnimation(outToRightAnimation());
			currentView.setAnimation(inFromLeftAnimation());
		}
		// Both fields are updated only after the animations are set, so the next change compares
		// against, and slides out, the view shown now.
		previousView = currentView;
		currentTab = tabHost.getCurrentTab();
	}
	
	/**
	 * A fling counts only when it drifts at most 70 px vertically, covers more than 200 px
	 * horizontally and is faster than 300 px per second.
	 */
	class MyGestureDetector extends SimpleOnGestureListener{
		private static final int SWIPE_MIN_DISTANCE = 200;
	    private static final int SWIPE_MAX_OFF_PATH = 70;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	    private int maxTabs;
	    
	    public MyGestureDetector() {
	    	// The tab count is read once, when the outer constructor builds the detector, so tabs
	    	// added later are not counted.
	    	maxTabs = tabHost.getTabContentView().getChildCount();
		}
	    
	    
	    @Override
	    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
	    	int currentTab = 0;
	    	
	        if (Math.abs(downEvent.getY() - moveEvent.getY()) > SWIPE_MAX_OFF_PATH){
	            return false;
	        }
	        // right to left swipe
	        else if (downEvent.getX() - moveEvent.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	// The finger moved left, so the tab after the last one seen by onTabChanged is
	        	// selected, e.g. from 1 to 2.
	        	currentTab = AnimatedTabHostListener.this.currentTab + 1;
	        	AnimatedTabHostListener.this.tabHost.setCurrentTab(currentTab);
	            return true;
	        }
	         // left to right swipe
	        else if (moveEvent.getX() - downEvent.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	currentTab = AnimatedTabHostListener.this.currentTab - 1;
	        	AnimatedTabHostListener.this.tabHost.setCurrentTab(currentTab);
	            return true;
	        }else if (currentTab < 0 || currentTab > maxTabs-1)
	        	return false;
	        
	        tabHost.setCurrentTab(currentTab);
	        
			return super.onFling(downEvent, moveEvent, velocityX, velocityY);
	    }
	}

	private Animation inFromRightAnimation() {
		// Starts one full parent width to the right (+1.0) and ends at its normal place; Y stays
		// unchanged.
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		return setProperties(inFromRight);
	}

	private Animation outToRightAnimation() {
		Animation outToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		return setProperties(outToRight);
	}

	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		return setProperties(inFromLeft);
	}

	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		return setProperties(outtoLeft);
	}

	/**
	 * Shared by all four slides: 240 ms, starting slowly and speeding up.
	 */
	private Animation setProperties(Animation animation) {
		animation.setDuration(ANIMATION_TIME);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}
