// Stand-in for Google Play services location (com.google.android.gms.location.GeofencingClient), a
// device service: keeps the registered geofences (by request id, with the PendingIntent to fire)
// for the life of the process, and never fires them.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, PendingIntent> registered = new LinkedHashMap<>();
    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();

    GeofencingClient(Context context) {
    }

    /** A geofence with the id of one already registered replaces it. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registered) {
            for (Geofence geofence : request.getGeofences()) {
                registered.put(geofence.getRequestId(), pendingIntent);
                geofences.put(geofence.getRequestId(), geofence);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (registered) {
            Iterator<Map.Entry<String, PendingIntent>> it = registered.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PendingIntent> entry = it.next();
                if (entry.getValue().equals(pendingIntent)) {
                    geofences.remove(entry.getKey());
                    it.remove();
                }
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (registered) {
            for (String id : requestIds) {
                registered.remove(id);
                geofences.remove(id);
            }
        }
        return Tasks.forResult(null);
    }
}
