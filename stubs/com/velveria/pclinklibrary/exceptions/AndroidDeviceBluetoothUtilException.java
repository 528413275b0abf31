// A stand-in for the scale library's AndroidDeviceBluetoothUtilException (unchecked), as the app catches it.
package com.velveria.pclinklibrary.exceptions;

public class AndroidDeviceBluetoothUtilException extends RuntimeException {
}
