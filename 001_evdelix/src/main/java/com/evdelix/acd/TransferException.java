/*
 * Checked exception that carries the manager client and the two channels involved, exposed as
 * public fields for whoever catches it.
 */
package com.evdelix.acd;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;

public class TransferException extends java.lang.Exception {
    
    public ManagerClient client;
    public Channel channel1;
    public Channel channel2;
    public TransferException(ManagerClient client,Channel channel1,Channel channel2) {
        this.client=client;
        this.channel1=channel1;
        this.channel2=channel2;
    }
    
}
