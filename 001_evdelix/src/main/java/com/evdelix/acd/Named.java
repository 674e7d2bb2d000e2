/*
 * Contract for anything with a name that can be read and set.
 */
package com.evdelix.acd;

/**
 * Component which has a name property
 *
 */
public interface Named{

  public void setName(String name);
  public String getName();

}
