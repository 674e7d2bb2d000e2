/*
 * Declares a single callback method that receives an Account.
 */
package com.evdelix.orderlyq.main;

public interface ActivationListener {
    public void onActivation(Account a);
}
