/*
 * A callback with a single method that takes no arguments and returns nothing.
 */
package com.elnonia.library.util;

public interface ICallback {
    void Call();
}
