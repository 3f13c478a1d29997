/*
 * Stand-in for Firebase (a push service whose served packages need Google Play services, which no
 * machine here has; not rebuilt): a Task's success listener.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
