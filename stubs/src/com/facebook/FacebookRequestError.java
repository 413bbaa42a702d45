/* Stand-in for the Facebook SDK (a sign-in and share service that is not served here): written
 * from this app's calls only. See README.md. */
package com.facebook;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A failed graph request. It travels as a Parcelable extra of the app's broadcasts.
 */
public class FacebookRequestError implements Parcelable {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(errorMessage);
    }

    public static final Creator<FacebookRequestError> CREATOR = new Creator<FacebookRequestError>() {
        @Override
        public FacebookRequestError createFromParcel(Parcel in) {
            return new FacebookRequestError(in.readString());
        }

        @Override
        public FacebookRequestError[] newArray(int size) {
            return new FacebookRequestError[size];
        }
    };
}
