/*
 * BleException subtype that has only a no-argument constructor and no message.
 */
package com.cyrivo.blelibrary.exception;

public class BleNotSupportException extends BleException {

  public static final long serialVersionUID = 5704181388624724795L;

  public BleNotSupportException() {

  }
}
