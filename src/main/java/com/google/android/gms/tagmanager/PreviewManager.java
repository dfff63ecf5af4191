package com.google.android.gms.tagmanager;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Keeps the container id, mode and path of the last accepted preview URI, such as
 * "...?id=C-ONE&preview=path", with "&debug=1" for debug mode.
 */
class PreviewManager {
    enum PreviewMode {
        NONE, CONTAINER, CONTAINER_DEBUG
    }

    private static PreviewManager instance;
    private PreviewMode previewMode = PreviewMode.NONE;
    private String containerId;
    private String previewPath;

    static synchronized PreviewManager getInstance() {
        if (instance == null) {
            instance = new PreviewManager();
        }
        return instance;
    }

    /**
     * A URI without an "id" is rejected and the state before stays; "id" alone ends the preview.
     */
    synchronized boolean setPreviewData(Uri uri) {
        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            Logger.w("Bad preview url: " + uri);
            return false;
        }
        String preview = uri.getQueryParameter("preview");
        this.containerId = id;
        if (TextUtils.isEmpty(preview)) {
            this.previewMode = PreviewMode.NONE;
            this.previewPath = null;
        } else {
            this.previewMode = uri.getQueryParameter("debug") != null ? PreviewMode.CONTAINER_DEBUG : PreviewMode.CONTAINER;
            this.previewPath = preview;
        }
        return true;
    }

    synchronized PreviewMode getPreviewMode() {
        return this.previewMode;
    }

    synchronized String getContainerId() {
        return this.containerId;
    }

    synchronized String getPreviewPath() {
        return this.previewPath;
    }
}
