package com.solnonia.vtlib.model.impl;

/**
 * Error payload with a status code, an error code and a message.
 */
public class ErrorMessage {

  /**
   * Fields missing from a payload keep Java defaults: zero codes and a null message.
   */
  private int statusCode;
  private int errorCode;
  private String message;
}
