// A stand-in for the scale library's NotSupportMeterException (unchecked), as the app catches it.
package com.velveria.pclinklibrary.exceptions;

public class NotSupportMeterException extends RuntimeException {
}
