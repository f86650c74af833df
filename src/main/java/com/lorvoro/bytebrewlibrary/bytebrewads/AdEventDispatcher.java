package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.os.SystemClock;
import android.util.Log;

import com.lorvoro.bytebrewlibrary.AdsGlue;

import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Posts ad measurement events on a cached thread pool and caps how often each action is sent per
 * ad ID.
 */
class AdEventDispatcher {


    private static final String TAG = "AdEventDispatcher";
    private static AdEventDispatcher instance;

    private static final String REMOTE_ADS_MEASUREMENT_ENDPOINT = "https://ctrl-stats.adservice.example/api/admeasurement/adevent";

    // Tuning: increase MAX_IMPRESSIONS/TTL if you need longer dedup lifetime.
    private static final int MAX_REQ_TRIES = 1 ;
    /**
     * At most 128 ad IDs are kept. A record untouched for 15 minutes (900,000 ms) is dropped, and
     * its caps start over.
     */
    private static final int MAX_IMPRESSIONS = 128;
    private static final long TTL_MS = 15 * 60 * 1000; // 15 minutes


    private static final long RETRY_DELAY_MS = 250;

    /**
     * Per-ad cap for ad actions. Keys not present default to 1.
     */
    private static final Map<String, Integer> ACTION_SEND_LIMITS = Map.of(
            "view", 1,
            "view_firstquarter", 1,
            "view_midway", 1,
            "view_lastquarter", 1,
            "view_completed", 1,
            "closed", 1,
            "click", 999
    );


// === Impression record (single map value to minimise map churn) =================
    /**Per-impression metadata we must remember until its TTL expires.*/
    static final class ImpressionRecord {
        final ConcurrentHashMap<String, AtomicInteger> actionCounts = new ConcurrentHashMap<>();
        /**
         * Uses uptimeMillis, which pauses in deep sleep, so the TTL counts only awake time.
         */
        volatile long lastTouched; // updated on each action for TTL eviction

        ImpressionRecord(long now) { this.lastTouched = now; }

        int getActionCount(String action) {
            AtomicInteger counter = actionCounts.get(action);
            return counter == null ? 0 : counter.get();
        }

        /**
         * putIfAbsent makes two threads that race on an action's first count share one counter, so
         * no increment is lost.
         */
        void incrementAction(String action) {
            AtomicInteger counter = actionCounts.get(action);
            if (counter == null) {
                counter = new AtomicInteger(0);
                AtomicInteger prev = actionCounts.putIfAbsent(action, counter);
                if (prev != null) counter = prev;
            }
            counter.incrementAndGet();
            // Only a counted action refreshes the record, even one whose send then fails and gives
            // the count back. A cap check alone does not.
            lastTouched = SystemClock.uptimeMillis();
        }
    }

    // === State ========================================================================

    // adID -> counts of sent actions for that ad
    private static final ConcurrentHashMap<String, ImpressionRecord> sentActionsMap = new ConcurrentHashMap<>();
    private final ExecutorService executor; //use long-lived cached-thread pool to avoid over/under-provisioning
    /**
     * Masked with 63 below, so it triggers a sweep on calls 0, 64, 128 and so on.
     */
    private final AtomicInteger pruneTicker = new AtomicInteger(); // every 64 calls trigger trim O(n)

