/*
 * An unchecked exception with a fixed message and no fields beyond its serial id.
 */
package com.cyrobex.tdlink.ws.exception;

public class NoPairMeterException extends RuntimeException
{
    private static final long serialVersionUID = 1588355691711556733L;

    public NoPairMeterException()
    {
        super("no pair meter exception.");
    }
}
