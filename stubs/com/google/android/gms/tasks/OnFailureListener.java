// Stand-in for Google Play services tasks (com.google.android.gms.tasks.OnFailureListener), part of
// the Play services location stand-in: told why a task failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
