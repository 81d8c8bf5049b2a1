/*
 * Base checked exception for the library. getCause returns the public cause field, which neither
 * constructor sets, rather than Throwable's own cause.
 */
package com.cyrivo.blelibrary.exception;

import java.io.Serializable;

public class BleException extends Exception implements Serializable {

  public static final long serialVersionUID = -3677084962477320584L;
  public Throwable cause;

  public BleException() {
    super();
  }

  public BleException(String detailMessage) {
    super(detailMessage);
  }

  @Override
  public Throwable getCause() {
    return cause;
  }
}
