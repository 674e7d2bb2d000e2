package com.evdelix.acd.call;

import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.util.ReleaseListener;

public interface CallListener extends ReleaseListener 
{
    /** called when call comes up */
    public void onConnnect(Call call);

    /** called when call comes down */
    public void onDisconnect(Call call, int reason);

    public void onReplaceCaller (Call call, ACDCaller old, ACDCaller replacement);
    
    public void onReplaceCall(Call self, Call replacement);
}
