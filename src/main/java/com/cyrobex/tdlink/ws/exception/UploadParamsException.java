/*
 * An unchecked exception for bad upload parameters, carrying a TDLinkEnum.UploadParamErrorCode
 * that callers read through getErrorCode.
 */
package com.cyrobex.tdlink.ws.exception;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum;

/**
 * 网络数据上传时，上传参数相关的异常信息 <BR>
 */
public class UploadParamsException extends RuntimeException
{
    private static final long serialVersionUID = -6154959608717839835L;

    private TDLinkEnum.UploadParamErrorCode mErrorCode;

    /**
     * The message is always the same, so only the error code tells one parameter problem from
     * another; a null code is stored as is.
     */
    public UploadParamsException(TDLinkEnum.UploadParamErrorCode errorCode)
    {
        super("Upload Params Error Exception");
        this.mErrorCode = errorCode;
    }

    public TDLinkEnum.UploadParamErrorCode getErrorCode()
    {
        return mErrorCode;
    }

}
