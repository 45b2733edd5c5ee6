// Stand-in for Google Drive's create-file screen builder (play-services-drive, not served): no Drive screen exists here.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class CreateFileActivityBuilder {
    private MetadataChangeSet metadata;
    private DriveContents contents;

    public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadataChangeSet) {
        this.metadata = metadataChangeSet;
        return this;
    }

    public CreateFileActivityBuilder setInitialDriveContents(DriveContents driveContents) {
        this.contents = driveContents;
        return this;
    }

    public IntentSender build(GoogleApiClient apiClient) {
        // Always throws; Drive's own builder returns an IntentSender for its screen.
        throw DriveApi.Unavailable.unavailable(apiClient);
    }
}
