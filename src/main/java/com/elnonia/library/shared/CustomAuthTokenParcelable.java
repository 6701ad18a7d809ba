/*
 * Holds the outcome of a custom auth token request so it can cross process boundaries as a
 * Parcelable. The success and failed factories fill the fields that fit each outcome and leave the
 * others empty. The public constructor replaces null strings with empty ones, so getters never
 * return null for objects built that way. CopyInto then pushes every field onto an
 * ICustomAuthTokenResult.
 */
package com.elnonia.library.shared;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomAuthTokenParcelable implements Parcelable {
    /**
     * Android calls this during unmarshalling; createFromParcel relies on the private constructor
     * reading fields in the same order that writeToParcel writes them.
     */
    public static final Creator<CustomAuthTokenParcelable> CREATOR = new Creator<CustomAuthTokenParcelable>() {
        @Override
        public CustomAuthTokenParcelable createFromParcel(Parcel parcel) {
            return new CustomAuthTokenParcelable(parcel);
        }

        @Override
        public CustomAuthTokenParcelable[] newArray(int size) {
            return new CustomAuthTokenParcelable[size];
        }
    };

    /**
     * A failure keeps the package name and error message, and sets uid and token to empty strings.
     */
    public static CustomAuthTokenParcelable failed(String packageName, String error) {
        return new CustomAuthTokenParcelable(
                ICustomAuthTokenResult.STATUS_FAILURE,
                "",
                packageName,
                "",
                error
        );
    }

    /**
     * A success carries uid and token, with an empty error string.
     */
    public static CustomAuthTokenParcelable success(String uid, String packageName, String token) {
        return new CustomAuthTokenParcelable(
                ICustomAuthTokenResult.STATUS_SUCCESS,
                uid,
                packageName,
                token,
                ""
        );
    }

    private final String _customToken;
    private final String _error;
    private final String _packageName;
    private final int _status;
    private final String _uid;

    /**
     * Reads status, uid, package name, token, then error. This must match the order in
     * writeToParcel exactly, or values would land in the wrong fields.
     */
    private CustomAuthTokenParcelable(Parcel in) {
        _status = in.readInt();
        _uid = in.readString();
        _packageName = in.readString();
        _customToken = in.readString();
        _error = in.readString();
    }

    public CustomAuthTokenParcelable(int status, String uid, String packageName, String customToken, String error) {
        _status = status;
        _uid = uid != null ? uid : "";
        _packageName = packageName != null ? packageName : "";
        _customToken = customToken != null ? customToken : "";
        _error = error != null ? error : "";
    }

    /**
     * Copies all five fields onto the target, setting status last after the string fields.
     */
    public void CopyInto(ICustomAuthTokenResult result) {
        result.SetUid(_uid);
        result.SetCustomToken(_customToken);
        result.SetError(_error);
        result.SetPackageName(_packageName);
        result.SetStatus(_status);
    }

    public String getCustomToken() {
        return _customToken;
    }

    public String getError() {
        return _error;
    }

    public String getPackageName() {
        return _packageName;
    }

    public int getStatus() {
        return _status;
    }

    public String getUid() {
        return _uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(_status);
        parcel.writeString(_uid != null ? _uid : "");
        parcel.writeString(_packageName != null ? _packageName : "");
        parcel.writeString(_customToken != null ? _customToken : "");
        parcel.writeString(_error != null ? _error : "");
    }
}
