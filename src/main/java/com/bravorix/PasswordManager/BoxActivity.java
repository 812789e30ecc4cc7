/*
 * Main password list screen. Each row joins table pl with sp on cid, decrypts the stored value and
 * carries a status icon and a distance from the current location. The rows are sorted, and one
 * placeholder row stands in when nothing matches. A long press stores the row in _currentItem and
 * opens ItemDialog. Its edit, soft-delete, re-encrypt and history listeners all act on that item.
 * A click reveals the value and logs the access location. The search button toggles a name filter,
 * and every change sets application.reloadFlag so refreshListView rebuilds the list.
 */
package com.bravorix.PasswordManager;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bravorix.PasswordManager.guide.GuideAlign;
import com.bravorix.PasswordManager.guide.GuideHelper;
import com.bravorix.PasswordManager.guide.GuideItem;
import com.bravorix.PasswordManager.guide.GuideListener;
import com.bravorix.PasswordManager.helper.DBHelper;
import com.bravorix.PasswordManager.helper.LocationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BoxActivity extends CommonActivity implements GuideListener {
	/**
	 * Empty means no filter; a non-empty value also marks the search button as active.
	 */
	public String filter = "";
	/**
	 * Set only by a long press and read by all the dialog listeners below.
	 */
	private PwdItem _currentItem = null;
	private ItemDialog itemDialog = null;
	private SearchKeyDialog searchKeyDialog = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.box);

		//Init
		application.dbHelper.close();
		// Replaces the helper created in BaseActivity.onCreate with one bound to this activity,
		// after closing the old one.
		application.dbHelper = new DBHelper(this);
		// Replaces any location helper CommonActivity.onCreate created, so this screen always gets
		// a fresh one.
		application.locationHelper = new LocationHelper(this, 1000);
        
    	ListView listView = (ListView) findViewById(R.id.listView);
    	listView.setOnItemLongClickListener(
    			new OnItemLongClickListener() {    				
    				@Override
    				public boolean onItemLongClick(AdapterView<?> parent, View view,
    						int position, long id) {
    					// The id comes from the hidden idTextView, filled from the row's "id" key;
    					// the placeholder row yields -1.
    					_currentItem = new PwdItem(Integer.parseInt(((TextView)view.findViewById(R.id.idTextView)).getText().toString()),
    							0, 
    							((TextView)view.findViewById(R.id.pwdTextView)).getText().toString(),
    						    ((TextView)view.findViewById(R.id.desTextView)).getText().toString());
    					// Only stored rows have positive ids, so the placeholder row never opens
    					// the dialog.
    					if(_currentItem.Id > 0){    
  						  itemDialog = new ItemDialog(_this, onItemEditClick, onItemDeleteClick, onItemUpdateClick, onItemHistoryClick);
      					  itemDialog.setOnCancelListener(onItemEditCancel);
      					  
   				            itemDialog.setTitle(getResources().getString(R.string.select_op));
   				            itemDialog.show();
       					}
    					// Returning false reports the long press as not consumed.
    					return false;
    				}
    		      });
    	
    	listView.setOnItemClickListener(new OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			// Swaps the masked view for the real value in this row only; the adapter is not
    			// changed.
    			view.findViewById(R.id.startTextView).setVisibility(View.INVISIBLE);
    			view.findViewById(R.id.pwdTextView).setVisibility(View.VISIBLE);
    			
    			// Skips access logging for the placeholder row, whose id is -1.
    			if(Integer.parseInt(((TextView)view.findViewById(R.id.idTextView)).getText().toString()) > 0){
    				tryUpdateLocation(Integer.parseInt(((TextView)view.findViewById(R.id.idTextView)).getText().toString()));
    			}
    		}});
    	
        showGuide();
	}
	
	private void showGuide(){
		// Shown once; guideCallback sets this flag when the guide finishes.
		if(!application.sharedPreferences.getBoolean("Box_Guide_Showed", false)){
			GuideHelper guideHelper = new GuideHelper(this, this);
			guideHelper.Translate_Time = 100;  
			guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(490, 80), GuideAlign.TopRight,
					this.getString(R.string.guide_search)));
			guideHelper.startGuide(); 
		}
	}
	
    @Override
    public void guideCallback(){
    	SharedPreferences.Editor editor = application.sharedPreferences.edit();
    	editor.putBoolean("Box_Guide_Showed", true);
    	editor.commit();
    }
    
	public void onBoxSetting(View view) {
		this.showSetting(this);
    }
    
    public void onBoxAdd(View view) {
    	this.showAdd(this);
    }
    
    public void onBoxHome(View view) {
    	this.showHome(this);
    }
    
    public void onBoxSearch(View view){
    	// The button toggles: with no filter it opens the search dialog, otherwise it clears the
    	// filter and restores the idle icon.
    	if(this.filter.isEmpty()){
	    	DialogListener onDoSearch = new DialogListener()    {
	    	    public void callback(Object ret)  {
	    	    	filter = ret.toString();
	    	    	// refreshListView does nothing unless reloadFlag is true, so it must be set
	    	    	// before every refresh.
	    	    	application.reloadFlag = true;
	    	    	refreshListView();
	    	    	searchKeyDialog.cancel();
	    	    	
	    	    	// An empty search returns the icon to idle, since no filter is active.
	    	    	if(filter.isEmpty()){
	    	    		((ImageButton)findViewById(R.id.searchButton)).setImageResource(R.drawable.search);
	    	    	}
	    	    }
	    	};
	    	
	    	((ImageButton)findViewById(R.id.searchButton)).setImageResource(R.drawable.searching);
	    	
	    	searchKeyDialog = new SearchKeyDialog(_this, onDoSearch);
	    	searchKeyDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the dialog with no filter active undoes the "searching" icon set
					// before it opened.
					if(filter.isEmpty()){
						((ImageButton)findViewById(R.id.searchButton)).setImageResource(R.drawable.search);
	    	    	}
				}
	    	   });
	    	
	    	searchKeyDialog.setTitle(_this.getString(R.string.search));
	    	searchKeyDialog.show();
    	}
    	else
    	{
    		filter = "";
    		application.reloadFlag = true;
    		refreshListView();
    		((ImageButton)findViewById(R.id.searchButton)).setImageResource(R.drawable.search);
    	}
    }
    
    public void onBoxFeedback(View view) {
    	this.showFeedback(this);
    }
    
    public void onBoxShare(View view) {
    	this.showShare(this);
    }
    
	
	@Override
	public List<HashMap<String, Object>> getData() { 
		// Index 0 marks rows stored under the current cid; index 1 marks the rest and the
		// placeholder.
		int[] imageIds = new int[] {
				R.drawable.safe,
				R.drawable.nosafe
			};
	    List <HashMap < String , Object >>_passwordList = new ArrayList<HashMap<String,Object>>();  
		try{
			// stat=0 keeps only live rows; the join supplies each row's sp.code as code2.
			String sql = "select t1.pid, t1.name,t1.cid,t1.chartype,t1.len,t1.code,t1.lng,t1.lat,t2.code as code2 from pl t1,sp t2 where t1.stat=0 and t1.cid=t2.cid";
			if(!this.filter.isEmpty()){
				// Double the quotes so the filter stays inside the literal
				sql += " and t1.name like \"%" + this.filter.replace("\"", "\"\"") + "%\"";
			}
			Cursor c = application.dbHelper.query(sql);
			
	        while(c.moveToNext()){
	        	HashMap <String,Object> _password = new HashMap<String, Object>();
	        	
	        	// Two-stage decryption: code2 is decrypted with application.secCode, and that
	        	// result is the first argument when decrypting the row's code.
	        	String _p = AESUtils.decrypt(AESUtils.decrypt(application.secCode, c.getString(c.getColumnIndex("code2"))),
	        			                     c.getString(c.getColumnIndex("code")));
		    	
	        	_password.put("id", c.getInt(c.getColumnIndex("pid")));
		    	// Rows under another cid get the second icon and, when a generation rule is
		    	// stored, a regenerated value appended after " => ".
		    	if(c.getInt(c.getColumnIndex("cid")) == application.cid){
		    		_password.put("statusImage", imageIds[0]);
		    	}
		    	else{
		    		_password.put("statusImage", imageIds[1]);
		    		
		    		int _charTypeOrdinal = c.getInt(c.getColumnIndex("chartype"));
			    	int _len = c.getInt(c.getColumnIndex("len"));
			    	
			    	// chartype -1 means no rule is stored; otherwise the ordinal indexes CharSet,
			    	// e.g. 1 selects LowcaseAndNumbers, and len is the requested length.
			    	if(_charTypeOrdinal > -1){
			    		_p += "\n => " + GeneralUtils.format(AESUtils.encrypt(application.code, c.getString(c.getColumnIndex("name"))),
			    				CharSet.values()[_charTypeOrdinal],
			    				_len);
			    	}
		    	}
		    	_password.put("password", _p);
		    	_password.put("describe", c.getString(c.getColumnIndex("name")));
		    	
		    	_password.put("lng", c.getDouble(c.getColumnIndex("lng")));
		    	_password.put("lat", c.getDouble(c.getColumnIndex("lat")));
		    	
		    	_password.put("distance", this.application.locationHelper.getDistance(c.getDouble(c.getColumnIndex("lng")), c.getDouble(c.getColumnIndex("lat"))));
		    	   
		    	_passwordList.add(_password);
		    }
	        c.close();
	        
	        // With no rows a single placeholder is added: id -1, coordinates -999 and distance 0.
	        // data_empty then makes refreshListView use the direct layout.
	        if(_passwordList.size() <= 0){
	        	HashMap <String,Object> _password = new HashMap<String, Object>();
	        	_password.put("id", -1);
	        	_password.put("statusImage", imageIds[1]);
	        	_password.put("password", this.application.getString(R.string.data_invalid));
	        	_password.put("describe", "");
	        	_password.put("lng", -999);
	        	_password.put("lat", -999);
	        	_password.put("distance", 0);
	        	_passwordList.add(_password);
	        	data_empty = true;
	        }
	        else{
	        	data_empty = false;
	        }
	        
	        Collections.sort(_passwordList, new PwdComparator()); 
	    } 
	    catch(Exception e){
	    	this.showToast(_this, this.getResources().getString(R.string.load_data_failed));
	    }
	    return _passwordList;  
	}  	
	
	
	/**
	 * Cancelling refreshes through onResume, but the list rebuilds only if a listener set
	 * reloadFlag first.
	 */
	private OnCancelListener onItemEditCancel = new OnCancelListener() {
	    public void onCancel(DialogInterface dialog) {
	       onResume();//refresh
	    }
	};
	
	private OnClickListener onItemEditClick = new OnClickListener() {			
		@Override
		public void onClick(View view) {		
			 // PwdActivity takes the layout id in "v" and the row id in "id".
			 Intent intent = new Intent(BoxActivity.this, PwdActivity.class);
			 intent.putExtra("v", R.layout.editpwd);
			 intent.putExtra("id", _currentItem.Id);
			 startActivity(intent);
			 itemDialog.cancel();
		}
	};
	
	/**
	 * Soft delete: stat becomes 1, which the query in getData excludes.
	 */
	private OnClickListener onItemDeleteClick = new OnClickListener() {			
		@Override
		public void onClick(View view) {
			ContentValues values = new ContentValues();
			values.put("stat", 1);
			application.dbHelper.update("pl", values, "pid=?", new String[]{""+_currentItem.Id});
			application.reloadFlag = true;
			itemDialog.cancel();
		}
	};
	
	/**
	 * Re-stores a row under the current cid. With no rule (chartype -1) it decrypts the value and
	 * re-encrypts it with application.code. With a rule it regenerates the value from the name and
	 * archives the old row. A row already under the current cid only shows a toast.
	 */
	private OnClickListener onItemUpdateClick = new OnClickListener() {			
		@Override
		public void onClick(View view) {				
			ContentValues values = new ContentValues();	
			
			try{
				Cursor c = application.dbHelper.query("select t1.name,t1.cid,t1.chartype,t1.len,t1.code,t2.code as code2 from pl t1,sp t2 where t1.pid="
						 + _currentItem.Id + " and t1.cid=t2.cid order by t1.pid");
				if(c.moveToNext()){
					if(c.getInt(c.getColumnIndex("cid")) != application.cid){
						if(c.getInt(c.getColumnIndex("chartype")) == -1){
							String _p = AESUtils.encrypt(application.code, AESUtils.decrypt(AESUtils.decrypt(application.secCode, c.getString(c.getColumnIndex("code2"))),
		              	                                   c.getString(c.getColumnIndex("code"))));
							values.put("cid", application.cid);
						    values.put("code", _p);
						}
						else{
							String _p = AESUtils.encrypt(application.code,
									                     GeneralUtils.format(AESUtils.encrypt(application.code, c.getString(c.getColumnIndex("name"))),
									                	                  CharSet.values()[c.getInt(c.getColumnIndex("chartype"))],
									                	                  c.getInt(c.getColumnIndex("len"))));
							values.put("cid", application.cid);
						    values.put("code", _p);
						    //historical
							String sql = "insert into ph (pid,name,cid,chartype,len,code,createtime) select pid,name,cid,chartype,len,code,createtime"
                			+ " from pl where pid="+ _currentItem.Id;
			            application.dbHelper.execSql(sql);
						}
						
						// values holds both cid and code on either branch, so the row is never
						// left with a mismatched key.
						application.dbHelper.update("pl", values, "pid=?", new String[]{""+_currentItem.Id});
						application.reloadFlag = true;
						if(itemDialog != null){
							itemDialog.cancel();
						}
					}
					else{
						showToast(_this, _this.getString(R.string.update_pwd_unneeded));
					}
				}
				else{
					showToast(_this, _this.getString(R.string.update_pwd_failed));
				}
				c.close();
			}
			catch(Exception e){
				showToast(_this, _this.getString(R.string.update_pwd_failed));
			}
			
			// Runs on every path, including the failure toasts, so the dialog closes even when
			// nothing was updated.
			itemDialog.cancel();
		}
	};
	
	private OnClickListener onItemHistoryClick = new OnClickListener() {			
		@Override
		public void onClick(View view) {	
			 Intent intent = new Intent(BoxActivity.this, HistoryActivity.class);
			 // The name sent is the row's description text captured at long-press time.
			 intent.putExtra("pid", _currentItem.Id);
			 intent.putExtra("name", _currentItem.Describe);
			 startActivity(intent);
		}
	};
	
	@Override  
    public void onDestroy() {
	    super.onDestroy();
	    // The dialog exists only once the search button has been pressed.
	    if(searchKeyDialog != null){
	    	searchKeyDialog.dismiss();
	    }
	}
}
