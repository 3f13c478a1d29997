/*
 * Copies the APK asset with the given name into the external DLC folder, unless a file with that
 * name is already there. onFinished is called on every path, including after an IOException, so a
 * failed copy only logs a warning and is never reported as an error.
 */
package com.lantatra.dlc.task;

import android.content.Context;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.Tools;

import java.io.File;
import java.io.IOException;

public class MovePackageFileTask implements ITask {

	private Context context;
	private String filename;
	private int priority;

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public MovePackageFileTask(Context context, String filename) {
		this.context = context;
		this.filename = filename;
	}
	
	@Override
	public Object getData() {
		return null;
	}

	@Override
	public String getType() {
		// The task type is the class name, unlike DownloadFileTask, which uses a fixed string.
		return getClass().getName();
	}
	
	public void setContext(Context context) {

	}

	@Override
	public void execute(ITaskCallback callback) {
		try {
			File packageFile = new File(Tools.getExternalDLCPath(context), filename);
			if (packageFile.exists()) {
				Extension.debug("Can't move package file %s, already exists at %s", filename, packageFile.getAbsolutePath());
				callback.onFinished();
				return;
			}
			
			// Create the DLC folder and copy the file
			packageFile.getParentFile().mkdirs();
			// The parent folders are created first, so the copy can write into a nested path.
			Tools.copyFile(context.getAssets().open(filename), packageFile, true);
			Extension.debug("Moved file %s from package to %s", filename, packageFile.getAbsolutePath());
		} catch (IOException e) {
			Extension.warn("Can't move package file %s to DLC folder. %s", filename, e.getMessage());
		}
		// This is reached both after a successful copy and after a caught IOException.
		callback.onFinished();
	}

}
