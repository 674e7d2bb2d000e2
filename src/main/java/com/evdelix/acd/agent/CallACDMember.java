/*
 * Ties a member's ringing state to call events. When a call starts ringing the member, the member
 * subscribes to it as a listener through Notifier. Each release, connect or disconnect then ends
 * any ringing for that call and unsubscribes. A replaced call carries the ringing over to the
 * surviving call.
 */
package com.evdelix.acd.agent;

import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.CallListener;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.formatting.Helper;
import com.evdelix.util.Notifier;

public class CallACDMember extends ACDMemberImpl implements CallListener
{
  public CallACDMember() {}
  
  /**
   * Subscribes only if the superclass accepted the ring, but always drops the old call's
   * subscription when an old call is given.
   */
  public boolean ringing(Call oldCall, Call call) { boolean ret = super.ringing(oldCall, call);
    if (ret) {
      ((com.evdelix.util.Notifier)call).addListener(this);
    }
    if (oldCall != null) {
      ((com.evdelix.util.Notifier)oldCall).removeListener(this);
    }
    return ret;
  }
  
  public boolean endRinging(Call call, boolean isLink) {
    boolean ret = super.endRinging(call, isLink);
    this.log.info("Removing " + this + " as listener from " + call);
    ((com.evdelix.util.Notifier)call).removeListener(this);
    return ret;
  }
  
  /**
   * Objects other than Call are only unsubscribed; for a call, leftover ringing is ended as
   * non-link and a still-answered call is removed from getAnswered().
   */
  public void onRelease(Object o) {
    this.log.info(this + " Got release for " + o);
    Helper.stack(this.log);
    if (!(o instanceof Call))
    {
      this.log.info(this + " Releasing unknown object " + o);
      ((com.evdelix.util.Notifier)o).removeListener(this);
      return;
    }
    Call call = (Call)o;
    this.log.info(this + " Releasing call " + call);
    ((com.evdelix.util.Notifier)o).removeListener(this);
    if (isBeingRungBy(call))
    {
      this.log.warning(this + " On call release: still ringing! " + call);
      endRinging(call, false);
    }
    else
    {
      this.log.info("OK - Not being rung by " + call);
    }
    if (isTalkingTo(call))
    {
      this.log.warning(this + " On call release: still talking! " + call);
      getAnswered().remove(call);
    }
    else
    {
      this.log.info("OK - Not talking to " + call);
    }
  }
  
  /**
   * Ignored unless the defunct call was ringing this member; ringing(defunct, surviving) then
   * moves the subscription across.
   */
  public void onReplaceCall(Call surviving, Call defunct) {
    this.log.info("ReplaceCall Surviving: " + surviving);
    this.log.info("ReplaceCall Defunct: " + defunct);
    if (!isBeingRungBy(defunct))
    {

      return;
    }
    
    ringing(defunct, surviving);
  }
  
  public void onConnnect(Call call) {
    this.log.info(this + " Got answer for " + call);
    Helper.stack(this.log);
    if (isBeingRungBy(call))
    {
      // Flag bit 0x1 makes the method return early, so ringing continues and the member stays
      // subscribed; otherwise ringing ends as a link.
      if ((call != null) && ((call.getFlags() & 0x1) != 0))
      {
        this.log.info(this + " Got answer on DTMF call " + call);
        return;
      }
      endRinging(call, true);
    }
    
    ((com.evdelix.util.Notifier)call).removeListener(this);
  }
  
  public void onDisconnect(Call call, int cause)
  {
    this.log.info(this + " Got end for " + call);
    Helper.stack(this.log);
    if (isBeingRungBy(call))
    {
      endRinging(call, false);
    }
    ((com.evdelix.util.Notifier)call).removeListener(this);
  }
  
  public void onReplaceCaller(Call call, ACDCaller defunctCaller, ACDCaller survivingCaller)
  {
    this.log.info(this + " got replaceCaller for " + call);
  }
}
