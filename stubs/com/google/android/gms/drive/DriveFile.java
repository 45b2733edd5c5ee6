// Stand-in for Google Drive's DriveFile (play-services-drive, not served).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Unlike the library's, this DriveFile does not extend DriveResource.
 */
public interface DriveFile {
    int MODE_READ_ONLY = 268435456;
    int MODE_WRITE_ONLY = 536870912;

    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode,
            DownloadProgressListener listener);

    interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
