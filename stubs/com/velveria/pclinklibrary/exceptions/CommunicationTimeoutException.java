// A stand-in for the scale library's CommunicationTimeoutException (unchecked), as the app catches it.
package com.velveria.pclinklibrary.exceptions;

public class CommunicationTimeoutException extends RuntimeException {
}
