/*
 * An unchecked exception with a fixed message, so callers need not declare it; it carries no other
 * data.
 */
package com.cyrobex.tdlink.ws.exception;

public class BluetoothNotEnabledException extends RuntimeException
{
    private static final long serialVersionUID = 6451619776280639013L;

    public BluetoothNotEnabledException()
    {
        super("Bluetooth was not enalbed.");
    }
}
