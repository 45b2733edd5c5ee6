// Stand-in for Google Drive's open-file picker builder (play-services-drive, not served): no Drive screen exists here.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    private String[] mimeTypes;

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    /**
     * Always throws, where the library returns the picker's IntentSender.
     */
    public IntentSender build(GoogleApiClient apiClient) {
        throw DriveApi.Unavailable.unavailable(apiClient);
    }
}
