/*
 * Declares the status codes and setters that let a receiver accept a custom auth token outcome.
 */
package com.elnonia.library.shared;

public interface ICustomAuthTokenResult {
    int STATUS_PENDING = 0;
    int STATUS_SUCCESS = 1;
    int STATUS_FAILURE = 2;

    void SetStatus(int status);
    void SetUid(String uid);
    void SetPackageName(String packageName);
    void SetCustomToken(String token);
    void SetError(String error);
}
