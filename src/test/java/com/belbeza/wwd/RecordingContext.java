package com.belbeza.wwd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginCallback;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The game's side of the plug-ins: keeps (and, when asked, prints) what they send. */
public class RecordingContext implements IPluginContext {
    public final List<PluginEvent> events = new ArrayList<>();
    public final List<PluginCallback> callbacks = new ArrayList<>();
    private final Activity activity;
    private final boolean print;

    public RecordingContext(Activity activity, boolean print) {
        this.activity = activity;
        this.print = print;
    }

    @Override public Activity getActivity() { return activity; }

    @Override public synchronized void event(PluginEvent event) {
        events.add(event);
        if (print) System.out.println("event " + event.type + " " + (event.data == null ? "" : event.data.toJson()));
    }

    @Override public void log(PluginLog log) {
        if (print && log.severity != PluginLog.LogSeverity.DEBUG) System.out.println("log " + log.severity + " " + log.message);
    }

    @Override public synchronized void callback(PluginCallback callback) {
        callbacks.add(callback);
        if (print) System.out.println("callback " + callback.callbackId + " " + callback.data.toJson());
    }

    public synchronized List<String> types() {
        List<String> types = new ArrayList<>();
        for (PluginEvent e : events) types.add(e.type);
        return types;
    }

    /** Runs the main looper until the plug-in has sent an event of this type, and gives it. */
    public PluginEvent await(String type) throws InterruptedException {
        return await(type, 1);
    }

    /** Runs the main looper until the plug-in has sent count events of this type; gives the last. */
    public PluginEvent await(String type, int count) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (this) {
                List<PluginEvent> found = new ArrayList<>();
                for (PluginEvent event : events) if (event.type.equals(type)) found.add(event);
                if (found.size() >= count) return found.get(count - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + count + " " + type + " among " + types());
    }

    /** What reached the game objects through UnityPlayer.UnitySendMessage. */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }
}
