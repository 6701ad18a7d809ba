/*
 * Carries the outcome of a sign-out across a Parcel: a status code, a uid, a package name and
 * error text. The public constructor and the failed, notSignedIn and success factories build
 * instances. writeToParcel and the CREATOR's private Parcel constructor move them between
 * processes. CopyInto pushes the four fields into an ISignOutResult through its setters. The
 * Parcel constructor must read the fields in the order writeToParcel writes them: status, uid,
 * package name, error.
 */
package com.elnonia.library.shared;

import android.os.Parcel;
import android.os.Parcelable;

public class SignOutResultParcelable implements Parcelable {
    /**
     * CREATOR rebuilds each instance through the private Parcel constructor, and newArray returns
     * an array of nulls of the requested size.
     */
    public static final Creator<SignOutResultParcelable> CREATOR = new Creator<SignOutResultParcelable>() {
        @Override
        public SignOutResultParcelable createFromParcel(Parcel source) {
            return new SignOutResultParcelable(source);
        }

        @Override
        public SignOutResultParcelable[] newArray(int size) {
            return new SignOutResultParcelable[size];
        }
    };

    private final String _error;
    private final String _packageName;
    private final int _status;
    private final String _uid;

    /**
     * Reads in write order; swapping two readString calls would put the uid into the package name
     * or the error, with no error raised.
     */
    private SignOutResultParcelable(Parcel src) {
        this._status = src.readInt();
        this._uid = src.readString();
        this._packageName = src.readString();
        this._error = src.readString();
    }

    /**
     * Null strings become empty ones, so the getters and CopyInto hand out empty text rather than
     * null for objects built here.
     */
    public SignOutResultParcelable(int status, String uid, String packageName, String error) {
        this._status = status;
        this._uid = uid != null ? uid : "";
        this._packageName = packageName != null ? packageName : "";
        this._error = error != null ? error : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this._status);
        dest.writeString(this._uid != null ? this._uid : "");
        dest.writeString(this._packageName != null ? this._packageName : "");
        dest.writeString(this._error != null ? this._error : "");
    }

    public static SignOutResultParcelable failed(String packageName, String error) {
        return new SignOutResultParcelable(ISignOutResult.STATUS_FAILURE, "", packageName, error);
    }

    public static SignOutResultParcelable notSignedIn(String packageName) {
        return new SignOutResultParcelable(ISignOutResult.STATUS_SUCCESS_NO_OP, "", packageName, "");
    }

    /**
     * isStandardAccount picks between the standard-account and limited-account success codes, and
     * the error text is always empty.
     */
    public static SignOutResultParcelable success(String packageName, String uid, boolean isStandardAccount) {
        return new SignOutResultParcelable(isStandardAccount ? ISignOutResult.STATUS_SUCCESS_STANDARD_ACCOUNT : ISignOutResult.STATUS_SUCCESS_LIMITED_ACCOUNT, uid, packageName, "");
    }

    public void CopyInto(ISignOutResult result) {
        result.SetUid(this._uid);
        result.SetError(this._error);
        result.SetPackageName(this._packageName);
        result.SetStatus(this._status);
    }

    public String getError() {
        return this._error;
    }

    public String getPackageName() {
        return this._packageName;
    }

    public int getStatus() {
        return this._status;
    }

    public String getUid() {
        return this._uid;
    }
}
