/*
 * Runs units of work inside named measurement contexts and reports each one as a "Probe" plugin
 * event. Each enterContext call pushes a fresh context onto a per-thread stack and records the
 * name, thread id, start time and outcome. It then runs the work, stores any exception in the
 * context and passes it to a handler, sends the event and pops the stack. While the work runs, set
 * and disable act on the innermost context of the calling thread, so nested calls stay separate
 * and contexts never cross threads.
 */
package com.belbeza.gs.plugin.storekit;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.json.JSONSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class AnalyticsProbe {
    /**
     * Callback that receives the Throwable thrown by the wrapped work; anything it throws in turn
     * is stored under "handlerException" instead of propagating.
     */
    public interface ExceptionHandler {
        void handle(Throwable t);
    }

    /**
     * Key/value record of one probe run and the payload of its "Probe" event; its enabled flag
     * decides whether that event is sent at all.
     */
    private static class ProbeContext extends JSONSerializable {
        private final HashMap<String, Object> map = new HashMap<String, Object>();
        private boolean enabled = true;

        @Override
        public String toJson() {
            // If serializing the map throws, falls back to a map of two strings, the exception
            // text and the map's toString, so the event still carries readable content.
            try {
                return gson.toJson(map);
            } catch (Throwable t) {
                HashMap<String, String> fallback = new HashMap<String, String>();
                fallback.put("jsonException", t.toString());
                fallback.put("rawMap", map.toString());
                return gson.toJson(fallback);
            }
        }

        void put(String key, Object value) {
            map.put(key, value);
        }

        boolean isEnabled() {
            return enabled;
        }

        void disable() {
            this.enabled = false;
        }
    }

    /**
     * Single Gson instance shared by every ProbeContext's toJson.
     */
    private static Gson gson;

    static {
        gson = new Gson();
    }

    private final IPluginContext pluginContext;
    /**
     * Stack of open contexts for the current thread, with the last element as the innermost; the
     * initial empty list means each thread starts with no open context.
     */
    private static final ThreadLocal<List<ProbeContext>> threadLocal = new ThreadLocal<List<ProbeContext>>() {
        @Override
        protected List<ProbeContext> initialValue() {
            return new ArrayList<ProbeContext>();
        }
    };

    AnalyticsProbe(IPluginContext pluginContext) {
        this.pluginContext = pluginContext;
    }

    /**
     * Convenience form for work with no result and no error reaction; the exception is still
     * recorded in the probe.
     */
    public void enterContext(String name, final Runnable runnable) {
        enterContext(name,
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        runnable.run();
                        return true;
                    }
                },
                new ExceptionHandler() {
                    @Override
                    public void handle(Throwable t) {
                    }
                }
        );
    }

    /**
     * Returns the callable's own result, or false when it throws.
     */
    public boolean enterContext(String name, Callable<Boolean> callable) {
        return enterContext(name, callable, new ExceptionHandler() {
            @Override
            public void handle(Throwable e) {
            }
        });
    }

    void enterContext(String name, final Runnable runnable, final ExceptionHandler exceptionHandler) {
        enterContext(name,
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        runnable.run();
                        return true;
                    }
                },
                exceptionHandler
        );
    }

    /**
     * Returns false whenever the callable throws, because result keeps its initial value.
     */
    private boolean enterContext(String name, Callable<Boolean> callable, ExceptionHandler exceptionHandler) {
        boolean result = false;
        List<ProbeContext> list = threadLocal.get();
        // The context is pushed before the work runs, so set and disable called from inside the
        // callable reach this context.
        ProbeContext context = new ProbeContext();
        if (list != null)
            list.add(context);
        context.put("name", name);
        context.put("thread", Thread.currentThread().getId());
        // Defaults to "ok" and is overwritten only in the catch block.
        context.put("outcome", "ok");
        context.put("ts", currentTime());

        try {
            result = callable.call();
        } catch (Throwable t) {
            context.put("outcome", "exception");
            context.put("exception", t);
            try {
                // A throwing handler must not escape the probe, so its failure is recorded next to
                // the original one.
                exceptionHandler.handle(t);
            } catch (Throwable t2) {
                context.put("handlerException", t2);
            }
        } finally {
            context.put("result", result);
            // Skipped when the work called disable on this context.
            if (context.isEnabled()) {
                context.put("tsEnd", currentTime());
                pluginContext.event(new PluginEvent("Probe", context));
            }
            // Pops the entry pushed above; each call pushes exactly one entry and its finally pops
            // one, so nested calls unwind in order.
            if (list != null && !list.isEmpty())
                list.remove(list.size() - 1);
        }
        return result;
    }

    /**
     * Affects only the innermost open context on the calling thread; outside any enterContext it
     * does nothing.
     */
    void disable() {
        ProbeContext context = getProbeContext();
        if (context != null) {
            context.disable();
        }
    }

    /**
     * Adds or replaces a key in the innermost open context; with no context open, the value is
     * dropped.
     */
    public void set(String key, Object value) {
        ProbeContext context = getProbeContext();
        if (context != null) {
            context.put(key, value);
        }
    }

    private ProbeContext getProbeContext() {
        List<ProbeContext> list = threadLocal.get();
        if (list != null && !list.isEmpty()) {
            return list.get(list.size() - 1);
        }
        return null;
    }

    // Offset that turns elapsed realtime nanos into wall-clock nanos.
    private static long refTime = System.currentTimeMillis() * 1000000L - SystemClock.elapsedRealtimeNanos();
    /**
     * Seconds since the epoch as a double, taken from the monotonic clock plus the offset fixed at
     * class load, so later wall-clock changes do not shift it.
     */
    public static double currentTime() {
        return (SystemClock.elapsedRealtimeNanos() + refTime) * 1.0E-9;
    }
}
