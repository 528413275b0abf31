/*
 * An unchecked exception with a fixed message, thrown without extra data, so callers can tell the
 * case apart only by its type.
 */
package com.cyrobex.tdlink.ws.exception;

public class ConnectedDeviceNotCorrectException extends RuntimeException
{

    private static final long serialVersionUID = 5046671185256764853L;

    public ConnectedDeviceNotCorrectException()
    {
        super("connected meter is not the same in setting function.");
    }
}
