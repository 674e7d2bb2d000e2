/*
 * Exception that carries the single digit a caller pressed.
 */
package com.evdelix.orderlycalls.asterisk.agi;

public class PressedException extends Exception {

  char digit;

  public char getDigit() {
    return digit;
  }

  public void setDigit(char c) {
    digit = c;
  }

  public PressedException(char digit){
    this.digit = digit;
  }
}
