package com.lantatra.dlc;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.connection.ConnectionStatus;
import com.lantatra.dlc.service.DownloaderService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DLCElementsHandler{

    public static final int ALLOWED_FILES_RETRIES = 4;

    public static final int ALLOWED_MANIFEST_RETRIES = 3;


    private final List<DLCElement> dlcs;

    private DownloaderService context;

    private DownloadFileHandler downloadedFileHandler;

    private DLCElement activeDlc;


    public interface DownloadFileHandler {
        public void onDLCsCompleted();
    }


    public DLCElementsHandler(DownloaderService context, DownloadFileHandler downloadFileHandler) {
        this.context = context;
        this.downloadedFileHandler = downloadFileHandler;
        this.dlcs = Collections.synchronizedList(new ArrayList<DLCElement>());
    }

    /**
     * A DLC can be added if its forceUpdate flag is set or no DLC with the same id exists yet
     */
    private boolean canBeAdded(DLCData data) {
        boolean exists = false;
        // If forceUpdate flag is not set, then check if previous dLCElement already exists, if not, add it
        if (!data.forceUpdate()) {
            String id = data.getId();
            synchronized (this.dlcs) {

                Iterator<DLCElement> it = this.dlcs.iterator();
                while (it.hasNext() && !exists) {
                    if (it.next().getId().equals(id)) {
                        exists = true;
                    }
                }
            }
            return !exists;
        } else {
            return true;
        }
    }


    /**
     * Insert a DLC by priority to this.dlcs array. The DLC will be inserted after all items with higher priority
     */
    private void insertByPriority(DLCElement dlc) {
        // Find the index where dlc should be inserted by priority
        synchronized (this.dlcs) {
            int index = 0;
            Iterator<DLCElement> it = this.dlcs.iterator();
            boolean indexFound = false;
            while (it.hasNext() && !indexFound) {
                if (it.next().hasMorePriorityThan(dlc)) {
                    index++;
                } else {
                    indexFound = true;
                }
            }
            this.dlcs.add(index, dlc);
        }

        Extension.debug("%s dlc added to dlcs handler", dlc.getId());
    }

    /**
     * Add a new DLC to this.dlcs; if the forceUpdate flag is set at DLCData, an existing DLC with the same id is replaced
     * @param data DLC's data, including id, config, priority and forceUpdate flag
     */
    public void addDLC(final DLCData data) {
        final String dlcId = data.getId();
        if (canBeAdded(data)) {

            if (data.forceUpdate()) {
                removeDLC(getDlc(data.getId()));
            }
            int dlcPriority = data.getPriority();
            String dlcConfig = data.getConfig();
            DLCElement dlc = new DLCElement(context, dlcId, dlcPriority, dlcConfig, DLCElementsHandler.ALLOWED_MANIFEST_RETRIES, new DLCElement.DLCElementCallback() {

                // manifests can be added at any moment and so their priorities, so we'll search the active dlc again on event
                @Override
                public void onManifestReady(DLCElement dlc) {
                    Extension.debug(dlc.getId() + " manifest ready");
                    if (dlc.hasMorePriorityThan(activeDlc)) {
                        if (activeDlc != null) {
                            Extension.debug("%s dlc has higher priority than active dlc [%s], sorting dlcs", dlc.getId(), activeDlc.getId());
                            activeDlc.setPause(true);
                            activeDlc.resetRetriesCounters();
                        }
                        dlc.resetRetriesCounters();
                        searchActiveDLC();
                    }
                    if (activeDlc == dlc) {
                        downloadActiveDLC();
                    }
                }

                @Override
                public void onManifestError(DLCElement dlc, String message, int error) {
                    if (message != null) {
                        finalizeDLC(dlcId);
                    }
                    if (dlc == activeDlc) { // manifest error again on active dlc
                        if (!activeDlc.canBeActive()) {
                            searchActiveDLC();
                        }
                    }
                }
            }, DLCElementsHandler.ALLOWED_FILES_RETRIES, new DLCQueueManager.QueueHandler() {
                @Override
                public void onFileFinished(final File file) {
                    context.dispatchEvent(DLCBroadcastActions.DLC_FILE_READY_ACTION, Tools.getRelativePath(file, Tools.getExternalDLCPath(context)), file.getAbsolutePath(), dlcId);
                }

                @Override
                public void onFileError(final File file, final String message, final int error) {
                    context.fatalError(DLCBroadcastActions.DLC_FILE_ERROR_ACTION, message, error, Tools.getRelativePath(file, Tools.getExternalDLCPath(context)), file.getAbsolutePath(), dlcId);
                    finalizeDLC(dlcId);
                }

                @Override
                public void onDLCFinished() {
                    finalizeDLC(dlcId);
                }

                @Override
                public void onAllowedFilesRetriesReached() {
                    continueDownload();
                }
            }, data.forceUpdate());
            if (dlc.isAvailable()) {
                insertByPriority(dlc);
            }
        }
    }

    /**
     * We dispatch finish event, remove dlc from this.dlcs array, continue to next dlc on array and if no dlc remains available,
     * call to onDLCsCompleted event handler
     */
    private void finalizeDLC(final String id) {
        Extension.debug("%s dlc completed!", id);
        DLCElement dlc = getDlc(id);
        dlc.setComplete();
        context.dispatchEvent(DLCBroadcastActions.DLC_FINISH_ACTION, null, 0, id);
        this.removeDLC(dlc);
        int remainingDlcs = getRemainingDlcs();
        if (remainingDlcs > 0) {
            Extension.debug("%d remaining DLCs", remainingDlcs);
            continueDownload();
        } else {
            Extension.debug("No DLCs available");
            downloadedFileHandler.onDLCsCompleted();
        }
    }

    /**
     * To remove a downloadee from this.dlcs, we set this downloadee as not available and delete it from this.dlcs
     */
    private void removeDLC(final DLCElement dlc) {
        if (dlc != null) {
            dlc.setComplete();
            synchronized (this.dlcs) {
                this.dlcs.remove(dlc);
            }
            Extension.debug("%s dlc removed from dlcs handler", dlc.getId());
        }
    }

    /**
     * Returns count of available elements inside this.dlcs
     */
    private int getRemainingDlcs() {
        synchronized (this.dlcs) {
            int count = 0;
            for (DLCElement element : this.dlcs) {
                if (element.isAvailable()) {
                    count ++;
                }
            }
            return count;
        }
    }

    /**
     * Selects the active downloadee and resumes its download, if there is one
     */
    private void continueDownload() {
        searchActiveDLC();
        downloadActiveDLC();
    }

    /**
     * We load the manifest for each DLCElement; handlers are notified when each manifest is ready
     */
    public void init() {
        init(false);
    }

    public void init(boolean resetRetries) {
        searchActiveDLC();
        if (resetRetries) {
            SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
            SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
        }
        synchronized (this.dlcs) {
            for (DLCElement dlc : this.dlcs) {
                if (resetRetries) {
                    dlc.resetRetriesTimers();
                }
                dlc.init();
            }
        }
    }

    private void downloadActiveDLC() {
        if (activeDlc != null) {
            activeDlc.setPause(false);
            activeDlc.download();
        }
    }

    /**
     * Picks the first downloadee that can be active; if none can, resets retry counters
     * on all of them and picks the first available one
     */
    private void searchActiveDLC() {
        DLCElement active = null;
        synchronized(this.dlcs) {
            Iterator<DLCElement> it = this.dlcs.iterator();
            while (it.hasNext() && active == null) {
                DLCElement dlc = it.next();
                if (dlc.canBeActive()) {
                    Extension.debug("active dlc will be " + dlc.getId());
                    active = dlc;
                }
            }
            if (active == null) { // no dlc could be active, reset retry counters on all dlcs
                for (DLCElement dlc : this.dlcs) {
                    dlc.resetRetriesCounters();
                    if (active == null && dlc.isAvailable()) {
                        Extension.debug("active dlc will be " + dlc.getId());
                        active = dlc;
                    }
                }
            }
        }
        if (this.activeDlc != active) {
            if (this.activeDlc != null) {
                this.activeDlc.setPause(true);
            }
            this.activeDlc = active;
            SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
            SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
        }

    }

    public void handleConnectionStatus() {
        if (ConnectionStatus.isWifiEnabled(context)) {
            this.init(true);
        } else if (this.activeDlc != null && !this.activeDlc.canUseCellularData()) {
            this.activeDlc.setPause(true);
        }
    }

    private DLCElement getDlc(final String id) {
        DLCElement element = null;
        synchronized (this.dlcs) {
            Iterator<DLCElement> it = this.dlcs.iterator();
            while (element == null && it.hasNext()) {
                DLCElement dlc = it.next();
                if (dlc.getId().equals(id)) {
                    element = dlc;
                }
            }
        }
        return element;
    }

    public void setFilesPriority(Map<String, Map<String, FileDownloadPriority>> filesPriority) {
        Iterator<String> it = filesPriority.keySet().iterator();
        while (it.hasNext()) {
            String dlcId = it.next();
            DLCElement element = getDlc(dlcId);
            if (element != null) {
                element.setFilesPriority(filesPriority.get(dlcId));
            }
        }
    }
}
