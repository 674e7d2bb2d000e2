/*
 * Finds the source and destination channels of a manager event by trying one header name and
 * falling back to another; returns null when neither is present.
 */
package com.evdelix.orderlyq.phone.io;

import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.factory.ACDManagerEvent;

public class DialHelper {

  /**
   * The default channel is tried first, then the "Source" header.
   */
  static public Channel getSourceChannel(ACDManagerEvent ev) {
    ev.getClient().getManagerVersion();
    Channel c = ev.getChannel();
    if (c != null)
      return c;
    return ev.getChannel("Source");
  }

  static public Channel getDestinationChannel(ACDManagerEvent ev) {
    Channel c = ev.getChannel("Destination");
    if (c != null)
      return c;
    return ev.getChannel("DestChannel");
  }





}
