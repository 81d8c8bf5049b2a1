/*
 * BleException subtype that can be built with or without a detail message.
 */
package com.cyrivo.blelibrary.exception;

public class BleResponseException extends BleException {

  public BleResponseException() {
    super();
  }

  public BleResponseException(String detailMessage) {
    super(detailMessage);
  }
}
