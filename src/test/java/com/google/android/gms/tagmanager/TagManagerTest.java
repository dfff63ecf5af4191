/*
 * Robolectric tests of TagManager, each with a fresh singleton: persistence of data layer entries
 * that carry a lifetime, event routing to containers until release, preview URI handling in
 * TagManager and PreviewManager, dispatch queuing before initialization, and keeping a referrer
 * pushed into the data layer.
 */
package com.google.android.gms.tagmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TagManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TagManager tagManager;

    @Before
    public void newTagManager() {
        // The singleton outlives a test, while each test gets a new application.
        ReflectionHelpers.setStaticField(TagManager.class, "instance", null);
        tagManager = TagManager.getInstance(app);
    }

    /**
     * Pushes a one-key update into the data layer of the current TagManager.
     */
    private void push(String key, Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put(key, value);
        tagManager.getDataLayer().push(update);
    }

    @Test
    public void entriesWithALifetimeAreReplayedAtTheNextStart() {
        Map<String, Object> update = new HashMap<>();
        update.put("gtm", Map.of("lifetime", "1d"));
        update.put("user", Map.of("name", "ann"));
        // The lifetime "1d" saves "user" to the persistent store, while "gtm" itself is not kept
        // as an entry.
        tagManager.getDataLayer().push(update);
        // A push without a lifetime stays in memory only.
        push("unsaved", 1);
        update.put("gtm", Map.of("lifetime", "soon"));
        update.put("rejected", 1);
        // The same map is pushed again with lifetime "soon", which parses to null, so "rejected"
        // is not saved and nothing is added to the store.
        tagManager.getDataLayer().push(update);

        // A new DataLayer on the same database loads the saved entries, so its text shows only
        // "user" in the exact form "{\n\tKey: user\n\tValue: {name=ann}\n}\n".
        String replayed = new DataLayer(new PersistentStoreImpl(app)).toString();
        assertEquals("{\n\tKey: user\n\tValue: {name=ann}\n}\n", replayed);
    }

    @Test
    public void eventsReachEveryContainerUntilItIsReleased() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        ContainerHolder holder = tagManager.addContainer("C-ONE", first::add);
        tagManager.addContainer("C-TWO", second::add);
        push("event", "openScreen");
        // Updates without an "event" key reach no container.
        push("notAnEvent", "x");
        push("event", "buy");
        // Releasing stops C-ONE's events at once, while C-TWO keeps getting "later".
        holder.release();
        push("event", "later");
        assertEquals(Arrays.asList("openScreen", "buy"), first);
        assertEquals(Arrays.asList("openScreen", "buy", "later"), second);
        // release() already removed the holder, so a second removal reports false.
        assertFalse(tagManager.removeContainer(holder));
    }

    @Test
    public void previewUrisSwitchContainers() {
        List<String> events = new ArrayList<>();
        ContainerHolder one = tagManager.addContainer("C-ONE", events::add);
        ContainerHolder two = tagManager.addContainer("C-TWO", events::add);
        two.setPreviewPath("old");
        // Accepting the URI sets "v7" on the holder whose id matches and clears the other holder's
        // "old" path to null.
        assertTrue(tagManager.handlePreviewUri(Uri.parse("app://preview?id=C-ONE&preview=v7")));
        assertEquals("v7", one.getPreviewPath());
        assertNull(two.getPreviewPath());
        push("event", "afterReload");
        // Both containers still receive events after the preview switch, so the one event is
        // recorded twice.
        assertEquals(Arrays.asList("afterReload", "afterReload"), events);

        // A URI without id is rejected and leaves the earlier path in place.
        assertFalse(tagManager.handlePreviewUri(Uri.parse("app://preview?preview=v8")));
        assertEquals("v7", one.getPreviewPath());
        // An id without preview ends the preview and clears the path.
        assertTrue(tagManager.handlePreviewUri(Uri.parse("app://preview?id=C-ONE")));
        assertNull(one.getPreviewPath());
    }

    @Test
    public void previewManagerModes() {
        PreviewManager previewManager = PreviewManager.getInstance();
        // The debug parameter selects CONTAINER_DEBUG.
        assertTrue(previewManager.setPreviewData(Uri.parse("app://preview?id=C-ONE&preview=v7&debug=1")));
        assertEquals(PreviewManager.PreviewMode.CONTAINER_DEBUG, previewManager.getPreviewMode());
        // An empty id counts as missing, so the rejection keeps the earlier id "C-ONE" and path
        // "v7".
        assertFalse(previewManager.setPreviewData(Uri.parse("app://preview?id=&preview=v8")));
        assertEquals("C-ONE", previewManager.getContainerId());
        assertEquals("v7", previewManager.getPreviewPath());
        assertTrue(previewManager.setPreviewData(Uri.parse("app://preview?id=C-TWO&preview=v9")));
        assertEquals(PreviewManager.PreviewMode.CONTAINER, previewManager.getPreviewMode());
        // An empty preview value gives mode NONE and a null path, as if preview were absent.
        assertTrue(previewManager.setPreviewData(Uri.parse("app://preview?id=C-TWO&preview=")));
        assertEquals(PreviewManager.PreviewMode.NONE, previewManager.getPreviewMode());
        assertNull(previewManager.getPreviewPath());
    }

    @Test
    public void dispatchAndHiddenUiAreQueuedBeforeInitialization() {
        String queued = "Dispatch call queued. Dispatch will run once initialization is complete.";
        // Clearing first ensures only the logs of the calls below are counted.
        ShadowLog.clear();
        tagManager.dispatch();
        // A background trim logs nothing, while a UI-hidden trim queues a dispatch just like
        // dispatch(), giving exactly two identical messages.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TagManager");
        assertEquals(2, logs.size());
        assertEquals(queued, logs.get(0).msg);
        assertEquals(queued, logs.get(1).msg);
        // The flag is read by reflection from the ServiceManagerImpl singleton to show the
        // dispatch is waiting for initialization.
        assertTrue(ReflectionHelpers.<Boolean>getField(ServiceManagerImpl.getInstance(), "dispatchQueued"));
    }

    @Test
    public void aReferrerPushedIntoTheDataLayerIsKept() {
        // A top-level "referrer" pushed into the data layer ends up in ReferrerHandler's
        // preferences without any intent.
        push("referrer", "utm_source=mail");
        assertEquals("utm_source=mail", app.getSharedPreferences(ReferrerHandler.PREFERENCES_NAME, 0).getString(ReferrerHandler.REFERRER_KEY, null));
    }
}
