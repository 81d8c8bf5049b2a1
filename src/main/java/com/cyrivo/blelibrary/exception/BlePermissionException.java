/*
 * BleException subtype that has only a no-argument constructor and no message.
 */
package com.cyrivo.blelibrary.exception;

public class BlePermissionException extends BleException {

  public static final long serialVersionUID = -6791491579172360482L;

  public BlePermissionException() {

  }
}
