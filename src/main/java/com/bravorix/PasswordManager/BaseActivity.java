/*
 * Base activity for the app's screens, holding setup shared by every screen and registration
 * handling. Each onCreate binds the shared PmApplication and its private SharedPreferences. It
 * stores the installed version name when it differs from the saved one, and creates the
 * application-wide DBHelper and loads settings the first time. saveRegister keeps an activation
 * code both in preferences and in a register.info file on external storage. checkRegister reads
 * preferences first and falls back to that file. onDestroy releases the application-wide location
 * and database helpers.
 */
package com.bravorix.PasswordManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.bravorix.PasswordManager.helper.DBHelper;
import com.bravorix.PasswordManager.helper.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class BaseActivity extends Activity {
	/**
	 * Lets anonymous listeners in subclasses reach the activity, since inside them `this` is the
	 * listener.
	 */
	protected BaseActivity _this;
	protected PmApplication application;
	protected final String PRODUCT_PACKAGE_NAME = "com.bravorix.PasswordManager";
	public final String PRODUCT_NAME = "PasswordManager";
	public final double PRODUCT_PRICE = 9.99d;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _this = this;

    	application = (PmApplication) this.getApplication();
        // Reassigned on every activity creation, so subclasses can read
        // application.sharedPreferences as soon as super.onCreate returns.
        application.sharedPreferences = this.getSharedPreferences(PRODUCT_PACKAGE_NAME, Context.MODE_PRIVATE);

    	PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        
        try {
        	packageInfo = packageManager.getPackageInfo(PRODUCT_PACKAGE_NAME, 0);
        	// On a first run the stored "Version" defaults to "", which never equals a real
        	// versionName, so the version gets recorded.
        	if(!application.sharedPreferences.getString("Version", "").equals(packageInfo.versionName)){
        		//Reset SharedPreferences
        		this.resetSharedPreferences(packageInfo.versionName);
        	}
        } catch (Exception e) {
        	// A failed package lookup only skips the version check; packageInfo is not read again
        	// after this block.
        	packageInfo=null;
        }

        //Init DB
        if(application.dbHelper == null){
    		application.dbHelper = new DBHelper(this);
    		application.loadSetting();
    	}
	} 

	/**
	 * Writes only the "Version" key; no other preference is cleared.
	 */
	private void resetSharedPreferences(String v){
		this.setSharedPreferencesString("Version", v);		
	}
	
	protected void setSharedPreferencesString(String key, String value){
		SharedPreferences.Editor editor = application.sharedPreferences.edit();
		editor.putString(key, value);
		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
	}
	
	public void saveRegister(String code){
		this.setSharedPreferencesString("ActivateCode", code);
		// The ".pmm" argument and "register.info" name must match restoreRegister, which reads the
		// same path back.
		FileHelper fileHelper = new FileHelper(this._this, ".pmm");
		String fileName = fileHelper.getSDFilePath("register.info");
		try{
			// When external storage is not mounted the code is kept only in preferences.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
				File file = new File(fileName);  
				RandomAccessFile raf = new RandomAccessFile(file, "rw");  
				// Seeking to the current length appends, so repeated saves concatenate codes in
				// the file rather than replacing them.
				raf.seek(file.length());  
				raf.write(code.getBytes());  
				raf.close();
			}
		 }catch(Exception e){
			 // A file failure is only logged; the preference written above stays set.
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Returns "Unregister" when storage is unmounted or any read fails; otherwise it returns every
	 * line joined with no separator.
	 */
	protected String restoreRegister(){
		FileHelper fileHelper = new FileHelper(this._this, ".pmm");
		String fileName = fileHelper.getSDFilePath("register.info");
		String regStr = "Unregister";
		try{
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ 

				FileInputStream inputStream = new FileInputStream(fileName);
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder sb = new StringBuilder(""); 
	            String line=null; 
	            while((line=br.readLine())!=null){ 
	            	sb.append(line);
	            } 
	            regStr = sb.toString();  
			}
		 }catch(Exception e){
			 e.printStackTrace();
			 return "Unregister";
		 }
		return regStr;
	}
	
	public PmApplication getApplicationInstance(){
		return this.application;
	}

	/**
	 * Returns null when the package lookup throws.
	 */
	public PackageInfo getPackageInfo(){
		PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        
        try {
        	packageInfo = packageManager.getPackageInfo(PRODUCT_PACKAGE_NAME, 0);
        } catch (Exception e) {
        	packageInfo=null;
        }
        return packageInfo;
	}
	
	/**
	 * Example: a stored "ActivateCode" of "Unregister" (the default) triggers the file fallback,
	 * and only an exact match with GeneralUtils.getActivateCode() returns true.
	 */
	public boolean checkRegister(){
		String activateCode = this.application.sharedPreferences.getString("ActivateCode", "Unregister");
		if(activateCode.equals("Unregister")){
			activateCode = this.restoreRegister();
		}

		return activateCode.equals(GeneralUtils.getActivateCode());
	}
	
	protected void showToast(Activity content, int resourceId){
		showToast(content, content.getString(resourceId));
	}
	
	protected void showToast(Activity content, String string){
    	Toast.makeText(content, string,
        Toast.LENGTH_SHORT).show();
	}
	
	@Override
    public void onDestroy() {
	    super.onDestroy();
	    // These helpers live on the application, so destroying any one activity closes the shared
	    // database helper.
	    if(application.locationHelper != null){
	    	application.locationHelper.destroy();
	    }
	    if(application.dbHelper != null){
    		application.dbHelper.close(); 
	    }
	}
}
