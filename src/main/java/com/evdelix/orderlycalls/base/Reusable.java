package com.evdelix.orderlycalls.base;

/**
 * An interface labelling objects as suitable for use in the object pool.
 */
public interface Reusable {
}
