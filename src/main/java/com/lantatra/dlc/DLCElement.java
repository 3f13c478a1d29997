package com.lantatra.dlc;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.connection.ConnectionStatus;
import com.lantatra.dlc.service.DownloaderService;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCElement {


    private String id;
    private DLCQueueManager dlcQueue;
    private DLCManifest manifest;
    private JSONObject config;
    private DLCElementCallback manifestHandler;
    /**
     * Initial delay (ms) before retrying a failed manifest load
     */
    private final int RETRY_INIT_DELAY = 1000;
    private int retryInitDelay = RETRY_INIT_DELAY;
    /**
     * This flag is set to allow downloading content from cellular data connection
     */
    private boolean canUseCellularData;

    /**
     * Current count of manifest load attempts
     */
    private int currentManifestRetries;
    /**
     * This flag is passed to the manifest load to force an update
     */
    private boolean forceUpdate;

    /**
     * Maximum allowed manifest load attempts before this DLC can no longer be active
     */
    private int allowedManifestRetries;

    private TimerWrapper manifestTimer;
    /**
     * Lower values mean higher priority
     */
    private int priority;

    private DownloaderService context;
    private boolean available;

    /**
     * If an error occurs when loading manifest file, we'll set this flag as true and wait for a retry
     */
    private boolean waitingManifestRetry;


    public DLCElement(DownloaderService context, String id, int priority, String config, int allowedManifestRetries, DLCElementCallback manifestHandler, int queueSize, DLCQueueManager.QueueHandler queueHandlerCallback, boolean forceUpdate) {
        this.context = context;
        this.id = id;
        this.priority = priority;
        this.available = false;
        this.manifestHandler = manifestHandler;
        this.allowedManifestRetries = allowedManifestRetries;
        this.forceUpdate = forceUpdate;

        try {
            this.config = new JSONObject(config);
            if (this.config.has("allowCellularAccess")) {
                this.canUseCellularData = this.config.getBoolean("allowCellularAccess");
            } else {
                Bundle metaData = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                this.canUseCellularData = metaData != null && metaData.getBoolean("DLCAllowsCellularAccess");
            }
            this.manifest = new DLCManifest(this.context, this.id, this.config, this.canUseCellularData);
            this.dlcQueue = new DLCQueueManager(context, queueSize, this.canUseCellularData);
            this.dlcQueue.setHandler(queueHandlerCallback);
            this.manifestTimer = new TimerWrapper();
            this.available = true;
        } catch (JSONException e) {
            reportInitError(e.getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            reportInitError(e.getMessage());
        } catch (DLCManifest.InitializationException e) {
            reportInitError(e.getMessage());
        }
    }

    public boolean canUseCellularData() {
        return canUseCellularData;
    }

    public String getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Priority will be higher on lower priority value
     */
    public boolean hasMorePriorityThan(DLCElement dlc) {
        return dlc == null || priority < dlc.getPriority();
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Reports an initialization failure as a fatal error
     */
    private void reportInitError(String message) {
        this.context.fatalError(DLCBroadcastActions.DLC_INIT_ERROR_ACTION, "Cannot access config or metadata: " + message, DLC.CONFIG_ERROR, this.id);
    }

    /**
     * Marks this DLC as unavailable, deletes .bak files and stops the retry timer and the queue
     */
    public void setComplete() {
        this.available = false;
        this.manifest.deleteBakFiles();
        this.manifestTimer.cancel();
        this.dlcQueue.stop();
    }

    /**
     * Manifest can be loaded if available, not already loading or loaded, and no retry is pending
     */
    private boolean canLoadManifest() {
        return available && !this.manifest.isInitializing() && !this.manifest.isInitialized() && !waitingManifestRetry;
    }

    /**
     * Mark all counters as 0
     */
    public void resetRetriesCounters() {
        this.currentManifestRetries = 0;
        this.dlcQueue.resetFilesRetriesCounter();
    }

    /**
     * Reset delay retries (including counters)
     */
    public void resetRetriesTimers() {
        retryInitDelay = RETRY_INIT_DELAY;
        resetRetriesCounters();
    }

    /**
     * A DLC can be active while available, under its manifest and files retry limits,
     * and allowed to download on the current connection
     */
    public boolean canBeActive() {
        return available && currentManifestRetries < allowedManifestRetries && !dlcQueue.allowedFilesRetriesReached() && (canUseCellularData || ConnectionStatus.isWifiEnabled(context));
    }



    /**
     * Loads the manifest, or notifies the handler right away if it's already loaded
     */
    public void init() {
        if (this.manifest.isInitialized()) {
            this.manifestHandler.onManifestReady(this);
        } else if (canLoadManifest()) {
            this.currentManifestRetries++;
            this.manifest.load(new DLCManifest.ManifestCallback() {
                @Override
                public void onReady(Boolean hasBeenDownloaded) {
                    currentManifestRetries = 0;
                    if (hasBeenDownloaded) {
                        context.dispatchEvent(DLCBroadcastActions.DLC_MANIFEST_READY_ACTION, Tools.getRelativePath(manifest.getFile(), Tools.getExternalDLCPath(context)), manifest.getFile().getAbsolutePath(), id);
                    }
                    dlcQueue.init(manifest);
                    manifestHandler.onManifestReady(DLCElement.this);
                }

                @Override
                public void onError(String message, int errorCode) {
                    if (message != null) {
                        available = false;
                        context.fatalError(DLCBroadcastActions.DLC_MANIFEST_ERROR_ACTION, message, errorCode, Tools.getRelativePath(manifest.getFile(), Tools.getExternalDLCPath(context)), manifest.getFile().getAbsolutePath(), id);
                    } else {
                        waitingManifestRetry = true;
                        manifestTimer.cancel();
                        if (available) {
                            manifestTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    waitingManifestRetry = false;
                                    retryInitDelay *= 4;
                                    init();
                                }
                            }, retryInitDelay);
                        }
                    }
                    manifestHandler.onManifestError(DLCElement.this, message, errorCode);
                }
            }, forceUpdate);
        }
    }

    public void setPause(boolean pause) {
        dlcQueue.setPause(pause);
    }

    public DLCManifest getManifest() {
        return manifest;
    }

    public void download() {
        if (manifest.isInitialized()) {
            dlcQueue.start();
        }
    }

    public void setFilesPriority(Map<String, FileDownloadPriority> filesPriorities) {
        dlcQueue.setFilesPriority(filesPriorities);
    }

    private class TimerWrapper {

        private Timer timer;

        public void cancel() {
            if (timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        }

        public void schedule(final TimerTask command, final int delay) {
            if (timer != null) {
                Extension.warn("trying to schedule timer again with no previous cancellation");
            }
            this.timer = new Timer();
            this.timer.schedule(command, delay);
        }

    }

    public interface DLCElementCallback {
        public void onManifestReady(DLCElement element);
        public void onManifestError(DLCElement element, String message, int error);
    }

}
