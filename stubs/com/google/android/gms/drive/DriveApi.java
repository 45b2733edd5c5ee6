// Stand-in for Google Drive's DriveApi (play-services-drive, not served): every call needs a connected client, which never happens here.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveApi {
    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient);

    CreateFileActivityBuilder newCreateFileActivityBuilder();

    OpenFileActivityBuilder newOpenFileActivityBuilder();

    DriveFile getFile(GoogleApiClient apiClient, DriveId id);

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    /** Drive.DriveApi: the service is unreachable, so nothing can be created, picked or opened. */
    final class Unavailable implements DriveApi {
        static IllegalStateException unavailable(GoogleApiClient apiClient) {
            if (apiClient == null || !apiClient.isConnected()) {
                return new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return new IllegalStateException("Drive is not available");
        }

        @Override
        public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
            // Always throws, even with a connected client; Drive's own newDriveContents returns a
            // PendingResult.
            throw unavailable(apiClient);
        }

        @Override
        public CreateFileActivityBuilder newCreateFileActivityBuilder() {
            return new CreateFileActivityBuilder();
        }

        @Override
        public OpenFileActivityBuilder newOpenFileActivityBuilder() {
            return new OpenFileActivityBuilder();
        }

        @Override
        public DriveFile getFile(GoogleApiClient apiClient, DriveId id) {
            // Always throws; Drive's own getFile returns a DriveFile handle for the id.
            throw unavailable(apiClient);
        }
    }
}
