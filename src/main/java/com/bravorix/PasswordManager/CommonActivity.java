/*
 * Abstract base for list screens. Subclasses supply rows through getData, and refreshListView
 * binds them to R.id.listView only while application.reloadFlag is set. onStart sets that flag and
 * each successful refresh clears it. The class also creates the location helper if missing, starts
 * ShareSDK and provides navigation and share helpers. tryUpdateLocation logs each access with a
 * position into pa and stores the median of the valid recorded positions back into pl.
 */
package com.bravorix.PasswordManager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bravorix.PasswordManager.helper.LocationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class CommonActivity extends BaseActivity{	
    /**
     * Set by getData; when true the direct layout shows the placeholder text.
     */
    protected boolean data_empty = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(application.locationHelper == null){
			application.locationHelper = new LocationHelper(this, 1000);
		}
        ShareSDK.initSDK(this, application.shareKey);
	}

	
	public abstract List<HashMap<String,Object>> getData();
	
	@Override
	protected void onResume() {		
		super.onResume();
		// Only the first activity to resume sees the flag, since it is cleared here before
		// finishing.
		if(application.exitFlag){
			application.exitFlag = false;
			finish();
		}
		else{
			refreshListView(); 
		}
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
	}
	
	@Override
	protected void onStart() {		
		super.onStart();
		// Forces a rebuild whenever the screen becomes visible again.
		application.reloadFlag = true; 
	}
	
	public void refreshListView(){
		if(application.reloadFlag){
		    ListView mListView = (ListView)findViewById(R.id.listView);
		    // getData runs as the first argument, before the layout choice, so data_empty already
		    // reflects this load.
		    SimpleAdapter simpleAdapter = new SimpleAdapter(this,getData(),
		    		(application.showPwdDirectly || data_empty) ? 
		    				R.layout.pwditemdirectly : R.layout.pwditem,
		    				new String[]{"id", "statusImage","password","describe"},  
		                new int[]{R.id.idTextView, R.id.statusImageView,R.id.pwdTextView,R.id.desTextView});  
		    mListView.setAdapter(simpleAdapter);
		    application.reloadFlag = false; 
		}
	
	}
	
	public void showSetting(Activity content){
		Intent intent = new Intent(content, SettingActivity.class);  
        content.startActivity(intent);
	}
	
	public void showAdd(Activity content){
		 Intent intent = new Intent(content, PwdActivity.class);
		 intent.putExtra("v", R.layout.addpwd);
		 content.startActivity(intent);
	}
	
	protected void showHome(Activity content){
		content.finish();
	}
	
	protected void showBox(Activity content){
		Intent intent = new Intent(content, BoxActivity.class);  
        content.startActivity(intent); 
        // Unless the caller is HomeActivity, this activity (not content) finishes after the box
        // screen starts.
        if(!content.getClass().getName().equals("com.bravorix.PasswordManager.HomeActivity")){
        	this.finish();
        }
	}
	
	protected void showFeedback(Activity content){
		Intent intent = new Intent(content, FeedbackActivity.class);  
        content.startActivity(intent);
	}
	
	protected void showShare(Activity content){
 		    OnekeyShare oks = new OnekeyShare();
 		    oks.disableSSOWhenAuthorize();
 		    oks.setTitle(getString(R.string.share_title));
 		    oks.setTitleUrl(getString(R.string.share_url)); 
 		    oks.setText(getString(R.string.share_content));
 		    oks.setUrl(getString(R.string.share_url));
 		    oks.setComment(getString(R.string.share_comment));
 		    oks.setSiteUrl(getString(R.string.share_url));
 		    oks.setImageUrl(getString(R.string.share_image));
 		    oks.show(content);

		// Success and error toasts append the platform name; cancellation is ignored.
		oks.setCallback(new PlatformActionListener(){
			@Override
			public void onComplete(Platform platform, int i, HashMap<String, Object> res) {
				showToast(content,content.getString(R.string.succeed) + platform.getName());
			}

			@Override
			public void onError(Platform platform, int i, Throwable t) {
				showToast(content,content.getString(R.string.fail) + platform.getName());
			}

			@Override
			public void onCancel(Platform platform, int i) {
 			}});
	}

	/**
	 * Every call inserts an access row into pa with a timestamp and the current fix, or -999 for
	 * both coordinates when there is no fix.
	 */
	protected void tryUpdateLocation(int pid){
		ContentValues values = new ContentValues();
		values.put("pid", pid);
		values.put("accesstime", new Date().getTime());
		
		if(application.locationHelper.Type > 0 && application.locationHelper.Current != null){
			values.put("lng", application.locationHelper.Current.getLongitude());
			values.put("lat", application.locationHelper.Current.getLatitude());
		}
		else{
			values.put("lng", -999d);
			values.put("lat", -999d);
		}
 		
		application.dbHelper.insert("pa", values);
		
		//Calculate the new location
		List<Double> lngs = new ArrayList<Double>();
		List<Double> lats = new ArrayList<Double>();
		// The > -999.0 bounds drop the no-fix rows.
		Cursor c = application.dbHelper.query("select lng,lat from pa where pid=" + pid + " and lng > -999.0 and lat > -999.0 order by id");
		 while(c.moveToNext()){
		     lngs.add(c.getDouble(c.getColumnIndex("lng")));
		     lats.add(c.getDouble(c.getColumnIndex("lat")));
		    }	
		 c.close();
		 
		 // Longitudes and latitudes are sorted separately, so the chosen point may not be one that
		 // was actually recorded.
		 Collections.sort(lngs);
		 Collections.sort(lats);
		 
		 if(lngs.size() > 0 && lats.size() > 0){
			 // Median by index size/2: sorted longitudes [10, 12, 30] give index 1, which is 12.
			 // With four values, index 2 picks the upper middle.
			 double new_lng = lngs.get(lngs.size() / 2);
			 double new_lat = lats.get(lats.size() / 2);
			 
			 application.dbHelper.execSql("update pl set lng=" + new_lng + ",lat=" + new_lat + " where pid=" + pid);
		 }
	}
}