    /**
     * Private constructor for singleton pattern.
     */
    private AdEventDispatcher() {
        // Use a cached-thread pool: grows when short-burst lots of tasks, shrinks when idle.
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Provides a singleton instance of the AdEventDispatcher.
     *
     * @return The singleton AdEventDispatcher instance.
     */
    public static synchronized AdEventDispatcher getInstance() {
        // Lazy creation is guarded by the synchronized method, so only one executor is ever built.
        if (instance == null) {
            instance = new AdEventDispatcher();
        }
        return instance;
    }

// --- internal helpers ----------------------------------------------------------------------

    /**
     * Returns the current record; creates one, if absent, using put-if-absent to stay lock-free.
     */
    private ImpressionRecord getOrCreateRecord(String adID) {
        // Fast path avoids allocating a record when one exists. putIfAbsent settles races so all
        // callers get the same instance.
        ImpressionRecord rec = sentActionsMap.get(adID);
        if (rec != null) return rec;

        ImpressionRecord fresh = new ImpressionRecord(SystemClock.uptimeMillis());
        ImpressionRecord prev  = sentActionsMap.putIfAbsent(adID, fresh);
        return prev != null ? prev : fresh;
    }

    /**
     * number of times an action/adUnitID has been sent/frequency capping
     */
    private boolean isActionUnderLimits(String adID, String adEvent) {
        // Creates an empty record even if the action is never sent. Pruning later removes it once
        // it ages past the TTL.
        ImpressionRecord impressionRecord = getOrCreateRecord(adID);
        int sentCount     = impressionRecord.getActionCount(adEvent);
        // One hash lookup + primitive unbox.  Defaults to 1.
        int allowedCount  = ACTION_SEND_LIMITS.getOrDefault(adEvent, 1);
        return sentCount < allowedCount;
    }

    /**
     * Size-capped pruning.
     *  1️. Drop records older than TTL.
     *  2️. If size > MAX_IMPRESSIONS even after TTL trim, evict remaining entries until at the cap.
     * Runs every 64 calls, or whenever the map exceeds MAX_IMPRESSIONS.
     **/
    private void pruneIfNeeded() {
        // Skips unless this is every 64th call or the map is above 128 entries. The very first
        // call always sweeps.
        if ((pruneTicker.getAndIncrement() & 63) != 0 &&
                sentActionsMap.size() <= MAX_IMPRESSIONS) return;

        long now = SystemClock.uptimeMillis();

        // Pass 1 – TTL sweep
        for (Map.Entry<String, ImpressionRecord> e : sentActionsMap.entrySet()) {
            ImpressionRecord r = e.getValue();
            // Two-argument remove drops the entry only if it still maps to this record, so a
            // record that was replaced concurrently survives.
            if (now - r.lastTouched > TTL_MS)
                sentActionsMap.remove(e.getKey(), r);
        }

        // Pass 2 – trim to MAX_IMPRESSIONS
        if (sentActionsMap.size() > MAX_IMPRESSIONS) {
            // Example: 131 entries gives toRemove = 3. Keys are taken in hash iteration order, not
            // by age, and removing during iteration is allowed on ConcurrentHashMap.
            int toRemove = sentActionsMap.size() - MAX_IMPRESSIONS;
            for (String key : sentActionsMap.keySet()) {
                // Post-decrement makes the loop remove exactly toRemove keys.
                if (toRemove-- <= 0) break;
                sentActionsMap.remove(key);
            }
        }
    }


    /**
     * Posts the ad event JSON to the measurement endpoint.
     */
    private boolean sendAdEventRequest(JSONObject adDataJSON){
        HttpURLConnection connection = null;
        try {
            URL url = new URL(REMOTE_ADS_MEASUREMENT_ENDPOINT);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("sdk-key", LorvoRoAds.getSDKKey());
            try (OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream())) {
                out.write(adDataJSON.toString());  //  Use the JSON object
                out.flush();
            }

            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only a 200 response counts as sent and counts toward the cap.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                Log.e(TAG, "Failed to send ad event: " + responseCode);
                return false;
            }
        } catch (Exception e) {
            if (e instanceof InterruptedIOException) {
                Log.w(TAG, "Ad event send interrupted: " + e.getMessage());
            } else {
                Log.e(TAG, "Error sending ad event", e);
            }
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Dispatches an ad event on a background thread.
     *
     * @param adUnit The `AdUnit` associated with the event.
     * @param adEvent The ad event action to dispatch.
     */

    public void dispatchAdEvent(AdUnit adUnit, String adEvent) {
        // Check if executor is shutdown before attempting to use it
        try {
            // The executor can still shut down between this check and submit(). That case throws
            // RejectedExecutionException, which is caught below.
            if (executor != null && !executor.isShutdown()) {
                executor.submit(() -> {
                    try {
                        String adID = adUnit.getAdID();
                        ImpressionRecord record = getOrCreateRecord(adID);
                        // The cap is checked on the worker thread, just before building the
                        // request, and the send is counted in the same step, so two sends of
                        // the same action at once cannot both pass the cap.
                        synchronized (record) {
                            if (!isActionUnderLimits(adID, adEvent)) {
                                return;                          // frequency-cap hit
                            }
                            record.incrementAction(adEvent);
                        }
                        Log.i(TAG, "Sending ad action event: " + adEvent);

                        JSONObject adDataJSON = AdsGlue.getAdEventRequestBody(adUnit.getAdID(), adUnit.getAdUnitID(), adUnit.getAdType(), adUnit.getOrientation(), adUnit.getAdID(), adEvent);


                        // Skips the network call, giving the count back, if the task was
                        // interrupted while the body was being built.
                        if (Thread.currentThread().isInterrupted()) {
                            record.actionCounts.get(adEvent).decrementAndGet();
                            return;
                        }

                        boolean success = sendAdEventRequest(adDataJSON);
                        // prune stale records
                        if (success) {
                            pruneIfNeeded();
                            Log.i(TAG, "Successfully sent ad action event: " + adEvent);
                        } else {
                            // A failed send gives its count back, so the action can pass the cap
                            // on a later dispatch.
                            record.actionCounts.get(adEvent).decrementAndGet();
                            Log.e(TAG, "Failed to send ad action event: " + adEvent);
                        }
                    } catch (Exception ex) {
                        // Background task: catch unexpected exceptions to avoid thread death.
                        Log.e(TAG, "Inner exception while trying to send ad event.", ex);
                    }
                });
            } else {
                Log.e(TAG, "Executor is shutdown, cannot submit ad event send task");
            }
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Ad event send task rejected because executor is shut down.", e);
        }
    }

}
