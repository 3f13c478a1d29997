/*
 * Connects Unity to a background downloader service for downloadable content, and resolves file
 * paths across bundled assets and downloaded files. start records a DLC entry in the shared
 * dlcsData list and registers one broadcast receiver for the service's events. It then starts the
 * service with every registered entry and binds to it, and the binding's Messenger carries
 * per-file download priorities. Broadcasts are forwarded to Unity as callbacks, and a finish event
 * drops that DLC from the list. resolvePath and getDirectoryListing look in the app assets first,
 * caching what they find, then in the external DLC folder.
 */
package com.lantatra.dlc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mivofen.ane.Context;
import com.mivofen.ane.ContextVersion;
import com.mivofen.ane.Extension;
import com.lantatra.dlc.service.DownloaderService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

@SuppressWarnings("unchecked")
public class DLC extends Context {
  public static final String DLC_PREFERENCES          = "dlc-preferences";

  /**
   * Prefixes on returned paths: bundled assets always get "app:", and downloaded files get "file:"
   * only when addFilePrefix is set, otherwise nothing.
   */
  private static final String BUNDLED_FILES_PREFIX    = "app:";
  private static final String FILES_PREFIX            = "file:";

  /**
   * Negative error codes sent to Unity with error events. This class itself only sends
   * ALREADY_STARTED_ERROR; codes arriving in service broadcasts are forwarded as received.
   */
  public static final int ALREADY_STARTED_ERROR       = -2;
  public static final int CONFIG_ERROR                = -3;
  public static final int METADATA_ERROR              = -4;
  public static final int MANIFEST_MISSING_ERROR      = -5;
  public static final int MANIFEST_IO_ERROR           = -6;
  public static final int MANIFEST_JSON_ERROR         = -7;
  public static final int NO_SPACE_ERROR              = -8;
  public static final int NO_CONTEXT_ERROR            = -9;
  public static final int NO_WIFI_ERROR               = -10;
  public static final int NOT_STARTED_ERROR           = -11;
  public static final String NO_SPACE_ERROR_MSG       = "No space left on device";

  /**
   * Caches asset listings by folder with the trailing slash removed; entries are never refreshed,
   * since asset contents are fixed inside the APK.
   */
  private Map<String, String[]> bundleFolderLists     = new HashMap<String, String[]>();
  /**
   * Download priorities keyed by DLC id, then by file name; the whole map is sent to the service
   * on each change and on each connection.
   */
  private Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities =
      new HashMap<String, Map<String, FileDownloadPriority>>();
  /**
   * Set from the DLCAddFilePrefix manifest meta-data flag in initContext.
   */
  private boolean addFilePrefix;

  private Map<String, Boolean> bundleFiles            = new HashMap<String, Boolean>(); // Known files, false if file isn't available

  private BroadcastReceiver dlcServiceReceiver;

  private ServiceConnection connection;
  /**
   * True while no binding is held; it turns false once bindService succeeds and back to true on
   * unbind or disconnect, so at most one binding is requested at a time.
   */
  private boolean canBind;
  /**
   * Non-null only while connected; updateFilesPriority does nothing while it is null.
   */
  private Messenger serviceMessenger;
  /**
   * DLC entries still in progress. Iteration and index-based steps lock on the list itself,
   * because a synchronized list does not guard iteration on its own.
   */
  private List<DLCData> dlcsData;

  public DLC() {
    super(ContextVersion.V2);

    generateResponseObject = true;
    Extension.debug("DLC.DLC()");
    connection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
        Extension.debug("DLC service connected");
        serviceMessenger = new Messenger(service);
        // Priorities set before the connection existed are delivered now.
        updateFilesPriority();
      }

