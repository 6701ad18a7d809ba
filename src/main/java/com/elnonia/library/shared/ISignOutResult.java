/*
 * Declares a sign-out result receiver whose status separates standard, limited and no-op successes
 * from failure.
 */
package com.elnonia.library.shared;

public interface ISignOutResult {
    int STATUS_PENDING = 0;
    int STATUS_SUCCESS_STANDARD_ACCOUNT = 1;
    int STATUS_SUCCESS_LIMITED_ACCOUNT = 2;
    int STATUS_SUCCESS_NO_OP = 4;
    int STATUS_FAILURE = 5;

    void SetStatus(int status);
    void SetUid(String uid);
    void SetPackageName(String packageName);
    void SetError(String error);
}
