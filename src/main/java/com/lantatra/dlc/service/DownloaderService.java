/*
 * Runs the DLC download work as an Android service. A start intent carries a JSON array of DLC
 * entries, which are fed into one DLCElementsHandler and then started with init. Wifi change
 * broadcasts and priority messages from bound clients are both passed on to that same handler.
 * Events and errors go out through a ServiceBroadcaster, and the service stops itself once the
 * handler reports that every DLC has finished. onCreate sets up the broadcaster and the wifi
 * receiver, and each onStartCommand first makes sure the handler exists and only then adds DLCs.
 */
package com.lantatra.dlc.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.DLCBroadcastActions;
import com.lantatra.dlc.DLCData;
import com.lantatra.dlc.DLCElementsHandler;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.FilesPriorityParcelable;
import com.lantatra.dlc.connection.ConnectionStatus;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloaderService extends Service {
	
	/**
	 * Built when the service object is constructed, so the no-argument Handler binds to that
	 * thread's Looper and handles client messages there.
	 */
	final Messenger messenger = new Messenger(new DownloaderHandler());
	
	/**
	 * Stays null until the first onStartCommand, so the wifi receiver checks for null before using
	 * it.
	 */
	private DLCElementsHandler dlcsElementsHandler;
	
	private BroadcastReceiver wifiStatusReceiver;

	private ServiceBroadcaster broadcaster;
	
	public void dispatchEvent(String type, String errorMessage, int errorCode, String dlcId) {
		broadcaster.dispatchEvent(type, errorMessage, errorCode, dlcId);
	}
	public void dispatchEvent(String type, String errorMessage, int errorCode) {
		broadcaster.dispatchEvent(type, errorMessage, errorCode);
	}
	public void dispatchEvent(String type, String relativeFilename, String absoluteFilename, String dlcId) {
		broadcaster.dispatchEvent(type, relativeFilename, absoluteFilename, dlcId);
	}
	/**
	 * The shorter fatalError overloads pass null filenames and stopService false, so only the
	 * seven-argument form can stop the service.
	 */
	public void fatalError(String eventType, String errorMessage, int errorCode, String dlcId) {
		fatalError(eventType, errorMessage, errorCode, null, null, dlcId, false);
	}
	public void fatalError(String eventType, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String dlcId) {
		fatalError(eventType, errorMessage, errorCode, relativeFilename, absoluteFilename, dlcId, false);
	}
	public void fatalError(String eventType, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String dlcId, boolean stopService) {
		// The error is broadcast before stopping, so listeners get it before stopSelf runs.
		broadcaster.fatalError(eventType, errorMessage, errorCode, relativeFilename, absoluteFilename, dlcId);
		
		if (stopService) {
			// notify is false because the fatal error event has already gone out, so no extra stop
			// event is dispatched.
			stopService(false);
		}
	}

	@Override
	public void onCreate() {
		Extension.debug("DownloaderService has started");
		broadcaster = new ServiceBroadcaster(this);
		createWifiStatusReceiver();
	}
	
	private void init(Intent intent) {
		Extension.debug("init downloader service");
		addDLCs(intent);
	}
	
	private void createWifiStatusReceiver() {
		final Context self = this;
		wifiStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		    	Extension.debug("wifi has changed, status: %b", ConnectionStatus.isWifiEnabled(self));
				if (dlcsElementsHandler != null) {
					dlcsElementsHandler.handleConnectionStatus();
				} else {
					Extension.warn("dlcsElementsHandler unavailable on BroadcastReceiver's onReceive method");
				}
			}
		};
		// Both filters point at the same receiver, so either wifi action triggers onReceive.
		// Registering in onCreate makes it active before any DLC is added.
		registerReceiver(wifiStatusReceiver, new IntentFilter("android.net.wifi.supplicant.CONNECTION_CHANGE"));
		registerReceiver(wifiStatusReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
	}
	
	public void stopService(boolean notify) {
		Extension.debug("stopping downloader service");
	
		// This unregisters first. onDestroy calls the same method again, and the null check there
		// makes the second call do nothing.
		unregisterWifiStatusReceiver();
		
		if (notify) {
			// Only the completion path in createDLCSElementHandler passes notify as true, so it is
			// the only one that dispatches DLC_STOP_ACTION.
			dispatchEvent(DLCBroadcastActions.DLC_STOP_ACTION, null, 0);
		}
		stopSelf();
	}
	
	private void createDLCSElementHandler() {
		// The guard makes repeated or redelivered start commands reuse the existing handler, so
		// DLCs added earlier are kept.
		if (dlcsElementsHandler == null) {
			dlcsElementsHandler = new DLCElementsHandler(this, new DLCElementsHandler.DownloadFileHandler() {
				@Override
				public void onDLCsCompleted() {
					Extension.debug("all dlcs downloaded");
					stopService(true);
				}
			});
		}
	}
	
	/**
	 * Each array element is itself a string that DLCData.deserialize parses. If a JSONException
	 * occurs, the entries added before the failing element stay in the handler.
	 */
	private void addDLCs(Intent intent) {
		String dlcJSONlist = intent.getStringExtra("dlcsData");
		JSONArray array;
		try {
			array = new JSONArray(dlcJSONlist);
			int size = array.length();
			for (int i=0; i<size; i++) {
				dlcsElementsHandler.addDLC(DLCData.deserialize(array.getString(i)));
			}
		} catch (JSONException e) {
			Extension.warn(e.getMessage());
			e.printStackTrace();
		}

		// init runs even when parsing failed, so it starts with whatever entries were added.
		dlcsElementsHandler.init();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Extension.debug("onStartCommand");
    	createDLCSElementHandler();
    	init(intent);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so addDLCs runs again with the same dlcsData.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
    	Extension.debug("DownloaderService has been destroyed");
    	unregisterWifiStatusReceiver();
    }

	private void unregisterWifiStatusReceiver() {
		if (wifiStatusReceiver != null) {
			unregisterReceiver(wifiStatusReceiver);
			wifiStatusReceiver = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
    	Extension.debug("onBind");
		return messenger.getBinder();
	}
	
	/**
	 * The handler is an inner class, so it holds a reference to the service and can reach
	 * dlcsElementsHandler.
	 */
	@SuppressLint("HandlerLeak")
	class DownloaderHandler extends Handler {
		
		@Override
        public void handleMessage(Message msg)
		{
            switch (msg.what) {
                // files priority update
                case 1:
					Extension.debug("Received priority file message");
					Bundle bundle = msg.getData();
                    // getParcelable needs a class loader that can find the custom parcelable
                    // classes. Each setClassLoader call replaces the one set before it, so
                    // FileDownloadPriority's loader is the one in effect.
                    bundle.setClassLoader(FilesPriorityContainerParcelable.class.getClassLoader());
					bundle.setClassLoader(FilesPriorityParcelable.class.getClassLoader());
					bundle.setClassLoader(FileDownloadPriority.class.getClassLoader());
                    FilesPriorityContainerParcelable filesPriority = bundle.getParcelable("filesPriorityMap");
                    dlcsElementsHandler.setFilesPriority(filesPriority.getMap());
                    break;
                default:
                    break;
            }
        }
	}
	
}
