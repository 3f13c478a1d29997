/*
 * Builds and runs the task queue for one DLC: deleting files dropped since the backup manifest,
 * downloading files whose recorded checksum does not match, and moving files from the manifest's
 * "bak" list. init loads the tasks from an already-loaded manifest, and start schedules a Timer
 * tick using the shared FILES delay. Each tick runs the head task, whose callback removes it and
 * schedules the next tick, so only one task runs at a time. A failure with a message drops the
 * task, while a failure without a message is retried up to allowedFilesRetries times. Priorities
 * set by setFilesPriority re-sort the queue before the next task runs.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.task.DownloadFileTask;
import com.lantatra.dlc.task.ITask;
import com.lantatra.dlc.task.ITaskCallback;
import com.lantatra.dlc.task.MovePackageFileTask;
import com.lantatra.dlc.task.RemoveOldFilesTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DLCQueueManager {

	private static final String TAG = "DLCQueueManager";
	
	/**
	 * Set while a task executes, so a timer tick does not start a second task.
	 */
	private boolean processingTask;
	private boolean isPaused;
	private boolean canUseCellularData;
	private DLCManifest manifest;
	private Context context;
	/**
	 * Counts consecutive failures that have no message; it is reset on success, on start, and when
	 * a task is aborted.
	 */
	private int filesRetries;
	private List<ITask> tasks = new ArrayList<ITask>();
	private int allowedFilesRetries;
	private Timer timer;
	private QueueHandler handler;

	/**
	 * Lower values run earlier after sorting, so removal tasks at -10 sort ahead of move tasks at
	 * 10.
	 */
	private static final int PRIORITY_REMOVE_OLD_FILES = -10;
	private static final int PRIORITY_MOVE_PACKAGE_FILES = 10;
	private Map<String, FileDownloadPriority> filesDownloadPriority = new HashMap<String, FileDownloadPriority>();
	private boolean evaluatePriorities;
	
	public interface QueueHandler {
		void onFileError(File file, String message, int errorCode);
		void onFileFinished(File file);
		void onDLCFinished();
		void onAllowedFilesRetriesReached();
	}
	
	public DLCQueueManager(Context context, int allowedFilesRetries, boolean canUseCellularData) {
		this.context = context;
		this.allowedFilesRetries = allowedFilesRetries;
		this.canUseCellularData = canUseCellularData;
		resetFilesRetriesCounter();
	}
	
	public void resetFilesRetriesCounter() {
		this.filesRetries = 0;
	}
	
	public boolean allowedFilesRetriesReached() {
		return filesRetries >= allowedFilesRetries;
	}
	
	/**
	 * Must be called before start with a manifest whose data is loaded, since getContentUrl and
	 * getDlcFiles read it directly.
	 */
	public void init(DLCManifest manifest) {
		this.manifest = manifest;
		
		loadTasks();
		
		Extension.debug("dlc queue - total tasks loaded: %d", tasks.size());
	}
	
	public void setHandler(QueueHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Names that do not resolve inside the DLC folder are dropped. The removal task is still
	 * queued even if the list ends up empty.
	 */
	private void removeOldFiles() {
		List<String> bakFiles = manifest.getFilesToDelete();
		if (bakFiles != null) {
			String dlcPath = Tools.getExternalDLCPath(context).getAbsolutePath();
			for (Iterator<String> iterator = bakFiles.iterator(); iterator.hasNext();) {
				String filename = iterator.next();
				if (!isInsideFolder(dlcPath, filename)) {
					Extension.debug("skipping file outside dlc folder: %s", filename);
					iterator.remove();
				}
			}
			ITask delFileTask = new RemoveOldFilesTask(context, bakFiles);
			delFileTask.setPriority(PRIORITY_REMOVE_OLD_FILES);
			tasks.add(delFileTask);
		}
	}
	
	private void loadTasks() {
		removeOldFiles();
		
		String destination = Tools.getExternalDLCPath(context).getAbsolutePath();
		String tempDestination = Tools.getExternalDLCTempPath(context).getAbsolutePath();
		
		String contentUrl = manifest.getContentUrl();
		
		Extension.debug("dlc content url: %s", contentUrl);

		// load download tasks
		for(Map<String, String> dlcFile : manifest.getDlcFiles()) {
			
			String name = dlcFile.get("name");
			// The name must resolve under both the destination and the temp folder, so a name such
			// as "../x" is skipped.
			if (!isInsideFolder(destination, name) || !isInsideFolder(tempDestination, name)) {
				Extension.debug("skipping file outside dlc folder: %s", name);
				continue;
			}
			File file = new File(destination, name);
			String expectedChecksum = dlcFile.get("checksum");
		
			// check file exists and has correct checksum
			if (file.exists() && file.canRead() && checksumMatches(name, expectedChecksum)) {
				continue;
			}
			
			String urlname = dlcFile.get("urlname");
			// urlname changes only the remote path; the local file keeps the manifest name.
			DownloadFileTask downloadFileTask = new DownloadFileTask(context, name, contentUrl + (urlname != null ? urlname : name), destination, tempDestination, expectedChecksum, true, canUseCellularData);
			tasks.add(downloadFileTask);
		}
		
		// load move tasks
		List<String> bakFiles = manifest.getBakFiles();
		if (bakFiles != null) {
			for (String filename : bakFiles) {
				if (!isInsideFolder(destination, filename)) {
					Extension.debug("skipping file outside dlc folder: %s", filename);
					continue;
				}
				ITask movePackageFileTask = new MovePackageFileTask(context, filename);
				movePackageFileTask.setPriority(PRIORITY_MOVE_PACKAGE_FILES);
				tasks.add(movePackageFileTask);
			}
		}
		
		// Priorities set before init are applied here; if they are set later, processTask applies
		// them on a later tick.
		if (this.evaluatePriorities) {
			this.evaluatePriorities = false;
			processPriorities();
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks. The separator is added so that "/a/dlc" does not
	 * accept "/a/dlc2/x", and a name that resolves to the folder itself fails the test.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		if (name == null) {
			return false;
		}
		try {
			String base = new File(folder).getCanonicalPath();
			String path = new File(folder, name).getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Compares, ignoring case, against the checksum recorded in preferences under the file name,
	 * so "ABC" matches "abc". A missing record counts as a mismatch.
	 */
	private boolean checksumMatches(String filename, String expectedChecksum) {
		if (expectedChecksum != null) {
			SharedPreferences preferences = this.context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
			if (preferences.contains(filename)) {
				String currentChecksum = preferences.getString(filename, null);
				currentChecksum = currentChecksum.toLowerCase();
				
				boolean match = expectedChecksum.toLowerCase().equals(currentChecksum);
				if (!match) {
					Extension.debug("existing file %s wrong checksum. current: %s, expected: %s", filename, currentChecksum, expectedChecksum);
					return false;
				}
			} else {
				Extension.debug("file %s no cached checksum", filename);
				return false;
			}
				
		}
		
		return true;
	}

	public void start() {
		resetFilesRetriesCounter();
		scheduleTimer();
	}
	
	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Each call cancels the previous Timer and creates a new one, with the delay taken from the
	 * FILES delay that SharedDelayHandler tracks; successes and aborted tasks reset that delay.
	 */
	private void scheduleTimer() {
		if (timer != null) {
			timer.cancel();
		}
		
		int nextDelay = SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES);
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!processingTask) {
					processTask(0);	
				}
			}
		}, nextDelay);
		
		Extension.debug("scheduled task delay: %d", nextDelay);
	}
	
	private void printTasks() {
		for(ITask task : tasks) {
			Extension.debug("(%s) %s", task.getType(), task.getData());
		}
	}
	/**
	 * For each priority entry, only the first DownloadFileTask whose filename contains that string
	 * gets the priority. The list is then sorted ascending, and Collections.sort is stable, so
	 * tasks with equal priority keep their order.
	 */
	private void processPriorities() {
		Extension.debug("before process priorities");
		printTasks();
		
		for(FileDownloadPriority filePriority : this.filesDownloadPriority.values()) {
			Extension.debug("processing priority %s", filePriority.getFilename());
			boolean found = false;
			for(Iterator<ITask> iterator = tasks.iterator(); iterator.hasNext() && !found;) {	
				ITask task = iterator.next();
	
				if (task instanceof DownloadFileTask && ((DownloadFileTask)task).getFilename().contains(filePriority.getFilename())) {
					task.setPriority(filePriority.getPriority());
					found = true;
				}
			}
		}
		
		Collections.sort(tasks, new Comparator<ITask>() {
			@Override
			public int compare(ITask t1, ITask t2) {
				return t1.getPriority() - t2.getPriority();
			}
		});
		
		Extension.debug("after process priorities");
		printTasks();
	}
	private void processTask(int delayCount) {
		// A paused tick returns without rescheduling, so nothing runs until start or another
		// scheduleTimer call.
		if (isPaused) {
			Extension.debug("dlc queue is paused");
			return;
		}
		

		if (evaluatePriorities) {
			synchronized(tasks) {
				processPriorities();
			}
		}
		
		if (tasks.size() > 0) {
			processingTask = true; 
			// The task stays at the head while it runs, and the callbacks remove it with indexOf,
			// so a re-sort in the meantime does not remove a different task.
			final ITask task = tasks.get(0);
			
			Extension.debug("dlc queue - processing task type: %s", task.getType());
			task.execute(new ITaskCallback() {
				@Override
				public void onFinished() {
					resetFilesRetriesCounter();
					SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
					
					Extension.debug("dlc queue - task finished succesfully");
					ITask finishedTask = tasks.remove(tasks.indexOf(task));

					if (handler != null && DownloadFileTask.TYPE.equals(finishedTask.getType())) {
						handler.onFileFinished((File)finishedTask.getData());
					}

					processingTask = false;
					scheduleTimer();
				}
				@Override
				public void onError(String message, int errorCode) {
					// A null message marks a retryable failure; a non-null message drops the task.
					processingTask = false;	
					
					if (message != null) {
						Extension.debug("dlc queue - task failed - aborting");
						resetFilesRetriesCounter();
						SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
						ITask failedTask = tasks.remove(tasks.indexOf(task));
						
						if (handler != null && DownloadFileTask.TYPE.equals(failedTask.getType())) {
							handler.onFileError((File)failedTask.getData(), message, errorCode);
							// After a failed download is reported, no next tick is scheduled, so
							// the queue stops. A failed task of any other type is dropped and the
							// queue continues.
							return;
						}
					} else {
						// With allowedFilesRetries 3, failures one to three raise the counter from
						// 0 to 3, and the fourth sees 3 >= 3 and stops.
						if (filesRetries >= allowedFilesRetries) {
							SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);

							Extension.debug("dlc queue - task failed - file retries reached");
							
							if (handler != null) {
								handler.onAllowedFilesRetriesReached();
							}
							
							return;
						}
						Extension.debug("dlc queue - task failed - retrying");
						filesRetries++;
					}
					
					scheduleTimer();
				}
			});
		} else {
			// timer is non-null here because processTask only runs from a timer tick.
			timer.cancel();
			if (handler != null) handler.onDLCFinished();
		}
	}

	public void setPause(boolean isPaused) {
		this.isPaused = isPaused;
	}

	/**
	 * The whole map is replaced, and it is applied lazily on the next loadTasks or tick.
	 */
	public void setFilesPriority(Map<String, FileDownloadPriority> filesDownloadPriority) {
		this.filesDownloadPriority = filesDownloadPriority;
		
		this.evaluatePriorities = true;
	}
}
