/*
 * Extends a manager event with lookups that turn channel-name fields into Channel objects through
 * an ACDFactory, and with tests that recognise link and unlink events. Each instance takes the
 * next number from a static counter as its id, so ids rise in creation order starting at 0.
 */
package com.evdelix.acd;

import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;

public class ACDManagerEvent extends ManagerEvent
{
  private ACDFactory factory;
  private Channel channel;
  private Channel miscChannel;
  private long lastVarSetTime;
  private long lastUnlinkTime;
  public static long nextID = 0;
  
  public long id = nextID++;

  /**
   * Returns null when the field is absent or no factory is set; otherwise the factory resolves the
   * name for this event's client.
   */
  public Channel getChannel(final String fieldName)
  {
    final String channelName = getValue(fieldName);

    if (channelName == null)
    {
      return null;
    }
    else if (factory == null)
    {
      return null;
    }
    return factory.getChannelByID(getClient(), channelName);
  }

  /**
   * Caches only a non-null result, so a lookup that failed before a factory was set is retried on
   * the next call.
   */
  public Channel getChannel()
  {
    if (channel == null)
    {
      channel = getChannel("Channel");
    }
    return channel;
  }

  public ACDFactory getFactory()
  {
    return factory;
  }

  /**
   * Clears the cached channel, since it was resolved through the previous factory.
   */
  public void setFactory(final ACDFactory factory)
  {
    this.factory = factory;
    clearCache();
  }

  private void clearCache()
  {
    channel = null;

  }

  /**
   * Accepts either a Link event or a Bridge event whose Bridgestate is Link; isUnlink mirrors this
   * for Unlink.
   */
  public boolean isLink()
  {
    if ("Link".equals(getType()))
    {
      return true;
    }
    else if (!"Bridge".equals(getType()))
    {
      return false;
    }
    else if ("Link".equals(getValue("Bridgestate")))
    {
      return true;
    }
    return false;
  }

  public boolean isUnlink()
  {
    if ("Unlink".equals(getType()))
    {
      return true;
    }
    else if (!"Bridge".equals(getType()))
    {
      return false;
    }
    else if ("Unlink".equals(getValue("Bridgestate")))
    {
      return true;
    }
    return false;
  }

  public Channel getMiscChannel()
  {
    return miscChannel;
  }

  public void setMiscChannel(final Channel miscChannel)
  {
    this.miscChannel = miscChannel;
  }

  public void setLastVarSetTime(final long lastVarSetTime)
  {
    this.lastVarSetTime = lastVarSetTime;
  }

  public void setLastUnlinkTime(final long lastUnlinkTime)
  {
    this.lastUnlinkTime = lastUnlinkTime;
  }

  public long getLastVarSetTime()
  {
    return lastVarSetTime;
  }

  public long getLastUnlinkTime()
  {
    return lastUnlinkTime;
  }

  public long getID()
  {
    return id;
  }
}
