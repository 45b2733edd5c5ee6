// Stand-in for Google Drive's DriveContents (play-services-drive, not served).
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.OutputStream;

/**
 * Unlike the library's interface, there is no getInputStream or discard.
 */
public interface DriveContents {
    OutputStream getOutputStream();

    ParcelFileDescriptor getParcelFileDescriptor();

    PendingResult<Status> commit(GoogleApiClient apiClient, MetadataChangeSet changeSet);
}
