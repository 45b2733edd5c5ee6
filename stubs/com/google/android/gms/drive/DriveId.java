// Stand-in for Google Drive's DriveId (play-services-drive, not served): the id of a Drive resource, passed in result intents.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No equals override, unlike the library's, so two ids for one resource still differ.
 */
public class DriveId implements Parcelable {
    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
