/*
 * Read and write access to an inner ACDCaller held by the implementing object.
 */
package com.evdelix.acd;

public interface HasInnerCaller {

  public ACDCaller getInnerCaller();
  
  public void setInnerCaller(ACDCaller caller);
  
}
