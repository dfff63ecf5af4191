/*
 * Stand-in for the cache library com.cache.store, which no registry serves: one instance on the
 * application context, whose clearCache() empties the app's cache folder and keeps the folder.
 */
package com.cache.store;

import android.content.Context;

import java.io.File;

public class CacheStore {
    private static CacheStore instance;
    private final Context context;

    private CacheStore(Context context) {
        this.context = context;
    }

    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            instance = new CacheStore(context.getApplicationContext());
        }
        return instance;
    }

    public void clearCache() {
        deleteContents(this.context.getCacheDir());
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
