package com.bravorix.PasswordManager.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.bravorix.PasswordManager.DialogListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Runs backup, restore or remove off the UI thread; params[0] picks the command and the callback
 * gets one of the result codes.
 */
public class BackupHelper extends AsyncTask<String, Void, Integer> {

	private Context context;

	private static final String COMMAND_BACKUP = "backupDatabase";
	private static final int BACKUP_SUCCESS = 1;
	private static final int BACKUP_ERROR = 2;

	public static final String COMMAND_RESTORE = "restoreDatabase";
	public static final int RESTORE_SUCCESS = 3;
	public static final int RESTORE_NOFILE_ERROR = 4;

	public static final String COMMAND_REMOVE = "removeBackup";
	public static final int REMOVE_SUCCESS = 5;
	public static final int REMOVE_ERROR = 6;

	private DialogListener callback;
	public BackupHelper(Context context, DialogListener callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Both the live database and the single backup slot sit inside the app's private data
		// directory, as the Context gives it.
		File dbFile = context.getDatabasePath("pm.db");
		File exportDir = new File(context.getApplicationInfo().dataDir, "backup");
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		File backup = new File(exportDir, "db.backup");
		String command = params[0];// 备份命令
		Integer returnMsg = null;
		// Any command that matches none of these leaves returnMsg null, and that null reaches the
		// callback.
		if (command.equals(COMMAND_BACKUP)) { // 备份数据库
			try {
				// A new backup overwrites the previous one, since there is only one backup file.
				backup.createNewFile();
				fileCopy(dbFile, backup);
				returnMsg = BACKUP_SUCCESS;
			} catch (Exception e) {
				returnMsg = BACKUP_ERROR;
			}
		} else if (command.equals(COMMAND_RESTORE)) { // 恢复备份
			try {
				// Restore writes over the live database file with the backup; a missing backup
				// makes the input stream throw, so it reports RESTORE_NOFILE_ERROR.
				fileCopy(backup, dbFile);
				returnMsg = RESTORE_SUCCESS;
			} catch (Exception e) {
				returnMsg = RESTORE_NOFILE_ERROR;
			}
		} else if (command.equals(COMMAND_REMOVE)) { // 删除备份
			try {
				fileRemove(backup);
				returnMsg = REMOVE_SUCCESS;
			} catch (Exception e) {
				returnMsg = REMOVE_ERROR;
			}
		}
		return returnMsg;
	}

	private void fileCopy(File f1, File f2) throws IOException {
		// The input is opened before the output, so a missing source throws before the destination
		// is opened or truncated.
		FileChannel inChannel = new FileInputStream(f1).getChannel();
		FileChannel outChannel = new FileOutputStream(f2).getChannel();
		try {
			// Copies the whole source from offset 0 in a single channel transfer.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	private void fileRemove(File f) throws IOException {
		if (!f.delete()) {
			throw new IOException("Cannot delete " + f);
		}
	}

	/**
	 * Runs on the UI thread, so the callback may update views directly.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (callback != null)
			callback.callback(result);
	}
}
