/*
 * Walks the external DLC folder recursively and deletes each file that the given list names. For
 * every deleted file, it removes the shared-preference entry keyed by the file's relative path.
 * The walk runs synchronously inside execute, and onFinished is called once the whole tree has
 * been visited.
 */
package com.lantatra.dlc.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.DLC;
import com.lantatra.dlc.Tools;

import java.io.File;
import java.util.List;

public class RemoveOldFilesTask implements ITask {

	private Context context;
	private List<String> files;
	/**
	 * Set in execute before iterate runs, and used as the base for every relative path.
	 */
	private File root;
	
	private int priority;
	
	@Override
	public int getPriority() {
		return priority;
	}
	
	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public RemoveOldFilesTask(Context context, List<String> files) {
		this.context = context;
		this.files = files;
	}
	
	@Override
	public Object getData() {
		return null;
	}

	@Override
	public String getType() {
		return getClass().getName();
	}

	@Override
	public void execute(ITaskCallback callback) {
		root = Tools.getExternalDLCPath(context);
		iterate(root);
		callback.onFinished();
	}
	
	private void iterate(File folder) {
		File[] files = folder.listFiles();
		
		// listFiles returns null for a path that is not a directory or cannot be read. That folder
		// is logged and skipped.
		if (files == null) {
            Extension.warn("%s.listFiles() returned null", folder.getAbsolutePath());
		} else {
			for (File file : files) {
                if (file.isDirectory()) {
					iterate(file);
				} else {
					String relativePath = Tools.getRelativePath(file, root);
					// A file is removed only when the list holds both its bare name and its
					// relative path as returned by Tools.getRelativePath.
					if (this.files.contains(file.getName()) && this.files.contains(relativePath)) {
                        Extension.debug(relativePath);
                        Extension.debug("Remove old DLC file at: %s", file.getAbsolutePath());
						
						file.delete();
						
				        SharedPreferences preferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
				        SharedPreferences.Editor editor = preferences.edit();
				        // The key is the relative path, which matches DownloadFileTask's checksum
				        // entry when that task's filename is the same relative path.
				        editor.remove(relativePath);
				        editor.commit();
                    }
				}
			}
		}
	}

}
