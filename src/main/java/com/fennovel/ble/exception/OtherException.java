/*
 * BleException subtype that always uses code 102 with the caller's description.
 */
package com.fennovel.ble.exception;

public class OtherException extends BleException {
    public OtherException(String description) {
        super(102,description);
    }
}
