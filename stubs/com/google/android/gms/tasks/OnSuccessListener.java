// Stand-in for Google Play services tasks (com.google.android.gms.tasks.OnSuccessListener), part of
// the Play services location stand-in: told a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
