package com.evdelix.acd.caller;

import com.evdelix.acd.channel.Channel;

/**
 * <p>A PrivilegedCaller represents a caller with access to extra fields of
 * caller representation.</p>
 */
public interface PrivilegedCaller {

	/**
	 * {@link #setACDCallID(String)}
	 * @return The id assigned to this call.
	 */
	String getACDCallID();

	/**
	 * Assign an id to a call.
	 * {@link #getACDCallID()}
	 * @param acdCallId
	 */
	void setACDCallID(String acdCallId);

	/**
	 * @return The context to transfer to.
	 */
	String getTransferContext();

	/**
	 * {@link #getTransferContext()}
	 * @param transferContext
	 */
	void setTransferContext(String transferContext);


	/**
	 * {@link #setLaunchContext(String)}
	 * @return The context this caller was started in.
	 */
	String getContext();
	
	/**
	 * Set the context this caller was started in.
	 */
	void setLaunchContext(String context);

	/**
	 * Returns the channel associated with this caller.
	 * May be <i>null</i>.
	 * {@link #setChannel(Channel)}
	 */
	Channel getChannel();

	/**
	 * {@link #getChannel()}
	 * @param channel
	 */
	void setChannel(Channel channel);

	/**
	 * @return Whether an AGI was seen on this caller.
	 */
	boolean hadAGI();

	void setHadAGI(boolean hadAGI);

}
