/*
 * Makes sure one DLC file exists at storePath/filename. If the file is already there and
 * forceDownload is false, the task finishes at once. Otherwise it checks for a context and a
 * usable connection, downloads with DownloadTask into tmpPath as filename plus ".download", and
 * verifies the checksum when one was given. A verified file is moved into the store path and its
 * checksum is saved in shared preferences. The result is reported through the ITaskCallback, and
 * onFinished is called only when the file is in place.
 */
package com.lantatra.dlc.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.DLC;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.connection.ConnectionStatus;

import java.io.File;
import java.io.IOException;

public class DownloadFileTask implements ITask {
	
	public static final String TYPE = "DownloadFile";

	
	private Context context;
	
	private String dlcUrl;
	
	private String filename;
	
	private String tmpPath;
	
	private String storePath;
	
	/**
	 * When true, the existing-file check is skipped. The seven-argument constructor sets it to
	 * false.
	 */
	private boolean forceDownload;
	
	// should we download if there isn't any wifi connection ?
	private final boolean canUseCellularData;
	
	/**
	 * Expected checksum. When it is null, verification is skipped and updateCachedChecksum writes
	 * nothing.
	 */
	private String checksum;
	
	/**
	 * Only setPriority changes this, so both constructors leave it at 0.
	 */
	private int priority;
	
	@Override
	public int getPriority() {
		return priority;
	}
	
	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public DownloadFileTask(Context context, String filename, String dlcUrl, String storePath, String tmpPath, String checksum, boolean canUseCellularData) {
		this(context, filename, dlcUrl, storePath, tmpPath, checksum, false, canUseCellularData);
	}
	
	public DownloadFileTask(Context context, String filename, String dlcUrl, String storePath, String tmpPath, String checksum, boolean forceDownload, boolean canUseCellularData) {
		this.context = context;
		this.storePath = storePath;
		this.tmpPath = tmpPath;
		this.filename = filename;
		this.dlcUrl = dlcUrl;
		this.checksum = checksum;
		this.forceDownload = forceDownload;
		this.canUseCellularData = canUseCellularData;
	}

	@Override
	public Object getData() {
		// Returns the final location whether or not the file exists yet.
		return new File(storePath, filename);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void execute(final ITaskCallback callback) {
		// Only existence and readability are checked here; an existing file's checksum is not
		// compared.
		if (!forceDownload && fileDownloaded()) {
			callback.onFinished();
		} else {
			
			Extension.debug("dlc - %s doesn't exist locally, downloading...", filename);
			
			if (context == null) {
				Extension.debug("dlc - context not defined");
				callback.onError("Context is null", DLC.NO_CONTEXT_ERROR);
			} else if (!ConnectionStatus.isWifiEnabled(context) && !canUseCellularData) {
				Extension.debug("dlc - wifi connection is not available");
				callback.onError("Wifi connection not available", DLC.NO_WIFI_ERROR);
			} else {
				
				final File file = new File(tmpPath, getTempName());
				
				file.getParentFile().mkdirs();
				
				// The old temp file is deleted, so DownloadTask's Range header starts at
				// "bytes=0-" and any earlier partial bytes are not resumed.
				if (file.exists()) file.delete();
				
				DownloadTask task = new DownloadTask(file.getAbsolutePath(), new DownloadTask.TaskResponse() {
					
					@Override
					public void onCompleted(Boolean response, String errorMessage, int errorCode) {
						Extension.debug("dlc - %s completed. response: %s", filename, response.toString());
						if (response) {
							// If the download reports success but the file is missing or
							// unreadable, execution falls through to onError with DownloadTask's
							// values, which are null and 0 after a successful run.
							if (file.exists() && file.canRead()) {
								boolean validChecksum = true;
								String realChecksum = null;
								try {
									if (checksum != null) {
										realChecksum = Tools.getChecksum(Tools.fileToByteArray(file));
										// The comparison ignores case, so an expected "AB12"
										// matches a computed "ab12".
										validChecksum = checksum.toLowerCase().equals(realChecksum.toLowerCase());
									}
									
									if (validChecksum) {
										persistFile();
										updateCachedChecksum();
										callback.onFinished();
										return;
									} else {
										// On a mismatch the temp file stays in tmpPath, and
										// onError receives DownloadTask's null message and code 0.
										Extension.debug("wrong checksum. current: %s, expected: %s", realChecksum, checksum);
									}
								} catch (OutOfMemoryError oom) {
									// An OutOfMemoryError while building the checksum is reported
									// as the no-space error.
									errorMessage = DLC.NO_SPACE_ERROR_MSG;
									errorCode = DLC.NO_SPACE_ERROR;
									
									Extension.debug(oom.toString());
								} catch (IOException ioe) {
									Extension.warn(ioe.toString());
								}
							}
						}
						
						callback.onError(errorMessage, errorCode);
					}
				});
				task.execute(dlcUrl);
			}	
		}
	}
	
	/**
	 * For example, "img/a.png" becomes "img/a.png.download" under tmpPath.
	 */
	private String getTempName() {
		return filename + ".download";
	}
	
	private boolean fileDownloaded() {
		File external = new File(storePath, filename);
		return external.exists() && external.canRead();
	}
	
	private void persistFile() {
		// This rebuilds the same temp path that execute downloaded into. Any existing target is
		// deleted before the move.
		File simpleDownload = new File(tmpPath, getTempName());
		File persistFile = new File(storePath, filename);
		if (persistFile.exists()) persistFile.delete();

		persistFile.getParentFile().mkdirs();
		Tools.moveFile(simpleDownload, persistFile);
		
		Extension.debug("dlc - %s persist file done at %s", filename, storePath);
	}
	
	private void updateCachedChecksum() {
		if (checksum == null) {
			return;
		}
		
        SharedPreferences preferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The key is the filename and the value is the expected checksum, which matched the
        // computed one when case is ignored.
        editor.putString(filename, checksum);
        editor.commit();
	}

}
