package com.evdelix.acd.factory;

import java.util.logging.Logger;

public class Device {
	String fullDeviceID;
	String deviceID;
	
	// comparator return values
	public static final int DIFFERENT = 0;  // Devices are not the same
	public static final int SAME = 1;       // Full device IDs are the same
	
	public static final int BETTER = 2;     // shortdeviceID is the same and this is a full ID but the other is not
	public static final int WORSE = 3;      //shortdeviceID is the same and the other is full, but this is not full
	public static final int BOTHDIFF = 4;   //shortdeviceID is the same and full is different so which is BETTER is unknown
	

	private Device(String fullDeviceID)
	{
		this.fullDeviceID = fullDeviceID;
		deviceID = processFullDeviceID(fullDeviceID);
	}	
	
	public static Device make(String fullDeviceID)
	{
		if(fullDeviceID == null)
		{
			return(null);
		}
		
		return(new Device(fullDeviceID));
	}

	
	 public static String processFullDeviceID(String fullDeviceID)
	 {  // input is the Channel field from an event
	    // The output value is the what should be saved in channel.deviceID
	
		 String retStr = null;
		 
		 if(fullDeviceID.startsWith("Local")
		    || fullDeviceID.startsWith("Agent") )
			{
		        retStr = fullDeviceID;   // keep the full ID of agent and local channels
			}
		 else 
		 {  
			 try
			 {
				 //Remove everything from the last plus onwards, or, if there is no plus,
				 //everything from the last dot onwards.
				 
				 int plusPos = fullDeviceID.lastIndexOf('+');
				 
				 if(plusPos == -1)
				 {
					 plusPos = fullDeviceID.lastIndexOf('.');
				 }
					 
				 if(plusPos == -1)  // no plus or dot, so the result is the full id
				 {
					 retStr = fullDeviceID;
				 }
				 else
				 {
					 retStr = fullDeviceID.substring(0, plusPos); 
				 }
			 
			 }
			 catch(Exception e)
			 {  // The fancy stuff didn't work - let's not worry about it
				 return fullDeviceID;	 
			 }
		 }
		
		 return(retStr);
	 }
		
	
	
	
	public String toString() {
		return deviceID;
	}
	
	public int hashCode() {
		
		return deviceID.hashCode();
	}
	
	public boolean startsWith(String str)
	{
		return fullDeviceID.startsWith(str);
	}
	
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}

		if (!(other instanceof Device)) {
			return false;
		}

		Device o = (Device) other;
		return o.deviceID.equals(deviceID);
	}
	
	public boolean isReallyEqual(Object other) {
		if (other == null) {
			return false;
		}

		if (!(other instanceof Device)) {
			return false;
		}

		Device o = (Device) other;
		if(o.fullDeviceID.equals(fullDeviceID))
		{		
			return(true);
		} 
		return(false);
	}

	public String getFullDeviceID()
	{
		return(fullDeviceID);
	}
	
	public String getShortDeviceID() {
		return(deviceID);
	}

	/**
	 * Tells whether this device replaces the other device for a channel
	 * 
	 * @param other
	 * @return 0 - different
	 *         1 - same
	 *         2 - better
	 *         3 - worse
	 *         4 - bothdiff
	 */
	public int isBetterThan(Device other)
	{
		if(other == null)
		{
			return(DIFFERENT);
		}
		
		if(!other.getShortDeviceID().equals(getShortDeviceID()))
		{
			return(DIFFERENT);  //not even similar
		}
	
		if(other.getFullDeviceID().equals(fullDeviceID))
		{
			return(SAME);      //identical
		}
		
		if(fullDeviceID.equals(deviceID) 
		   && !other.getFullDeviceID().equals(other.getShortDeviceID()))
		{
			return(WORSE);   // this is abbr, the other is full	
		}
		if(!fullDeviceID.equals(deviceID) 
		   && other.getFullDeviceID().equals(other.getShortDeviceID()))
		{
			return(BETTER);	
		}

		
		return(BOTHDIFF);  // cool, this is an edge case when two truncated devices are different
	}

	/**
	 *  Do not allow Local, DAHDI, ZAP, Agent and trunk channels unless
	 *  the corresponding flag is set
	 *  
	 */
	public boolean isValid(boolean allowDAHDI, boolean allowLocal, boolean allowAgent, boolean allowMulti, Logger log) {

		boolean isDahdi = false;       // DAHDI or ZAP
		boolean isIax = false;
		
		if(fullDeviceID == null)
		{
			log.info("Null devices are not valid");
			return(false);
		}
		
		if(fullDeviceID.indexOf("/") == -1)
		{
			log.info("No slash.");
			return(false); //must be a slash
		}

        if(fullDeviceID.startsWith("Agent/"))
        {
        	if(allowAgent)
        	{
        		return(true);    // no further checking
        	}
        	else
        	{
        		log.info("Agent devices are not valid " + fullDeviceID);
        		return(false);   //agents not allowed
        	}	
        }
        
        if(fullDeviceID.startsWith("DAHDI/"))
        {
        	isDahdi = true;
        	if(!allowDAHDI)
        	{
        		log.info("DAHDI devices are not valid " + fullDeviceID);
        		return(false);
        	}
        }
        
        if(fullDeviceID.startsWith("ZAP/"))
        {
        	isDahdi = true;
        	if(!allowDAHDI)
        	{
        		log.info("ZAP devices are not valid " + fullDeviceID);
        		return(false);
        	}
        }
        if(fullDeviceID.startsWith("IAX/") || 
           fullDeviceID.startsWith("IAX2/"))
        {
          isIax = true;    	
        }
     
        if(fullDeviceID.startsWith("Local/"))
        {
        	if(allowLocal)
        	{
        		return(true);    // no further checking
        	}
        	else
        	{
        		log.info("Local channel devices are not valid " + fullDeviceID);
        		return(false);   //local channels not allowed
        	}	
        }
                       
        if(!allowMulti)
        {
        	if(fullDeviceID.indexOf("@") != -1)
        	{
        		log.info("Trunks not valid " + fullDeviceID);
        		return(false);
        	}
        	
        	int numSlashes = fullDeviceID.length() - fullDeviceID.replace("/", "").length();
        	                                                 
        	if(numSlashes > 1
        	   && (!allowDAHDI || !isDahdi))
        	{
        		log.info("Trunks not valid " + fullDeviceID);
        		return(false);      
        	}
        	
        	if(fullDeviceID.toLowerCase().startsWith("sip") || fullDeviceID.toLowerCase().startsWith("pjsip"))
        	      {
        		     int numDigits = fullDeviceID.replaceAll("\\D", "").length();
        		     
        		     if(numDigits > 5)
        		     {
        		    	 log.info("Too many digits in " + fullDeviceID);
        		    	 return(false); // we don't like weird SIP devices
        		     }
        	      }
        } // !allowMulti
		   
		// note that this is a pretty restrictive test, but that is the whole
		// point of the filter
		
		return(true);
	}   //isValid
}
