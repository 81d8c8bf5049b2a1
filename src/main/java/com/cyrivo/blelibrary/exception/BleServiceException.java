/*
 * BleException subtype that can be built with or without a detail message, which is passed
 * straight to BleException.
 */
package com.cyrivo.blelibrary.exception;

public class BleServiceException extends BleException {

  public static final long serialVersionUID = 3871013343556227444L;

  public BleServiceException() {
    super();
  }

  public BleServiceException(String detailMessage) {
    super(detailMessage);
  }
}
