/*
 * Resolves where one DLC's manifest comes from, loads it into a map, and answers questions about
 * the files it lists. The constructor reads the config keys first and then falls back to
 * application meta-data for the server base URL and the full-version flag. load() takes one of
 * three sources: an inline manifest from the game config, a download when forced or when the
 * stored app version differs, or the local file. Each source reports through ManifestCallback and
 * updates the initializing and initialized flags. Before the persisted manifest is overwritten it
 * is copied once to a .bak file, so getFilesToDelete can compare the old and new file lists until
 * deleteBakFiles removes that copy.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.service.DownloaderService;
import com.lantatra.dlc.task.DownloadFileTask;
import com.lantatra.dlc.task.ITaskCallback;
import com.lantatra.json.JSONTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCManifest {

	private DownloaderService context;
	private String id;
	private String baseUrl;
	/**
	 * Prefix only: getDlcVersionKey appends the DLC id, so each DLC keeps its own stored app
	 * version in the shared preferences.
	 */
	private final String DLC_VERSION_KEY = "dlc_manifest_version";
	private JSONObject config;
	/**
	 * Defaults to true, so the app version segment goes into every URL unless the config sets
	 * addVersion to false.
	 */
	private boolean addVersion = true;
	private boolean useFullVersion;
	private final boolean canUseCellularData;
	
	// loaded manifest data
	private Map<String, Object> data;
	
	// initialization process
	private boolean initializing;
	private boolean initialized;
	private ManifestCallback manifestCallback;

	/**
	 * Config is read before application info, because loadApplicationInfoParams only uses
	 * meta-data for values that the config did not supply.
	 */
	public DLCManifest(DownloaderService context, String id, JSONObject config, boolean canUseCellularData) throws InitializationException {
		this.context = context;
		this.id = id;
		this.config = config;
		this.canUseCellularData = canUseCellularData;
		Extension.debug("dlc id is %s", this.id);
		Extension.debug("config=%s", config != null ? config.toString() : "null");
		loadConfigParams();
		
		loadApplicationInfoParams();
	}

	public File getFile() {
		return new File(Tools.getExternalDLCBasePath(context), getPersistedManifestName());
	}
	public File getBakFile() {
		return new File(Tools.getExternalDLCBasePath(context), getPersistedManifestName() + ".bak");
	}
	// old backward compatible manifest name
	public File getLegacyFile() {
		return new File(Tools.getExternalDLCBasePath(context), getPersistedLegacyManifestName());
	}

	public boolean isInitializing() {
		return initializing;
	}

	public boolean isInitialized() {
		return initialized;
	}
	public static class InitializationException extends Exception {
		public InitializationException(String message) {
			super(message);
		}
	}
	private void loadConfigParams() throws InitializationException {
		
		if (config != null) {
			try {
				if (config.has("baseUrl")) {
					baseUrl = config.getString("baseUrl");
					
					// The trailing slash is trimmed because getDLCUrl inserts its own "/" after
					// the base, so "host/dlc/" and "host/dlc" produce the same URL.
					if (baseUrl.endsWith("/")) {
						baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
					}
				}
				
				if (config.has("addVersion")) {
					addVersion = config.getBoolean("addVersion");
				}
				
				if (config.has("useFullVersionName")) {
					useFullVersion = config.getBoolean("useFullVersionName");
				}
				
			} catch (JSONException e) {
				// The error is broadcast through the service before throwing, so listeners learn
				// of the bad config even though construction aborts.
				context.fatalError(
						DLCBroadcastActions.DLC_INIT_ERROR_ACTION, e
								.getMessage(), DLC.CONFIG_ERROR, id);
				throw new InitializationException(e.getMessage());
			}
		} 
	}
	private void loadApplicationInfoParams() throws InitializationException {
		
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		
		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// The "DLCServer" meta-data value is consulted only when the config gave no baseUrl.
			if (baseUrl == null && appInfo.metaData != null) {
				baseUrl = appInfo.metaData.getString("DLCServer");
			}
			
			if (baseUrl == null) {
				// This is an Error rather than the checked InitializationException, so it is not
				// caught below and no fatalError broadcast is sent for it.
				throw new Error("DLCServer not defined in manifest");
			}
			
			// A second trim is needed because a value that came from meta-data skipped the trim in
			// loadConfigParams.
			if (baseUrl.endsWith("/")) {
				baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
			}
			
			// The meta-data flag applies only when the config lacks the key; Bundle.getBoolean
			// yields false when the entry is absent.
			if ((config == null || !config.has("useFullVersionName")) && appInfo.metaData != null) {
				useFullVersion = appInfo.metaData.getBoolean("DLCUseFullVersionName");
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			context.fatalError(DLCBroadcastActions.DLC_INIT_ERROR_ACTION, e.getMessage(), DLC.METADATA_ERROR, id);
			throw new InitializationException(e.getMessage());
		}
	}
	private void backupManifest(File src) {
		// Only one backup is kept. If an earlier .bak still exists, it is preserved, so later
		// diffs compare against that older manifest and not the one being replaced.
		if (getBakFile().exists()) {
			Extension.debug("can't backup file %s, another backup exists", src.getAbsolutePath());
			return;
		}
		
		Extension.debug("backup %s to %s", src.getAbsolutePath(), this.getBakFile().getAbsolutePath());
		Tools.copyFile(src, getBakFile(), true);
	}

	private void saveStringifiedManifest(String json, boolean isBakData) {
		Extension.debug("saving stringified manifest%s", isBakData ? " BACKUP" : "");
		// getBytes uses the platform default charset.
		Tools.copyFile(new ByteArrayInputStream(json.getBytes()), isBakData ? getBakFile() : getFile(), true);
	}

	public void load(final ManifestCallback callback, boolean forceUpdate) {
		initializing = true;
		manifestCallback = callback;
		
		// An inline manifest takes precedence over both forceUpdate and the version check.
		if (config != null && config.has("manifest")) {
			Extension.debug("manifest is provided by game config. converting json to map.");
			
			// On failure setManifest has already sent a fatal error; the callback is not called
			// and initialized stays false.
			if (setManifest()) {
				initialized = true;
				manifestCallback.onReady(/* remote */false);
			}
			
			initializing = false;
		} else if (forceUpdate || requireUpdate()) {
			// The backup must happen before the download, because the download writes to the same
			// persisted name.
			if (getFile().exists()) 
				backupManifest(getFile());
			
			// The null sits where DLCQueueManager passes each content file's expected checksum,
			// and both the destination and the temp path are the DLC base path.
			DownloadFileTask dlcTask = new DownloadFileTask(
				context, 
				getPersistedManifestName(),
				createURL(), 
				Tools.getExternalDLCBasePath(context).getAbsolutePath(),
				Tools.getExternalDLCBasePath(context).getAbsolutePath(), 
				null,
				true,
				canUseCellularData);
			
			dlcTask.execute(new ITaskCallback() {
				
				@Override
				public void onFinished() {
					
					// If reading fails, readManifest has already sent error events, and only the
					// initializing flag is cleared below.
					if (readManifest()) {
						// backupManifest skips this when a .bak was just made from the per-id
						// file, so the legacy manifest becomes the backup only when no per-id
						// manifest existed.
						if (hasLegacyFiles() && hasLegacyManifest()) {
							Extension.debug("using manifest legacy file");
							backupManifest(getLegacyFile());
						}
						
						SharedPreferences preferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						// Recording the current app version makes requireUpdate return false on
						// later loads until the app version changes.
						editor.putString(getDlcVersionKey(), getDLCVersion(context, useFullVersion));
						editor.commit();
						initialized = true;
						manifestCallback.onReady(/* remote */true);
					}
					
					initializing = false;
				}
	
				@Override
				public void onError(String errorMessage, int errorCode) {
					initializing = false;
					
					// A 404 is rewritten into a message that names the DLC id.
					if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
						errorMessage = String.format("Manifest for dlc %s cannot be found", id);
					}
					
					manifestCallback.onError(errorMessage, errorCode);
				}
	
			});
		} else {
			Extension.debug("manifest is available and doesn't require update. reading local file.");
			
			if (readManifest()) {
				initialized = true;
				manifestCallback.onReady(/* remote */true);
			}
			
			initializing = false;
		}
	}
	
	/**
	 * Assumes the config holds "manifest", which load checks before calling. A JSON failure is
	 * reported as a config error and returns false without writing the file.
	 */
	public boolean setManifest() {
		boolean isSuccess = false;
		try {
			JSONObject manifest = config.getJSONObject("manifest");
			// data must be assigned before hasLegacyFiles runs below, because that check reads
			// this.data.
			this.data = JSONTools.jsonToMap(manifest);
			
			if (getFile().exists()) {
				backupManifest(getFile());
			} else if (hasLegacyFiles() && hasLegacyManifest()) {
				backupManifest(getLegacyFile());
			}

			saveStringifiedManifest(manifest.toString(), false);
			
			isSuccess = true;
		} catch (JSONException e) {
			context.fatalError(
					DLCBroadcastActions.DLC_INIT_ERROR_ACTION,
					e.getMessage(), DLC.CONFIG_ERROR, id);
		}
		
		return isSuccess;
	}

	/**
	 * An update is needed when the file is missing, no version is stored, or the stored version
	 * differs. For example, stored "1.4" with versionName "1.5.2" and useFullVersion false gives
	 * "1.5", which differs, so this returns true.
	 */
	private boolean requireUpdate() {
		if (getFile().exists()) {
			SharedPreferences preferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
			
			if (preferences.contains(getDlcVersionKey()) && getDLCVersion(context, useFullVersion).equals(preferences.getString(getDlcVersionKey(), null))) {
				return false;
			}
		} 
		 
		return true;
	}
	
	private String getDlcVersionKey() {
		return DLC_VERSION_KEY + id;
	}
	
	/**
	 * Returns null when the file is absent, in which case nothing is reported, or when reading
	 * fails. JSON errors go to manifestCallback through parseManifestData whatever
	 * sendManifestErrors is.
	 */
	public Map<String, Object> getCachedManifestData(File manifest, boolean sendManifestErrors) {
		if (manifest.exists()) {
			try {
				FileInputStream inputStream = new FileInputStream(manifest);
				
				// The buffer is sized to the whole file, and a single read call fills it.
				byte[] buffer = new byte[(int)manifest.length()];
				inputStream.read(buffer);
				inputStream.close();

				return parseManifestData(manifest, new String(buffer));
				
			} catch (FileNotFoundException e) {
				
				if (sendManifestErrors) {
					context.fatalError(
							DLCBroadcastActions.DLC_MANIFEST_ERROR_ACTION,
							e.getMessage(), DLC.MANIFEST_MISSING_ERROR, getPersistedManifestName(),
							manifest.getAbsolutePath(), id);
					// After the fatal error, a finish event is also dispatched for this DLC id.
					context.dispatchEvent(DLCBroadcastActions.DLC_FINISH_ACTION, null, 0, id);
				}
			} catch (IOException e) {
				if (sendManifestErrors) {
					context.fatalError(
							DLCBroadcastActions.DLC_MANIFEST_ERROR_ACTION,
							e.getMessage(), DLC.MANIFEST_IO_ERROR, getPersistedManifestName(),
							manifest.getAbsolutePath(), id);
					context.dispatchEvent(DLCBroadcastActions.DLC_FINISH_ACTION, null, 0, id);
				}
			}
		}
		
		return null;
	}
	private boolean readManifest() {
		data = getCachedManifestData(getFile(), /* send error events */true);
		
		return data != null;
	}
	
	private String getBaseURL() {
		return baseUrl;
	}
	
	
	/**
	 * Example: base "host/dlc", addVersion true, version "1.5", id "extra" and the default file
	 * name give "host/dlc/1.5/extra/manifest.json".
	 */
	private String createURL() {
		String url = getDLCUrl() + getBaseManifestName();	
		Extension.debug("manifest URL: %s", url);
		return url;
	}
	
	/**
	 * The legacy name has no id, for example "dlc-manifest.json", while getPersistedManifestName
	 * gives "dlc-<id>-manifest.json".
	 */
	private String getPersistedLegacyManifestName() {
		return String.format("dlc-%s", getBaseManifestName());
	}
	
	private String getPersistedManifestName() {
		return String.format("dlc-%s-%s", id, getBaseManifestName());
	}
	
	private String getBaseManifestName() {
		
		if (config != null) {
			if (config.has("manifestFile")) {
				try {
					return config.getString("manifestFile");
				} catch (JSONException e) {
					// After reporting an unreadable manifestFile value, execution falls through to
					// the default name.
					context.fatalError(
							DLCBroadcastActions.DLC_INIT_ERROR_ACTION,
							e.getMessage(), DLC.CONFIG_ERROR, id);
				}
			}
		}
		
		return "manifest.json";
	}
	
	private Map<String, Object> parseManifestData(File manifest,
			String result) {
		
		Map<String, Object> data = null;
		
		Extension.debug("parsing json: %s", result);
		
		try {
			data = JSONTools.jsonToMap(new JSONObject(result));
		} catch (JSONException e) {
			
			// When the parsed file is the main manifest, deleting it makes requireUpdate return
			// true on the next load, so the manifest is fetched again.
			manifest.delete();
			
			// invalid json: drop the file and report the error to the caller
			manifestCallback.onError(e.getMessage(), DLC.MANIFEST_JSON_ERROR);
			
		}
		
		return data;
	}
	
	
	
	/**
	 * Drops the last dot segment unless useFullVersion is set: "1.5.2" becomes "1.5", while "2"
	 * stays as it is. Returns null if the package lookup fails.
	 */
	public static String getDLCVersion(Context context, boolean useFullVersion) {

		String packageName = context.getPackageName();
		
		String version = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			version = info.versionName;
			
			if (!useFullVersion && version.contains(".")) {
				version = version.substring(0, version.lastIndexOf("."));
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			Extension.warn("Can't retrieve app version. %s", e.getMessage());
		}

		return version;
	}
	
	public static interface ManifestCallback {
		/**
		 * remote is false only for a manifest taken from the game config; the downloaded and
		 * local-file paths both pass true.
		 */
		void onReady(Boolean remote);
		void onError(String errorMessage, int errorCode);
	}


	/**
	 * The format always puts "/" after the base, and each optional segment ends with "/", so the
	 * result always ends with a slash. The id segment is left out for the default DLC id.
	 */
	public String getDLCUrl() {
		return String.format("%s/%s%s",
			getBaseURL(), 
			addVersion ? getDLCVersion(context, useFullVersion) + "/" : "",
			!id.equals(DLCData.DEFAULT_ID) ? id + "/" : "");
	}
	
	private boolean hasLegacyFiles() {
		if (data == null) return false;
		
		// checkLegacyFiles is compared against the string "true".
		Map<String, Object> dlcMap = (Map<String, Object>)data.get("dlc");
		
		if (dlcMap != null 
			&& dlcMap.containsKey("checkLegacyFiles")) {
			String checkLegacyFiles = (String)dlcMap.get("checkLegacyFiles");
			return checkLegacyFiles.equals("true");
		}
		
		return false;
	}
	
	private boolean hasLegacyManifest() {
		return getLegacyFile().exists();
	}
	
	
	/**
	 * Falls back to getDLCUrl. An override from the manifest gets a trailing slash, because
	 * DLCQueueManager appends file names directly to this URL.
	 */
	public String getContentUrl() {
		String contentUrl = getDLCUrl();
		
		Map<String, Object> dlcMap = (Map<String, Object>)data.get("dlc");
		
		if (dlcMap != null && dlcMap.containsKey("contentUrl")) {
			contentUrl = (String)dlcMap.get("contentUrl");

			if (contentUrl.lastIndexOf("/") != contentUrl.length() - 1) {
				contentUrl = contentUrl + "/";
			}
		}
		
		return contentUrl;
	}
	
	/**
	 * Entries from the "bak" list go in as they are. Each "dlc" file adds "name-@-checksum", with
	 * an empty checksum when none is given, so "a.png" with checksum "abc" gives "a.png-@-abc".
	 */
	public List<String> listAllFilesWithChecksumFrom(Map<String, Object> manifestData) {
		List<String> bakFiles = getBakFiles(manifestData);

		if (bakFiles == null) {
			bakFiles = new ArrayList<String>();
		}
			
		List<Map<String, String>> dlcFiles = getDlcFiles(manifestData);
		if (dlcFiles != null) {
			for (Map<String, String> dlcFile : dlcFiles) {
				String dlcFileName = dlcFile.get("name");
				
				String checksum = "";
				if (dlcFile.containsKey("checksum")) {
					checksum = dlcFile.get("checksum");
				}
				
				bakFiles.add(String.format("%s-@-%s", dlcFileName, checksum));
			}
		}
		return bakFiles;
	}
	

	/**
	 * Entries in the backup manifest that the current one lacks are returned. A file whose
	 * checksum changed also appears, because its combined string differs. Returns null when no
	 * readable backup manifest exists, and errors reading the backup are not broadcast.
	 */
	public List<String> getFilesToDelete() {
		List<String> allBakFiles = null;
		
		Map<String, Object> manifestData = getCachedManifestData(getBakFile(), /* send error events */false);			
		
		if (manifestData != null) {
			allBakFiles = listAllFilesWithChecksumFrom(manifestData);
			allBakFiles.removeAll(listAllFilesWithChecksumFrom(this.data)); 
				
			// strip the checksum suffix from the names
			for (int i = 0, length = allBakFiles.size(); i < length; i++) {
				// Entries from the "bak" list have no delimiter and stay unchanged.
				int delimiterIndex = allBakFiles.get(i).indexOf("-@-");
				if (delimiterIndex != -1) {
					allBakFiles.set(i, allBakFiles.get(i).substring(0, delimiterIndex));
				}
			}
		}
		
		return allBakFiles;
	}
	
	public void deleteBakFiles() {
		File bakFile = getBakFile();
		if (bakFile.exists()) 
			bakFile.delete();
		
		Extension.debug("manifest bak file deleted!");
		
		if (hasLegacyFiles() && hasLegacyManifest()) {
			getLegacyFile().delete();
			Extension.debug("legacy manifest deleted!");
		}
	}

	public List<Map<String, String>> getDlcFiles() {
		return getDlcFiles(this.data);
	}
	
	/**
	 * Returns a copy, so callers can change the list without touching data. Returns null when the
	 * manifest has no "dlc" section.
	 */
	private List<Map<String, String>> getDlcFiles(Map<String, Object> manifestData) {
		Map<String, Object> dlcMap = (Map<String, Object>)manifestData.get("dlc");
		
		if (dlcMap != null) { 
			return new ArrayList<Map<String, String>>((List<Map<String, String>>)dlcMap.get("files"));
		}
		
		return null;
	}

	public List<String> getBakFiles() {
		return getBakFiles(this.data);
	}
	
	/**
	 * Like getDlcFiles, this returns a copy of the "bak" files list, or null when there is no
	 * "bak" section.
	 */
	private List<String> getBakFiles(Map<String, Object> manifestData) {
		Map<String, Object> bakMap = (Map<String, Object>)manifestData.get("bak");

		if (bakMap != null) { 
			return new ArrayList<String>((List<String>)bakMap.get("files"));
		}
		
		return null;
	}
	
	/**
	 * Deletes every regular file whose name starts with "dlc-" in the base path, which includes
	 * per-id, legacy and .bak manifests of all DLC ids.
	 */
	private void removeOldManifestFiles() {
		File dlcDirectory = Tools.getExternalDLCBasePath(context);

		File[] files = dlcDirectory.listFiles();
		for (File manifest : files) {
			if (manifest.isFile() && manifest.getName().startsWith("dlc-")) {
				Extension.debug("Remove old manifest file at: %s", manifest.getAbsolutePath());
				manifest.delete();
			}
		}
	}
}
