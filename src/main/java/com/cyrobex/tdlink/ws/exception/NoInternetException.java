/*
 * An unchecked exception with a fixed message and no extra data, so methods need not declare it.
 */
package com.cyrobex.tdlink.ws.exception;

/**
 * 当网络出现异常时，抛出本异常
 */
public class NoInternetException extends RuntimeException
{

    private static final long serialVersionUID = -4367686906003892334L;

    public NoInternetException()
    {
        super("No Internet Exception");
    }
}
