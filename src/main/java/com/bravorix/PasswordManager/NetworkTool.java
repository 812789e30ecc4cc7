package com.bravorix.PasswordManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class NetworkTool {

	/**
	 * The body of an HTTP GET of url, or "" when the call fails.
	 */
	public static String getContent(String url) {
		try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole stream as one token. An empty body
			// gives "".
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		} catch (Exception e) {
			return "";
		}
	}
}
