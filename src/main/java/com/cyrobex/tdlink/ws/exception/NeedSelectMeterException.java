/*
 * An unchecked exception with a fixed message and no fields; only its type distinguishes this case
 * from the others.
 */
package com.cyrobex.tdlink.ws.exception;

public class NeedSelectMeterException extends RuntimeException
{
    private static final long serialVersionUID = -6262437209123761970L;

    public NeedSelectMeterException()
    {
        super("need select one meter to import in setting function.");
    }
}
