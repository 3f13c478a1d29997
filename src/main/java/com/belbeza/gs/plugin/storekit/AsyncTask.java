package com.belbeza.gs.plugin.storekit;

/**
 * Runs store work off the caller's thread, so calls to the store never block the game's thread.
 */
class AsyncTask {
    public void execute(Runnable work) {
        new Thread(work, "gs.Storekit").start();
    }
}