      public void onServiceDisconnected(ComponentName className) {
        Extension.debug("DLC service disconnected");
        serviceMessenger = null;
        // Lets the next bindDownloaderService call bind again.
        canBind = true;
      }
    };

    registerFunction("start");
    registerFunction("resolvePath");
    registerFunction("getDirectoryListing");
    registerFunction("setFileDownloadPriority");

    dlcsData  = Collections.synchronizedList(new ArrayList<DLCData>());
    canBind   = true;
  }

  /**
   * If there is no meta-data, no flag, or the package lookup fails, addFilePrefix stays false.
   */
  private void processAppDescriptor() {
    addFilePrefix = false;
    try {
      Bundle metaData = getActivity().getPackageManager()
          .getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA).metaData;
      addFilePrefix = metaData != null && metaData.getBoolean("DLCAddFilePrefix");
    } catch (PackageManager.NameNotFoundException e) {
      Extension.warn(e, e.getMessage());
    }
  }

  @Override
  protected void initContext() {
    processAppDescriptor();
  }

  @Override
  public void onStart() {
    bindDownloaderService();
  }

  @Override
  public void onStop() {
    stop();
  }

  /**
   * Matches ids after the same null-to-"default" mapping that start applies, so null and "default"
   * refer to the same entry.
   */
  private boolean isRegistered(String dlcId) {

    synchronized (dlcsData) {
      Iterator<DLCData> iterator = dlcsData.iterator();

      final String id = DLCData.generateId(dlcId);
      while (iterator.hasNext()) {
        DLCData currentDlcData = iterator.next();
        if (currentDlcData.getId().equals(id)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Without forceUpdate, a second start for a registered id only reports ALREADY_STARTED_ERROR to
   * Unity. With forceUpdate, the old entry is replaced by one carrying the new config and
   * priority, and the service is started again with all entries.
   */
  public void start(String dlcId, String config, final int priority, final boolean forceUpdate) {
    MigrationTool migrationTool = new MigrationTool(getActivity());
    migrationTool.start();

    final String id = DLCData.generateId(dlcId);

    Extension.debug("DLC.start(%s, %s, %d)", id, config != null ? config : DLCData.DEFAULT_CONFIG, priority);

    final boolean registered = this.isRegistered(id);

    if (!forceUpdate && registered) {
      // Previously initialized
      asyncFlashCall(null, null, "onDLCErrorEventReceived", "event_dlc_init_error", "DLC already started", DLC.ALREADY_STARTED_ERROR, id);
      Extension.warn("%s DLC already started", id);
      return;
    }

    registerDlc( id, config, priority, forceUpdate, registered);
    Extension.debug("%s dlc registered%s", id, forceUpdate ? " [FORCED]" : "");

    // The receiver is registered before the service is started so that broadcasts sent right after
    // the start are caught.
    registerServiceActions();
    bindDownloaderService();
  }

  private void registerDlc( String id, String config, final int priority, final boolean forceUpdate, boolean registered) {
    // Removing the old entry first keeps at most one entry per id.
    if (registered) {
      unregisterDlc(id);
    }

    synchronized (dlcsData) {
      dlcsData.add(new DLCData(id, config, priority, forceUpdate));
    }
  }

  private void unregisterDlc(String id) {
    synchronized (dlcsData) {
      int idx = 0;

      // Finds the first matching index. If none matches, idx ends equal to size, remove throws,
      // and the catch logs it with the list unchanged.
      for ( ; idx < dlcsData.size(); idx++) {
        final DLCData dlcData = dlcsData.get(idx);
        if (dlcData.getId().equals(id)) {
          break;
        }
      }

      try {
        dlcsData.remove(idx);
      } catch (Exception e) {
        Extension.warn("unregisterDlc failed for dlc id %s, this is part of a wrong flow", id);
        e.printStackTrace();
      }
      Extension.debug("%s dlc unregistered", id);
    }
  }

  private void stop() {
    // Unbinds only when a binding is held, because unbindService throws for a connection that is
    // not bound.
    if (!canBind) {
      Extension.debug("Unbinding DLC service");
      getActivity().unbindService(connection);
      serviceMessenger = null;
      canBind = true;
    }
    unregisterServiceActions();
  }

  private void registerServiceActions() {
    // One receiver serves all seven actions; the null check keeps repeated starts from registering
    // it again.
    if (dlcServiceReceiver != null) {
      Extension.debug("DLC.registerServiceActions - receiver already registered!");
      return;
    }

    dlcServiceReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(android.content.Context context, Intent intent) {
        final String action = intent.getAction();
        Extension.debug("DLC.onReceive: %s", action);
        Bundle extras = intent.getExtras();

        // Each event becomes one comma-joined message to Unity through asyncFlashCall. For
        // example, a finish for "default" sends "event_dlc_finished,default" to
        // onDLCEventReceived.
        String dlcId = (String) extras.get("dlc_id");
        if (action.equals(DLCBroadcastActions.DLC_INIT_ERROR_ACTION)) {
          Object errorMessage = extras.get("error_message");
          Object errorCode = extras.get("error_code");
          asyncFlashCall(null, null, "onDLCErrorEventReceived", "event_dlc_init_error", errorMessage,
              errorCode, dlcId);
        } else if (action.equals(DLCBroadcastActions.DLC_MANIFEST_READY_ACTION)) {
          Object filename = extras.get("relative_filename");
          Object absoluteFilename = extras.get("absolute_filename");
          asyncFlashCall(null, null, "onDLCFileEventReceived", "event_dlc_manifest_ready", filename,
              absoluteFilename, dlcId);
        } else if (action.equals(DLCBroadcastActions.DLC_MANIFEST_ERROR_ACTION)) {
          Object filename = extras.get("relative_filename");
          Object absoluteFilename = extras.get("absolute_filename");
          Object errorMessage = extras.get("error_message");
          Object errorCode = extras.get("error_code");
          asyncFlashCall(null, null, "onDLCFileErrorEventReceived", "event_dlc_manifest_error", filename,
              absoluteFilename, errorMessage, errorCode, dlcId);
        } else if (action.equals(DLCBroadcastActions.DLC_FILE_READY_ACTION)) {
          Object filename = extras.get("relative_filename");
          Object absoluteFilename = extras.get("absolute_filename");
          asyncFlashCall(null, null, "onDLCFileEventReceived", "event_dlc_file_ready", filename,
              absoluteFilename, dlcId);
        } else if (action.equals(DLCBroadcastActions.DLC_FILE_ERROR_ACTION)) {
          Object filename = extras.get("relative_filename");
          Object absoluteFilename = extras.get("absolute_filename");
          Object errorMessage = extras.get("error_message");
          Object errorCode = extras.get("error_code");
          asyncFlashCall(null, null, "onDLCFileErrorEventReceived", "event_dlc_file_error", filename,
              absoluteFilename, errorMessage, errorCode, dlcId);
        } else if (action.equals(DLCBroadcastActions.DLC_FINISH_ACTION)) {
          // Dropping the entry lets a later start for the same id proceed without forceUpdate.
          unregisterDlc(dlcId);
          asyncFlashCall(null, null, "onDLCEventReceived", "event_dlc_finished", dlcId);
        } else if (action.equals(DLCBroadcastActions.DLC_STOP_ACTION)) {
          // Unbinds the service and unregisters this receiver itself.
          stop();
        }
      }
    };

    registerServiceAction(DLCBroadcastActions.DLC_INIT_ERROR_ACTION);
    registerServiceAction(DLCBroadcastActions.DLC_MANIFEST_READY_ACTION);
    registerServiceAction(DLCBroadcastActions.DLC_MANIFEST_ERROR_ACTION);
    registerServiceAction(DLCBroadcastActions.DLC_FILE_READY_ACTION);
    registerServiceAction(DLCBroadcastActions.DLC_FILE_ERROR_ACTION);
    registerServiceAction(DLCBroadcastActions.DLC_FINISH_ACTION);
    registerServiceAction(DLCBroadcastActions.DLC_STOP_ACTION);
  }

  private void registerServiceAction(String action) {
    IntentFilter filter = new IntentFilter(action);
    // From Android 13 the receiver flag is required; RECEIVER_NOT_EXPORTED limits delivery to
    // broadcasts from this app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getActivity().registerReceiver(dlcServiceReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
    } else {
      getActivity().registerReceiver(dlcServiceReceiver, filter);
    }
  }

  /**
   * One call removes the receiver for all its filters. The field is cleared even when
   * unregistering throws, so the next start registers anew.
   */
  private synchronized void unregisterServiceActions() {
    if (dlcServiceReceiver != null) {
      try {
        getActivity().unregisterReceiver(dlcServiceReceiver);
      } catch (IllegalArgumentException e) {
        Extension.debug(e.toString());
      }
      dlcServiceReceiver = null;
    }
  }

  /**
   * Puts every entry into the "dlcsData" extra as a JSON array whose elements are each entry's
   * JSON text as a string.
   */
  private Intent generateDownloaderIntent() {
    Intent downloaderIntent = new Intent(getActivity(), DownloaderService.class);

    JSONArray jsonArray = new JSONArray();

    synchronized (dlcsData) {
      for (DLCData dlcData : dlcsData) {
        jsonArray.put( dlcData.toString());
      }
    }

    downloaderIntent.putExtra("dlcsData", jsonArray.toString());
    return downloaderIntent;
  }

  private void bindDownloaderService() {
    Intent downloaderIntent = generateDownloaderIntent();
    // startService runs on every call so the service gets the latest entry list even while bound;
    // binding happens only when none is held.
    getActivity().startService(downloaderIntent);

    if (canBind) {
      canBind = !getActivity().bindService(downloaderIntent, connection, android.content.Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Splits the path at its last slash: "img/a.png" gives folder "img" and name "a.png", and a name
   * without a slash gives folder "". The bundled asset is returned unless it is missing or
   * preferDownloaded is set; in those cases a downloaded file with that name, found anywhere under
   * the folder, replaces it. The result is null when neither source has the file.
   */
  public String resolvePath(String filename, boolean preferDownloaded) {
    final String[] originalFilenameParts = filename.split("/");

    final String lastFile = originalFilenameParts[Math.max(0, originalFilenameParts.length - 1)];
    final String originalWithoutLast  = originalFilenameParts.length == 1 ? "" : filename.substring(0, filename.lastIndexOf("/"));

    String result = doFindInPackage(originalWithoutLast, lastFile);
    if (result == null || preferDownloaded) {
      File externalFolderLoc = new File(Tools.getExternalDLCPath(getActivity()), originalWithoutLast);
      if (externalFolderLoc.exists()) {
        String recursionResult = doFindInDLC(externalFolderLoc, lastFile);
        if(recursionResult != null) {
          result = recursionResult;
        }
      }
    }
    return result;
  }

  /**
   * Opens each asset path once and caches whether it exists, so a failed open stores false and
   * later lookups skip the asset manager. The result is "app:/img/a.png" for folder "img", or
   * "app:/a.png" for an empty folder.
   */
  private String doFindInPackage(final String originalWithoutLast, final String lastFile) {
    final String fileName = (originalWithoutLast.isEmpty() ? "" : originalWithoutLast + "/") + lastFile;
    String bundleResolvedPath = null;
    try {
      if (!bundleFiles.containsKey(fileName)) {
        getActivity().getAssets().open(fileName).close();
        bundleFiles.put(fileName, true);
      }

      if (bundleFiles.get(fileName)) {
        bundleResolvedPath= String.format("%s%s/%s", getFilePrefix(true), originalWithoutLast.length() == 0 ? originalWithoutLast : "/" + originalWithoutLast, lastFile);
      }
    } catch (IOException e) {
      Extension.debug("Error finding file %s/%s in package. %s", originalWithoutLast, lastFile, e.getMessage());
      bundleFiles.put(fileName, false);
    }
    return bundleResolvedPath;
  }

  /**
   * Searches the folder tree depth first, in listFiles order, matching the file name only, so the
   * first file named lastFile in any subfolder wins.
   */
  private String doFindInDLC(File rootFolderDlc, String lastFile) {
    for (File file : rootFolderDlc.listFiles()) {
      Extension.debug("looking for file %s at %s. Current file iteration: %s", lastFile, rootFolderDlc.getName(), file.getName());
      if (file.isDirectory()) {
        String result = doFindInDLC(file, lastFile);
        if (result != null) return result;
      } else if(file.getName().equals(lastFile)) {
        return getFilePrefix(false)+file.getAbsolutePath();
      }
    }
    return null;
  }

  /**
   * Returns bundled entries first, as "app:/<folder>/<name>", then the downloaded files that sit
   * directly in the matching external folder.
   */
  public List<String> getDirectoryListing(String folder) {
    List<String> listRet = new ArrayList<String>();

    // Normalize path, remove trailing slash
    if (folder.endsWith("/")) {
      // Only one trailing slash is removed, so "img/" and "img" share a cache entry.
      folder = folder.substring(0, folder.length() - 1);
    }
    try {
      String[] files = bundleFolderLists.get(folder);
      if (files == null) {
        files = getActivity().getAssets().list(folder);
        bundleFolderLists.put(folder, files);
      }
      // Replacing folder /file for folder/file
      String sanitizedFolder = folder.length() == 0 ? "" : folder + "/";
      for (String file : files) {
        listRet.add(String.format("%s/%s%s", getFilePrefix(true), sanitizedFolder, file));
      }
    } catch (IOException e) {
      Extension.debug("Error listing files in package at %s. %s", folder, e.getMessage());
    }

    File externalDLCPath = Tools.getExternalDLCPath(getActivity());
    // Get Downloaded files
    listRet.addAll(listDLCDirRecursive(new File(externalDLCPath, folder), externalDLCPath, new ArrayList<String>(listRet)));

    return listRet;
  }

  private String getFilePrefix(boolean isInternal) {
    String prefix = "";
    if (isInternal) {
      prefix = BUNDLED_FILES_PREFIX;
    } else if (addFilePrefix) {
      prefix = FILES_PREFIX;
    }
    return prefix;
  }

  /**
   * Lists only the files directly inside dlcListingPath, skipping directories. A folder that is
   * missing or unreadable makes listFiles return null, which gives an empty list.
   */
  private List<String> listDLCDirRecursive(File dlcListingPath, File dlcBasePath, List<String> existingFiles) {
    List<String> listRet = new ArrayList<String>();
    File[] filesDlc = dlcListingPath.listFiles();
    if (filesDlc == null) return listRet;

    for (File fileDlc : filesDlc) {
      if (!fileDlc.isDirectory()) {
        String relativePathDlc = Tools.getRelativePath(fileDlc, dlcBasePath);
        // The bundled-form string built from the relative path is compared with the bundled
        // entries, so a downloaded file already listed from assets is not added twice.
        String relativePathBundle = String.format("%s/%s", getFilePrefix(true), relativePathDlc);
        if (!existingFiles.contains(relativePathBundle)) {
          listRet.add(getFilePrefix(false)+fileDlc.getAbsolutePath());
        }
      }
    }
    return listRet;
  }

  /**
   * Only the first priority given for a file in each DLC is kept. Repeating a file name, even with
   * a different priority, changes nothing and sends nothing.
   */
  public void setFileDownloadPriority(String dlcId, String filename, final int filePriority) {
    if (!dlcFilesPriorities.containsKey(dlcId)) {
      dlcFilesPriorities.put(dlcId, new HashMap<String, FileDownloadPriority>());
    }

    Map<String, FileDownloadPriority> filePrioritiesMap = dlcFilesPriorities.get(dlcId);
    if (!filePrioritiesMap.containsKey(filename)) {
      filePrioritiesMap.put(filename, FileDownloadPriority.create(filename, filePriority));
      updateFilesPriority();
    }
  }

  /**
   * Sends the whole priority map in one message, with what code 1, under the "filesPriorityMap"
   * key. It returns early when not connected or when no priority has been set; onServiceConnected
   * calls it again on connect.
   */
  public void updateFilesPriority() {
    if (serviceMessenger == null || dlcFilesPriorities.isEmpty()) {
      return;
    }

    Message msg = Message.obtain(null, 1);
    Bundle bundle = new Bundle();
    FilesPriorityContainerParcelable filesPriorityMap = FilesPriorityContainerParcelable.build(dlcFilesPriorities);
    bundle.putParcelable("filesPriorityMap", filesPriorityMap);
    msg.setData(bundle);
    try {
      serviceMessenger.send(msg);
    } catch (RemoteException e) {
      Extension.warn(e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Removes the broadcast receiver after the base cleanup.
   */
  @Override
  public void dispose() {
    super.dispose();
    unregisterServiceActions();
  }
}
