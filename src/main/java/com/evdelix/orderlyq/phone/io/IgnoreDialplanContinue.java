package com.evdelix.orderlyq.phone.io;

//marker
public interface IgnoreDialplanContinue {
}
