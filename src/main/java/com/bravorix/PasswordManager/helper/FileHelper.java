/*
 * Resolves file names inside one folder under the external storage root. The folder is created
 * only when a path is first requested. Files are copied or deleted by full path.
 */
package com.bravorix.PasswordManager.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Files in one folder on external storage, and copies between paths.
 */
public class FileHelper {

	private File folder;

	public FileHelper(Context context, String folder) {
		this.folder = new File(Environment.getExternalStorageDirectory(), folder);
	}

	public String getSDFilePath(String name) {
		// The folder is made here rather than in the constructor, so it is created on disk only
		// once a path is asked for.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, name).getPath();
	}

	public void copyFile(String from, String to) {
		try (FileChannel in = new FileInputStream(from).getChannel();
			 FileChannel out = new FileOutputStream(to).getChannel()) {
			// Copies the whole source from offset 0; the output stream truncates or creates the
			// target, and an IOException is only printed, so the caller gets no failure signal.
			in.transferTo(0, in.size(), out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void deleteFile(String path) {
		// The boolean result of delete is not checked, so a missing file passes without notice.
		new File(path).delete();
	}
}
