/*
 * Carries the manager client and the two channels involved, set through the constructor, when a
 * transfer attempt fails.
 */
package com.evdelix.acd.call;

import com.evdelix.acd.channel.Channel;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;

public class TransferException extends Exception
{
    public ManagerClient client;
    public Channel channel1;
    public Channel channel2;
    
    public TransferException(ManagerClient client, Channel c1, Channel c2)
    {
        this.client = client;
        channel1 = c1;
        channel2 = c2;
    }
}
