/*
 * Keeps a nested key-value model that callers update by pushing maps, which are queued under a
 * reentrant lock, merged deeply into the model and then announced to each registered listener. On
 * construction it loads saved entries from a PersistentStore and replays each through the same
 * push path, and public push waits on a latch until that load callback has finished. Updates
 * carrying a gtm.lifetime value are flattened into dotted-key entries and saved along with the
 * lifetime parsed into milliseconds. Listeners that push from inside a callback only enqueue, and
 * the outermost push drains the queue.
 */
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataLayer {
    /**
     * Path segments "gtm" and "lifetime", used to walk nested maps one level at a time down to the
     * lifetime value.
     */
    static final String[] lifetimeKeyParts = "gtm.lifetime".split("\\.");
    /**
     * Digits, optional whitespace, then at most one unit letter; matches() below requires the
     * whole string to fit this shape.
     */
    private static final Pattern lifetimePattern = Pattern.compile("(\\d+)\\s*([smhd]?)");
    /**
     * Sentinel list element that mergeLists skips, so the existing value at that index stays as it
     * was.
     */
    public static final Object OBJECT_NOT_PRESENT = new Object();
    /**
     * Counted down once stored entries have been replayed; push blocks on it.
     */
    private final CountDownLatch loadedLatch;
    private final ReentrantLock lock;
    /**
     * Used as a concurrent set of listeners; the Integer value is always 0 and only marks
     * presence.
     */
    private final ConcurrentHashMap<DataLayerListener, Integer> listeners;
    private final Map<String, Object> model;
    private final PersistentStore persistentStore;
    private final LinkedList<Map<String, Object>> pendingUpdates;

    interface DataLayerListener {
        void onDataChanged(Map<String, Object> map);
    }

    interface PersistentStore {

        public interface LoadCallback {
            void onLoaded(List<Entry> list);
        }

        void load(LoadCallback loadCallback);

        void save(List<Entry> list, long lifetime);
    }

    /**
     * The default store loads an empty list and discards saves, so the latch is released while the
     * constructor runs.
     */
    DataLayer() {
        this(new PersistentStore() {
            @Override
            public void load(PersistentStore.LoadCallback callback) {
                callback.onLoaded(new ArrayList());
            }

            @Override
            public void save(List<Entry> ignored, long alsoIgnored) {
            }
        });
    }

    DataLayer(PersistentStore persistentStore) {
        this.persistentStore = persistentStore;
        this.listeners = new ConcurrentHashMap<>();
        this.model = new HashMap();
        this.lock = new ReentrantLock();
        this.pendingUpdates = new LinkedList<>();
        this.loadedLatch = new CountDownLatch(1);
        // Called last because the load callback may call pushAndProcess synchronously, which needs
        // every field above already set.
        loadStoredEntries();
    }

    private void pushAndProcess(Map<String, Object> update) {
        this.lock.lock();
        try {
            this.pendingUpdates.offer(update);
            // Only the outermost push drains the queue; nested pushes from listeners are queued.
            if (this.lock.getHoldCount() == 1) {
                processPending();
            }
            // Persistence runs for every push, including a nested one whose update is still
            // waiting in the queue.
            persistLifetime(update);
        } finally {
            this.lock.unlock();
        }
    }

    private void persistLifetime(Map<String, Object> update) {
        Long lifetime = extractLifetime(update);
        if (lifetime != null) {
            // Entries never include the gtm.lifetime path itself, because flatten skips it.
            List<Entry> entries = flattenMap(update);
            entries.remove("gtm.lifetime");
            this.persistentStore.save(entries, lifetime.longValue());
        }
    }

    private Long extractLifetime(Map<String, Object> update) {
        Object rawLifetime = getLifetimeValue(update);
        if (rawLifetime != null) {
            return parseLifetime(rawLifetime.toString());
        }
        return null;
    }

    /**
     * Returns null when an intermediate value is not a Map, e.g. {"gtm": "x"} stops at "x" before
     * reaching "lifetime".
     */
    private Object getLifetimeValue(Map<String, Object> update) {
        Object map = update;
        for (String key : lifetimeKeyParts) {
            if (map instanceof Map) {
                map = ((Map) map).get(key);
            } else {
                return null;
            }
        }
        return map;
    }

    private List<Entry> flattenMap(Map<String, Object> update) {
        List<Entry> result = new ArrayList<>();
        flatten(update, "", result);
        return result;
    }

    /**
     * Each top-level key is expanded first, so key "a.b" with value 1 merges as {a: {b: 1}}; the
     * model lock is released before listeners run.
     */
    private void applyUpdate(Map<String, Object> update) {
        synchronized (this.model) {
            for (String key : update.keySet()) {
                mergeMaps(expandKey(key, update.get(key)), this.model);
            }
        }

        notifyListeners(update);
    }

    private void notifyListeners(Map<String, Object> update) {
        for (DataLayerListener listener : this.listeners.keySet()) {
            listener.onDataChanged(update);
        }
    }

    private void flatten(Map<String, Object> update, String path, Collection<Entry> result) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            // Example: key "c" under path "a.b" becomes "a.b.c"; an empty path adds no leading
            // dot.
            String fullPath = path + (path.length() == 0 ? "" : ".") + entry.getKey();
            if (entry.getValue() instanceof Map) {
                flatten((Map) entry.getValue(), fullPath, result);
            } else if (!fullPath.equals("gtm.lifetime")) {
                result.add(new Entry(fullPath, entry.getValue()));
            }
        }
    }

    // Parses a lifetime such as "10", "5s", "2m", "3h" or "1d" into milliseconds.
    static Long parseLifetime(String lifetime) {
        Matcher matcher = lifetimePattern.matcher(lifetime);
        if (matcher.matches()) {
            long number = 0;
            try {
                // An overflowing number, such as twenty digits, fails here, leaves number at 0 and
                // is then rejected as non-positive.
                number = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException e) {
                Logger.w("illegal number in _lifetime value: " + lifetime);
            }
            if (number <= 0) {
                Logger.i("non-positive _lifetime: " + lifetime);
                return null;
            }
            String units = matcher.group(2);
            // No unit means the number is already in milliseconds, so "10" gives 10.
            if (units.length() == 0) {
                return Long.valueOf(number);
            }
            switch (units.charAt(0)) {
                case 'd':
                    // Example: "2h" matches with units "h" and gives 2 * 1000 * 60 * 60 = 7200000.
                    return Long.valueOf(number * 1000 * 60 * 60 * 24);
                case 'h':
                    return Long.valueOf(number * 1000 * 60 * 60);
                case 'm':
                    return Long.valueOf(number * 1000 * 60);
                case 's':
                    return Long.valueOf(number * 1000);
                default:
                    Logger.w("unknown units in _lifetime: " + lifetime);
                    return null;
            }
        } else {
            Logger.i("unknown _lifetime: " + lifetime);
            return null;
        }
    }

    private void loadStoredEntries() {
        this.persistentStore.load(new PersistentStore.LoadCallback() {

            @Override
            public void onLoaded(List<Entry> entries) {
                for (Entry entry : entries) {
                    // Each stored dotted key is re-expanded into nested maps; pushAndProcess is
                    // called directly because push would wait on the latch this callback has yet
                    // to release.
                    DataLayer.this.pushAndProcess(DataLayer.this.expandKey(entry.key, entry.value));
                }
                DataLayer.this.loadedLatch.countDown();
            }
        });
    }

    // Drains queued updates, giving up when listeners keep pushing without end.
    private void processPending() {
        int numIterations = 0;
        while (true) {
            Map<String, Object> update = this.pendingUpdates.poll();
            if (update != null) {
                applyUpdate(update);
                numIterations++;
                // Caps a single drain at 500 applied updates; the queue is cleared before throwing
                // so later pushes start from an empty queue.
                if (numIterations > 500) {
                    this.pendingUpdates.clear();
                    throw new RuntimeException("Seems like an infinite loop of pushing to the data layer");
                }
            } else {
                return;
            }
        }
    }

    void addListener(DataLayerListener listener) {
        this.listeners.put(listener, 0);
    }

    /**
     * Deep merge: list and map values merge recursively, first replacing a target value of another
     * type with an empty container; any other value, null included, overwrites the target key.
     */
    void mergeMaps(Map<String, Object> source, Map<String, Object> target) {
        for (String key : source.keySet()) {
            Object value = source.get(key);
            if (value instanceof List) {
                if (!(target.get(key) instanceof List)) {
                    target.put(key, new ArrayList());
                }
                mergeLists((List) value, (List) target.get(key));
            } else if (value instanceof Map) {
                if (!(target.get(key) instanceof Map)) {
                    target.put(key, new HashMap());
                }
                mergeMaps((Map) value, (Map) target.get(key));
            } else {
                target.put(key, value);
            }
        }
    }

    /**
     * Pads toMerge with nulls to updateData's length, then merges index by index, leaving any
     * longer tail untouched. Example: merging [1, OBJECT_NOT_PRESENT] into [7, 8, 9] yields [1, 8,
     * 9].
     */
    void mergeLists(List<Object> updateData, List<Object> toMerge) {
        while (toMerge.size() < updateData.size()) {
            toMerge.add(null);
        }
        for (int i = 0; i < updateData.size(); i++) {
            Object value = updateData.get(i);
            if (value instanceof List) {
                if (!(toMerge.get(i) instanceof List)) {
                    toMerge.set(i, new ArrayList());
                }
                mergeLists((List) value, (List) toMerge.get(i));
            } else if (value instanceof Map) {
                if (!(toMerge.get(i) instanceof Map)) {
                    toMerge.set(i, new HashMap());
                }
                mergeMaps((Map) value, (Map) toMerge.get(i));
            } else if (value != OBJECT_NOT_PRESENT) {
                toMerge.set(i, value);
            }
        }
    }

    // Turns a dotted key like "a.b.c" into nested maps holding the value.
    Map<String, Object> expandKey(String key, Object value) {
        Map<String, Object> result = new HashMap<>();
        // Example: "a.b" with 5 gives {a: {b: 5}}; a key without dots gives a one-entry map
        // holding the value directly.
        String[] split = key.split("\\.");
        Map<String, Object> current = result;
        int i = 0;
        while (i < split.length - 1) {
            Map<String, Object> newMap = new HashMap<>();
            current.put(split[i], newMap);
            i++;
            current = newMap;
        }
        current.put(split[split.length - 1], value);
        return result;
    }

    /**
     * Waits until stored entries are loaded; if interrupted it logs and pushes anyway.
     */
    public void push(Map<String, Object> update) {
        try {
            this.loadedLatch.await();
        } catch (InterruptedException e) {
            Logger.w("DataLayer.push: unexpected InterruptedException");
        }
        pushAndProcess(update);
    }

    @Override
    public String toString() {
        // Holds the model lock so this iteration does not overlap merges in applyUpdate.
        synchronized (this.model) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, Object> entry : this.model.entrySet()) {
                builder.append(String.format("{\n\tKey: %s\n\tValue: %s\n}\n", entry.getKey(), entry.getValue()));
            }
            return builder.toString();
        }
    }

    static final class Entry {
        public final String key;
        public final Object value;

        Entry(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry entry = (Entry) o;
            if (!this.key.equals(entry.key) || !this.value.equals(entry.value)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the key and value hashes, the same two fields equals compares.
            return Arrays.hashCode(new Integer[]{Integer.valueOf(this.key.hashCode()), Integer.valueOf(this.value.hashCode())});
        }

        @Override
        public String toString() {
            return "Key: " + this.key + " value: " + this.value.toString();
        }
    }
}
