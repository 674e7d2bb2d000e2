package com.evdelix.acd.factory;

import com.evdelix.acd.caller.ACDCaller;

import java.util.Date;
import java.util.logging.Logger;

public class ACDFactoryHelper 
{
	/**
	 * Cleans up an incoming agent name.  Pass in a channel, extension@context, or device name and receive a
	 * device string like Local/1234
	 * @param input
	 * @return
	 */
	public static String agentNameFromName( String input )
	{
		String uinput;
		
		// Check for a null reference
		if ( input == null )
		{
			return null;
		}
		
		// Knock off the last two characters if they are '/n', because this is not an agent
		int i = 0;
		
		i = input.lastIndexOf( "/n" );
		
		if ( i != -1 && i == input.length() - 2 )
		{
			input = input.substring( 0, i );
		}
		
		i = input.indexOf( "/" );
		
		if ( i != -1 )
		{
			uinput = input.substring( 0, i ).toUpperCase() + input.substring( i );
		}
		else
		{
			uinput = input.toUpperCase();
		}
		
		if ( uinput.startsWith ( "AGENT" ) )
		{
			uinput = "Agent" + input.substring( 5 );
		}
		else if ( uinput.startsWith( "LOCAL" ) )
		{
			uinput = "Local" + input.substring( 5 );
		}
		else
		{
			input = uinput;
		}
		
		if ( !uinput.startsWith( "Agent" ) && !uinput.startsWith( "Local" ) )
		{		
			// Find the last '+' or '.' character and knock off everything after it.
			i = uinput.lastIndexOf ( '+' );
			
			if ( i == -1 )
			{
				i = uinput.lastIndexOf( '.' );
			}
			
			if ( i != -1 )
			{
				uinput = uinput.substring( 0, i );
			}
		}
		return uinput;
	}
	
	/**
	 * Checks to see if the protocol name is one we understand for telephony device protocols,
	 * such as SIP, IAX, DAHDI.
	 * @param protocolName
	 * @return
	 */
	public static boolean isValidDeviceProtocol( String protocolName )
	{
		if ( protocolName == null )
		{
			return false;
		}
		else if ( protocolName.equals( "DAHDI" ) )
		{
			return true;
		}
		else if ( protocolName.equals( "ZAP" ) )
		{
			return true;
		}
		else if ( protocolName.equals( "IAX" ) || protocolName.equals( "IAX2" ) )
		{
			return true;
		}
		else if ( protocolName.equals( "SIP" ) || protocolName.equals( "PJSIP" ) )
		{
			return true;
		}
		else return false;
	}
	
	/**
	 * Checks to make sure the Device protocol and device string is correct.
	 * @param device
	 * @param logger
	 * @return
	 */
	public static boolean isValidDevice( Device device, boolean allowDahdi, Logger logger )
	{
		return isValidDevice( device, allowDahdi, false, false, logger );
	}
	
	/**
	 * Checks to make sure the Device protocol and device string is correct.
	 * @param device
	 * @param logger
	 * @return
	 */
	public static boolean isValidDevice( Device device, boolean allowDahdi, boolean allowLocal, boolean allowAgent, Logger logger )
	{
		return isValidDevice( device, allowDahdi, allowLocal, allowAgent, false, logger );
	}
	
	/**
	 * Checks to make sure the Device protocol and device string is correct.
	 * @param device
	 * @param logger
	 * @return
	 */
	public static boolean isValidDevice( Device device, boolean allowDahdi, boolean allowLocal, boolean allowAgent, boolean allowTrunk, Logger logger )
	{
		if ( device == null )
		{
			return false;
		}
		
		return device.isValid( allowDahdi, allowLocal, allowAgent, allowTrunk, logger );
	}
	
	
	// Information about what actions the agent factory deems appropriate
	public static boolean logAgents = false;	
	public static boolean handleLoggedOff = true;
	
	/**
	 * Returns a date object representing this very instant.
	 * @return
	 */
	public static Date getNow()
	{
		return new Date();
	}
	
	/**
	 * Returns true if the ACD Caller has just been transferred via attended transfer to a Local channel.  This is used to record call stats
	 * and do not perform other actions on the call
	 * @param caller
	 * @return
	 */
	public static boolean wasRecentlyAttendedTransferred( ACDCaller caller )
	{
		if ( caller == null )
		{
			return false;
		}
		
		if ( System.currentTimeMillis() - caller.getLastAttendedTransfer() < 1000 )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true if the given agent name has the proper syntax.  In other words,
	 * check for a forward-slash.  Check for spaces and quotations.
	 * @param agentName
	 * @return
	 */
	public static boolean isValidAgentName( String agentName )
	{
		if ( agentName == null )
		{
			return false;
		}
		
		if ( "LINE".equals( agentName ) )
		{
			return true;
		}
		
		int fs = -1;
		
		// Look for forward slash
		fs = agentName.indexOf( '/' );
		
		if ( fs == -1 )
		{
			return false;
		}
		
		// Look for spaces
		if ( agentName.indexOf( ' ' ) != -1 )
		{
			return false;
		}
		
		// Look for quotations
		if ( agentName.indexOf( '"' ) != -1 )
		{
			return false;
		}
		
		String agentExt;
		
		// Only check agents with a device of "Agent"
		if ( "Agent".equals( agentName.substring( 0, fs ) ) )
		{				
			// Verify characters in agent number -- only allow numbers, star, and pound.
			agentExt = agentName.substring( fs + 1 );
			char[] agentChars = agentExt.toCharArray();
			
			for ( int i = 0; i < agentChars.length; i++ )
			{
				if( Character.isDigit( agentChars[i] ) )
				{				
				}
				else
				{
					if ( agentChars[i] == '*' || agentChars[i] == '#' )
					{						
					}
					else
					{
						return false;
					}
				}
			}
		}
		
		// Finally make sure there is something to the right of the slash!
		try
		{
			if( "".equals( agentName.substring( fs + 1 ).trim() ) )
			{
				return false;
			}
		}
		catch( Exception e )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Called to find if an agent ends in /n.  If so, it should not be removed from the REGISTERED/LOGGEDOFF state ever, because
	 * that is the entire point of putting /n on a line.
	 * @param agentName
	 * @return
	 */
	public static boolean isNoRelease( String agentName )
	{
		// Test for "local"
		if( !agentName.toLowerCase().startsWith( "local/" ) )
		{			
			return false;
		}		
		
		// Test for /n at end of agent name
		if( !agentName.endsWith( "/n" ) )
		{
			// Not an /n line
			return false;
		}
		else
		{
			return true;
		}
	}
}
