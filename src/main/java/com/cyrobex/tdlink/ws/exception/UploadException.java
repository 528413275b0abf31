/*
 * An unchecked exception that carries upload failure details beside its message. These are the
 * HTTP status, the result code from the response body and the device id involved, all set once in
 * the constructor and read through getters.
 */
package com.cyrobex.tdlink.ws.exception;

/**
 * 网络数据上传时，当出现非网络异常或返回结果为上传失败时，抛出本异常 
 */
public class UploadException extends RuntimeException
{
    private static final long serialVersionUID = 9161189939238995313L;

    // Http 请求返回的状态代码
    private int mHttpResponseStatusCode;

    // 返回结果中的状态代码
    private String mResponseResultCode;
    
    // 出错的设备的系统设备id
    private String mDeviceId;

    /**
     * All three values are stored as given, with no checks. The code may be zero and the strings
     * may be null, and the getters return them unchanged.
     */
    public UploadException(String errorMessage, int httpResponseStatusCode,
            String responseResultCode,String deviceId)
    {
        super(errorMessage);
        this.mHttpResponseStatusCode = httpResponseStatusCode;
        this.mResponseResultCode = responseResultCode;
        this.mDeviceId=deviceId;
    }

    public int getHttpResponseStatusCode()
    {
        return mHttpResponseStatusCode;
    }

    public String getResponseResultCode()
    {
        return mResponseResultCode;
    }

    public String getDeviceId(){
    	return mDeviceId;
    }
    
}
