// A stand-in for the scale library's NotSupportBluetoothException (unchecked), as the app catches it.
package com.velveria.pclinklibrary.exceptions;

public class NotSupportBluetoothException extends RuntimeException {
}
