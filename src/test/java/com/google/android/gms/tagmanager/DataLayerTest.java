/*
 * Unit tests of DataLayer's merging, listener ordering, push-loop guard and lifetime parsing, plus
 * a save and load round trip through PersistentStoreImpl on a Robolectric application context.
 */
package com.google.android.gms.tagmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void pushMergesDottedKeysNestedMapsAndLists() {
        DataLayer dataLayer = new DataLayer();
        // The dotted key "a.b" expands into a nested map, and the next push of a = {c=2} merges
        // into it instead of replacing it, giving {b=1, c=2}.
        dataLayer.push(map("a.b", 1));
        dataLayer.push(map("a", map("c", 2)));
        dataLayer.push(map("list", Arrays.asList(1, 2, 3)));
        // OBJECT_NOT_PRESENT keeps the old element at that index, 9 replaces 2, and 3 survives
        // because the shorter list leaves later slots alone: [1, 2, 3] becomes [1, 9, 3].
        dataLayer.push(map("list", Arrays.asList(DataLayer.OBJECT_NOT_PRESENT, 9)));
        // Only substrings are checked, since the order of keys in the text is not asserted.
        String model = dataLayer.toString();
        assertTrue(model, model.contains("Key: a\n\tValue: {b=1, c=2}"));
        assertTrue(model, model.contains("Key: list\n\tValue: [1, 9, 3]"));
    }

    @Test
    public void listenersGetRawUpdatesAndTheirOwnPushesComeAfter() {
        DataLayer dataLayer = new DataLayer();
        List<Map<String, Object>> seen = new ArrayList<>();
        // The listener receives the exact map that was pushed, dotted key still unexpanded, and a
        // push made inside it is delivered only after the current listener call returns, which is
        // why seen still has one element there.
        dataLayer.addListener(update -> {
            seen.add(update);
            if (update.containsKey("first.key")) {
                dataLayer.push(map("second", 2));
                assertEquals(1, seen.size());
            }
        });
        Map<String, Object> first = map("first.key", 1);
        dataLayer.push(first);
        assertSame(first, seen.get(0));
        assertEquals(map("second", 2), seen.get(1));
    }

    @Test
    public void endlessPushingFromAListenerIsStopped() {
        DataLayer dataLayer = new DataLayer();
        // Every update triggers another push, so this never settles; the test pins the exact
        // exception message, so changing that text breaks it.
        dataLayer.addListener(update -> dataLayer.push(map("again", 1)));
        RuntimeException e = assertThrows(RuntimeException.class, () -> dataLayer.push(map("start", 1)));
        assertEquals("Seems like an infinite loop of pushing to the data layer", e.getMessage());
    }

    @Test
    public void parseLifetimeTakesUnitsAndRejectsTheRest() {
        // A bare number is milliseconds; s, m, h and d multiply it, with an optional space before
        // the unit, e.g. "3h" is 3 × 3600000 = 10800000.
        assertEquals(Long.valueOf(10), DataLayer.parseLifetime("10"));
        assertEquals(Long.valueOf(5000), DataLayer.parseLifetime("5 s"));
        assertEquals(Long.valueOf(120000), DataLayer.parseLifetime("2m"));
        assertEquals(Long.valueOf(10800000), DataLayer.parseLifetime("3h"));
        assertEquals(Long.valueOf(86400000), DataLayer.parseLifetime("1d"));
        // Zero, a negative, an unknown unit, a non-number and a value too large for a long all
        // give null.
        for (String rejected : new String[]{"0", "-1", "1w", "soon", "99999999999999999999"}) {
            assertNull(rejected, DataLayer.parseLifetime(rejected));
        }
    }

    @Test
    public void storeReplacesKeysKeepsTypesAndDropsExpiredEntries() throws Exception {
        PersistentStoreImpl store = new PersistentStoreImpl(RuntimeEnvironment.getApplication());
        // A 1 ms lifetime is long past after the 10 ms sleep, so load must drop this entry.
        store.save(Arrays.asList(new DataLayer.Entry("short", "x")), 1);
        store.save(Arrays.asList(new DataLayer.Entry("n", 5L), new DataLayer.Entry("list", Arrays.asList(1, "b"))), 60000);
        // Saving "n" again replaces 5L with 6L, which leaves exactly two rows.
        store.save(Arrays.asList(new DataLayer.Entry("n", 6L)), 60000);
        Thread.sleep(10);
        List<DataLayer.Entry> loaded = new ArrayList<>();
        store.load(loaded::addAll);
        assertEquals(2, loaded.size());
        // contains compares with equals, so the loaded copies match on key and value, and the Long
        // and List types survive serialization.
        assertTrue(loaded.contains(new DataLayer.Entry("n", 6L)));
        assertTrue(loaded.contains(new DataLayer.Entry("list", Arrays.asList(1, "b"))));
    }
}
