/*
 * Turns name/value pairs into one URL-encoded form string. It sends that string either as the body
 * of a POST or appended to the URL as a query. It then reads the whole reply as a single JSON
 * object, so any transport, encoding or JSON error reaches the caller as an exception.
 */
package com.bravorix.PasswordManager.feedback;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

public class JSONParser {

	/**
	 * Sends params form-encoded ("POST") or in the query ("GET") and parses the answer as JSON.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (NameValuePair param : params) {
			// The separator goes before every pair except the first, so two pairs give "a=1&b=2"
			// with no trailing ampersand.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		HttpURLConnection connection;
		// Only the exact, case-sensitive string "POST" takes this branch; any other method string
		// sends the pairs in the query.
		if (method.equals("POST")) {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
		} else {
			// With an empty list the URL still gets a bare "?" at its end.
			connection = (HttpURLConnection) new URL(url + "?" + form).openConnection();
		}
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter makes the whole stream one token; an empty reply leaves no
			// token, so next() throws instead of returning text.
			return new JSONObject(scanner.useDelimiter("\\A").next());
		}
	}
}
