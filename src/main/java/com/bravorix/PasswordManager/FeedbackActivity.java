/*
 * Collects a name, email and description from the feedback form and posts them, together with
 * fixed password and product fields, to a feedback endpoint on a background thread. The submit
 * click copies the three inputs into shared fields and runs validate(). Only then does it start a
 * ProcessFeedback task, which reads those fields off the UI thread and shows a progress dialog
 * around the post. A successful post closes the screen, while a failure leaves it open so the user
 * can send again.
 */
package com.bravorix.PasswordManager;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravorix.PasswordManager.feedback.DialogUtil;
import com.bravorix.PasswordManager.feedback.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends BaseActivity {
    /**
     * Read once per instance from the pm.feedbackUrl system property; the literal is used only
     * when that property is unset.
     */
    private final String _FEEDBACK_URL = System.getProperty("pm.feedbackUrl", "http://203.0.113.10:800/pm/feedback.ashx");
    private final String _PASSWORD = "FEEDBACK_PASSWORD_PLACEHOLDER";
    private final String _PRODUCT = "pm";
    // Progress Dialog
	private ProgressDialog pDialog;
    JSONParser jsonParser = new JSONParser();

	private TextView tv_head;
	ImageButton upback;
	/**
	 * Written by the submit click on the UI thread before the task starts and read by
	 * doInBackground, so they must be set before execute() is called.
	 */
	String inputName,inputEmail,inputDesc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		tv_head = (TextView) this.findViewById(R.id.headTextView);
		tv_head.setText(getString(R.string.feedback_title));
		//back
        upback = (ImageButton) this.findViewById(R.id.backImageButton);
    	upback.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			FeedbackActivity.this.finish();
    		}
    	});

		Button btnCreateProduct = (Button) findViewById(R.id.btnCreateProduct);
		btnCreateProduct.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// sending the feedback in background thread
				inputName = ((EditText) findViewById(R.id.inputName)).getText().toString();
				inputEmail = ((EditText) findViewById(R.id.inputEmail)).getText().toString();
				inputDesc = ((EditText) findViewById(R.id.inputDesc)).getText().toString();
				if(validate()){
					new ProcessFeedback().execute();
				}
			}
		});
	}

	/**
	 * Only the description is required: an empty or whitespace-only description shows a dialog and
	 * blocks the post, while an empty name or email is sent as is.
	 */
	private boolean validate() {
		boolean result;
		
		if (inputDesc.trim().equals("")){
			DialogUtil.showDialog(this, getString(R.string.feedback_is_empty), false);
			result = false;
		}else{
			result = true;
		}
		
		return result;
	}

	/**
	 * Background Async Task to send the feedback
	 * */
	class ProcessFeedback extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(FeedbackActivity.this);
			pDialog.setMessage(getString(R.string.feedback_is_process));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Posting the feedback
		 * */
		protected String doInBackground(String... args) {
			// Five form fields are sent, and the password and product values are the same for
			// every request.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
	       params.add(new BasicNameValuePair("password", _PASSWORD));
	       params.add(new BasicNameValuePair("product", _PRODUCT));
	       params.add(new BasicNameValuePair("name", inputName));
	       params.add(new BasicNameValuePair("email", inputEmail));
	       params.add(new BasicNameValuePair("description", inputDesc));

	       // posting the feedback to the url
	       try {
	    	   // Success means only that no exception was thrown; the response returned by the
	    	   // parser is not examined here.
	    	   jsonParser.makeHttpRequest(_FEEDBACK_URL, "POST", params);
	       } catch (Exception e) {
	           e.printStackTrace();
	           // The exception text becomes the task result, which onPostExecute treats as
	           // failure; null signals success.
	           return e.toString();
	       }

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String error) {
			// dismiss the dialog once done; a failed post (non-null result) keeps the form open
			showToast(FeedbackActivity.this, getString(error == null ? R.string.feedback_succeed : R.string.op_failed));
			pDialog.dismiss();
			if (error == null)
				finish();
		}
	}
}
