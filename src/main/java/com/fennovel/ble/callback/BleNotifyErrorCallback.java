/*
 * Interface with three no-argument error hooks, all of which an implementer must provide.
 */
package com.fennovel.ble.callback;

public interface BleNotifyErrorCallback {
    public void emtyPath();
    public void fileNotFind();
    public void noDevice();
}
