/*
 * BleException subtype that has only a no-argument constructor and no message.
 */
package com.cyrivo.blelibrary.exception;

public class BleWriteException extends BleException {

  public static final long serialVersionUID = -6886122979840622897L;

  public BleWriteException() {

  }
}
