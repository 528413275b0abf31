// A stand-in for the scale library's ExceedRetryTimesException (unchecked), as the app catches it.
package com.velveria.pclinklibrary.exceptions;

public class ExceedRetryTimesException extends RuntimeException {
}
