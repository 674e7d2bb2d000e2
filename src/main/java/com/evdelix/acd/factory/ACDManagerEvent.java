package com.evdelix.acd.factory;

import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;

import java.util.logging.Logger;

/** This class extends ManagerEvent by caching a few calculated values.
 * These values are the channel and the link/unlink channels.
 * Setting the factory clears the cached values.
 *
 */
public class ACDManagerEvent extends ManagerEvent 
{
	Logger           log;
	private ACDFactory    factory;
	private Channel   channel;
	private Channel   miscChannel;  // This is an arbitrary channel
	private long      lastVarSetTime;
	private long      lastUnlinkTime;

	private void clearCache()
	{
		channel = null;
		miscChannel = null;
		lastVarSetTime = 0;
		lastUnlinkTime = 0;
		res = null;
	}

	LinkChannelResult res = null;
	
	static boolean varSetIsBridge  = true;
	static boolean dialEndIsBridge = true;

	public static long nextID = 0;
	
	public long id = nextID++;

	/** 
	 * For Link and Bridge events extract the channels involved.
	 * 
	 */
	public class LinkChannelResult
	{
		public LinkChannelResult()
		{
			channel1Str = getValue("Channel1");   // Link and Bridge events
			if(channel1Str == null)
			{
				channel1Str = getValue("Channel");    // other events use the Channel field
				channel1 = getChannel();
				channel2Str = getValue("Value");      // VarSet
				if(channel2Str == null)
				{
					channel2Str = getValue("DestChannel"); // DialEnd
					channel2 = getChannel("DestChannel");
				}
				else
				{
					channel2 = getChannel("Value");
				}
			}
			else    // Link
			{
				channel2Str = getValue("Channel2");
				channel1 = getChannel("Channel1");
				channel2 = getChannel("Channel2");			
			}
		}
// Leave channels as Channel objects		
		
		public String channel1Str;
		public String channel2Str;
		public Channel channel1;
		public Channel channel2;
		
	} // Class LinkChannelResult
	
	
	
	public LinkChannelResult getLinkChannels()
	{
		if(res == null)
		{
			res = new LinkChannelResult();
		}
		
		return res;
	}	 // getLinkChannels()
	
	
	/**
 * Retrieves a channel from the factory.
 * Name of the channel is retrieved from fieldname.
 */

public Channel getChannel(String fieldname)
{
		return( getChannel(fieldname, true) );
}


	/**
 * Retrieves a channel from the factory.
 * Name of the channel is retrieved from fieldname.
 * @param create must a new channel be created if one is not found in the factory pool? 
 *
 * @return Channel, null if not found and create is false.
 */

public Channel getChannel(String fieldname, boolean create)
{
	String channelname = getValue(fieldname);

	if (channelname == null) return null;
	
	if (factory == null) return null;

	return( ((ChannelFactory)factory).getChannelByID(getClient(), channelname, create) );
}	
	
	
	public Channel getChannel() // convenience just to change notation
	{
		return(getChannel(true));
	}


	public Channel getChannel(boolean create)
	{
		if(channel == null)
		{
			channel = getChannel("Channel", create);
		}
		return(channel);
	}
	
	
	public ACDFactory getFactory()
	{
		return factory;
	}

	
	public void setFactory(ACDFactory factory)
	{
		log = factory.getLogger();
		this.factory = factory;
		clearCache();
	}

	
	public boolean isLink()
	{
		if("Link".equals(getType()))
		{
			return true;
		}
		else if("Bridge".equals(getType()))
		{
			if("Link".equals(getValue("Bridgestate")))  // note that this does not use the flags
			{
				return true;
			}
		}		
		else if( dialEndIsBridge &&
				"DialEnd".equals(getType()) &&
				getClient() != null &&
				getClient().getManagerVersion() >= 2.0 &&
				"ANSWER".equals(getValue("DialStatus")) )
		{
			return true;
		}
		else if( varSetIsBridge &&
				"VarSet".equals(getType()) &&
				getClient() != null  &&
		        getClient().getManagerVersion() >= 2.0 &&
		        "BRIDGEPEER".equals(getValue("Variable")))
		{
			String channel2 = getValue("Value");
			
			if( channel2 != null )
			{
				int comma = channel2.indexOf(',');
				if(comma != -1  &&
				   comma < channel2.length() - 5 )
				{
					log.info("Multi-channel BRIDGEPEER not handled.");
					return false;    // We don't handle multi-channels here. :-(
				}					
			}
			
			return(true);   // Push Bridge events. :-)
					
			// The caller must determine whether this is a true link event
			}
			return(false);
	}
	
	
	public boolean isUnlink()
	{
		if("Unlink".equals(getType()))
		{
			return true;
		}
		else if("Bridge".equals(getType()))
		{
			if("Unlink".equals(getValue("Bridgestate")))  // note that this does not use the flags
			{
				return true;
			}
		}
		else if("BridgeLeave".equals(getType()))  // note that this does not use the flags
			{
				return true;
			}
			return false;
		}
	
	public boolean isHangup(Logger log)
	{
		if(getType().startsWith("HangupRequest"))
		{
		   // This might be a hangup caused by the transferring agent.  In this case, this event should be ignored.

			Channel chan = getChannel();
			
			if(!((ChannelFactory)getFactory()).isTransferringAgentChannel(this, chan))
			{
				return(true);   // not a transferring agent
			}
			
			if(chan == null)
			{   
				// We don't know which channel is being hung up,
				// so it can't be the transferring agent
				return(true);
			}
			
			Call call = chan.getCall();
			
			if(call == null)
			{
				return(true);  // we are not tracking the call
			}

			// This is the transferring agent leaving, so the HangupRequest is skipped.
			
			log.info("Hang up of transferring agent on " + chan);
			log.info("Call is " + call);
			ACDCaller caller = call.getCaller();
			
			if(caller != null)
			{
				log.info("Caller is " + caller);
			}
			
			log.info("This HangupRequest should be ignored - returning false");
									
			return(false); 
		}
		else if(getType().equals("Hangup"))
		{
			return(true); 
		}		
		
		return(false);
	}
	
	public Channel getMiscChannel() {
		return miscChannel;
	}

	public void setMiscChannel(Channel miscChannel) {
		this.miscChannel = miscChannel;
	}

	public void setLastVarSetTime(long lastVarSetTime) {
		this.lastVarSetTime = lastVarSetTime;
	}

	public void setLastUnlinkTime(long lastUnlinkTime) {
		this.lastUnlinkTime = lastUnlinkTime;
	}

	public long getLastVarSetTime() {
		return lastVarSetTime;
	}

	public long getLastUnlinkTime() {
		return lastUnlinkTime;
	}

	public long getID()
	{
		return(id);
	}
	
} // class ACDManagerEvent
