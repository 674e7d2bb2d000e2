/*
 * Sends call events out to CallListener objects through the NotifierKeyRing base class. Each
 * notify method packs an Integer event code, the outer call and any extra arguments into an Object
 * array and hands it to notifyListeners. For each listener, notifyListener unpacks that array and
 * calls the matching CallListener method. The outer field is the call that listeners receive, so
 * it must be set before any notify call.
 */
package com.evdelix.acd.call;

import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.util.NotifierKeyRing;

import java.util.logging.Logger;

public class CallNotifier extends NotifierKeyRing 
{
    /**
     * These codes go in params[0]; release uses 1, which has no case in notifyListener and so
     * falls through to the superclass.
     */
    final int TYPE_CONNECT = 3;
    final int TYPE_DISCONNECT = 4;
    final int TYPE_REPLACE_CALLER = 5;
    final int TYPE_REPLACE_CALL = 6;

    public CoredCall outer;
    
    public CallNotifier(Logger log) 
	{
        super(log);
    }

    public void notifyReplaceCall(Call surviving) {
    	log.info(this + " onConnect listeners " + this.listenersToString() + " for call " + this);
        notifyListeners(new Object[] { new Integer(TYPE_REPLACE_CALL), outer, surviving});
    }

    public void notifyConnect() {
    	log.info(this + " onConnect listeners " + this.listenersToString() + " for call " + this);
        notifyListeners(new Object[] { new Integer(TYPE_CONNECT), outer });
    }

    public void notifyDisconnect(int reason) {
    	log.info("onEnd listeners " + this.listenersToString() + " for call " + this);
        notifyListeners(new Object[] { new Integer(TYPE_DISCONNECT), outer, new Integer(reason) });
    }

    public void notifyRelease() {
        notifyListeners(new Object[] { new Integer(1), outer });
    }

    public void notifyReplaceCaller(ACDCaller defunctCaller, ACDCaller survivingCaller) {
    	notifyListeners(new Object[] { new Integer(TYPE_REPLACE_CALLER), outer , defunctCaller, survivingCaller} );
    }

    /**
     * Every listener is cast to CallListener, so a registered listener of another type makes this
     * throw ClassCastException.
     */
    public void notifyListener(Object listener, Object[] params) 
	{
        CallListener cl = (CallListener) listener;
        int type = ((Integer) params[0]).intValue();
        Object obj = params[1];
        switch (type) {
            case TYPE_CONNECT:
            	log.info("Notifiying answer on " + cl + " of " + obj);
                cl.onConnnect((Call) obj);
                return;
            case TYPE_DISCONNECT:
            	log.info("Notifiying end on " + cl + " of " + obj);
                cl.onDisconnect((Call) obj, ((Integer) params[2]).intValue());
                return;
            case TYPE_REPLACE_CALLER:
            	log.info("Notifiying replaceCaller on " + cl + " of " + obj);
                cl.onReplaceCaller((Call) obj, (ACDCaller) params[2], (ACDCaller) params[3]);
                return;
            case TYPE_REPLACE_CALL:
            	log.info("Notifiying replaceCall on " + cl + " of " + obj + " with " + params[2]);
            	// The surviving call from params[2] is passed first and outer second; for example,
            	// notifyReplaceCall(b) with outer a yields onReplaceCall(b, a).
            	cl.onReplaceCall((Call)params[2], (Call) obj);
            	return;
            default:
                super.notifyListener(listener, params);
        }
    }
    
    public String toString(){
    	return super.toString();
    }
}
