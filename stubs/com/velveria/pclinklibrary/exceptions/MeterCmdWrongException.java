// A stand-in for the scale library's MeterCmdWrongException (unchecked), as the app catches it.
package com.velveria.pclinklibrary.exceptions;

public class MeterCmdWrongException extends RuntimeException {
}
