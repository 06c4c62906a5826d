package com.fennovel.ble.callback;

/**
 * Base of the read, write, notify, indicate and MTU callbacks.
 */
public abstract class BleBaseCallback {
}
