// Stand-in for Google Drive (play-services-drive, not served): a cloud service; its API client never connects on this machine.
package com.google.android.gms.drive;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    /** The Drive API for GoogleApiClient.Builder.addApi; connecting it fails with API_UNAVAILABLE. */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>(
            "Drive.API", new ClientBuilder(), new Api.zzc<Client>());

    public static final DriveApi DriveApi = new DriveApi.Unavailable();

    private Drive() { }

    private static final class ClientBuilder extends Api.zza<Client, Api.ApiOptions.NoOptions> {
        @Override
        public Client zza(Context context, Looper looper, com.google.android.gms.common.internal.zzf settings,
                Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                GoogleApiClient.OnConnectionFailedListener listener) {
            // The context, settings, options, callbacks and listener passed in are all ignored, so
            // the client it makes knows nothing of the GoogleApiClient beyond the progress object
            // its connect call later receives.
            return new Client();
        }
    }

    /** The Drive service connection: there is no Drive service here, so every connect attempt fails. */
    private static final class Client implements Api.zzb {
        @Override
        public void zza(GoogleApiClient.zza progress) {
            progress.zza(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
        }

        @Override
        public void disconnect() { }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void zza(com.google.android.gms.common.internal.zzp accountAccessor, Set<Scope> scopes) { }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
