package com.belbeza.wwd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lantatra.dlc.DLC;
import com.lantatra.dlc.service.DownloaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The device's part in downloading content: it runs DownloaderService from the intents DLC
 * starts, binds it to DLC's connection with the service's own binder, and runs the main looper.
 */
public class DlcDevice {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DownloaderService> service;
    private int startId;

    public void start(DLC dlc, String dlcId, String config, int priority, boolean forceUpdate) {
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            service = Robolectric.buildService(DownloaderService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class),
                    service.get().onBind(new Intent()));
        }
        dlc.start(dlcId, config, priority, forceUpdate);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (new ComponentName(app, DownloaderService.class).equals(started.getComponent())) {
                service.withIntent(started).startCommand(0, ++startId);
            }
        }
    }

    /** Runs the main looper until the game has received a message that contains the text. */
    public static void await(String text) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : RecordingContext.unityMessages()) if (message.contains(text)) return;
            Thread.sleep(10);
        }
        throw new AssertionError("The game never received " + text + ": " + RecordingContext.unityMessages());
    }

    /** Runs the main looper for a while. */
    public static void settle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
