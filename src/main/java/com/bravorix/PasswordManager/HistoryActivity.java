/*
 * Lists the stored password history for one item, chosen by the pid extra, and decrypts each entry
 * through a two-step key chain. The list is rebuilt in onResume only when the application-wide
 * reloadFlag is set. onStart sets that flag, so the query runs again whenever the screen returns
 * from a stopped state. Clearing deletes the item's history rows after confirmation and then
 * closes the screen.
 */
package com.bravorix.PasswordManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HistoryActivity extends BaseActivity {

	private int pid = 0;
	private String describe = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra leaves pid at 0, so both the query and the clear statement then target
		// pid 0.
		pid = intent.getIntExtra("pid",0);
		describe = intent.getStringExtra("name");

		setContentView(R.layout.history);

		TextView headTextView = (TextView) this.findViewById(R.id.headTextView);
		headTextView.setText(getString(R.string.history) + " [" + describe + "]");

		ImageButton backImageButton = (ImageButton) this.findViewById(R.id.backImageButton);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HistoryActivity.this.finish();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		refreshListView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		application.reloadFlag = true;
	}

	public void refreshListView() {
		if (application.reloadFlag) {
			ListView mListView = (ListView) findViewById(R.id.historyListView);
			SimpleAdapter simpleAdapter = new SimpleAdapter(this,
					getData(), R.layout.historyitem, new String[] {
							"createtime", "password" }, new int[] {
							R.id.historyCreatetime, R.id.historyPassword });

			mListView.setAdapter(simpleAdapter);
			// Clearing the flag means a resume without a preceding onStart keeps the current
			// adapter.
			application.reloadFlag = false;
		}
	}

	public void onHistoryOk(View v) {
		finish();
	}

	public void onHistoryClear(View v) {
		new AlertDialog.Builder(this).
				setTitle(getString(R.string.alert)).
				setMessage(getString(R.string.history_clear_realy)).
				setPositiveButton(this.getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// pid is an int, so it adds only digits to the statement. The screen
						// closes after the delete rather than refreshing the list.
						String sql = "delete from ph where pid="+pid;
						application.dbHelper.execSql(sql);
						finish();
					}
				}).show();
	}

	private List<HashMap<String, Object>> getData() {
		List<HashMap<String, Object>> _passwordList = new ArrayList<HashMap<String, Object>>();

		try {
			// Each history row in ph is joined to the sp row with the same cid, whose code is
			// decrypted below to serve as that row's key.
			String query = "select t1.createtime, t1.code,t2.code as code2 from ph t1," +
					"sp t2 where t1.pid="+pid+" and t1.cid=t2.cid";
			Cursor c = application.dbHelper.query(query);

			while (c.moveToNext()) {
				// code2 is decrypted with application.secCode, and that result is passed as the
				// first argument when decrypting the row's own code, giving the shown password.
				HashMap<String, Object> _password = new HashMap<String, Object>();
				//双重解密密码
				String _p = AESUtils.decrypt(AESUtils.decrypt(application.secCode, c.getString(c
						.getColumnIndex("code2"))), c.getString(c
						.getColumnIndex("code")));

				// createtime is stored as a Long, which SimpleAdapter shows as its decimal text.
				_password.put("createtime", c.getLong(c
						.getColumnIndex("createtime")));
				_password.put("password", _p);
				_passwordList.add(_password);
			}
			c.close();

			Collections.sort(_passwordList, new PwdComparator());  
			
		} catch (Exception e) {
			// On any failure the rows read so far are returned unsorted, and the toast is the only
			// signal.
			showToast(this, getResources().getString(R.string.load_data_failed));
		}

		return _passwordList;
	}

}
