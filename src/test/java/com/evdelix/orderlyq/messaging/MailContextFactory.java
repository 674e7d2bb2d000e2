package com.evdelix.orderlyq.messaging;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * Test-only JNDI, in place of Tomcat's: java:comp/env answers mail/Session with a javax.mail
 * Session for the SMTP server on localhost:port, as the webapp's mail/Session resource does.
 * Used through -Djava.naming.factory.initial (MailTest sets it).
 */
public class MailContextFactory implements InitialContextFactory {
	static int port;

	public Context getInitialContext(Hashtable<?, ?> environment) {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", "localhost");
		props.setProperty("mail.smtp.port", String.valueOf(port));
		final Session session = Session.getInstance(props);
		return (Context) Proxy.newProxyInstance(MailContextFactory.class.getClassLoader(), new Class[] { Context.class }, new InvocationHandler() {
			public Object invoke(Object context, Method m, Object[] args) throws Exception {
				if (m.getName().equals("close")) return null;
				if (m.getName().equals("lookup") && "java:comp/env".equals(args[0])) return context;
				if (m.getName().equals("lookup") && "mail/Session".equals(args[0])) return session;
				throw new NameNotFoundException(m.getName() + " " + Arrays.toString(args));
			}
		});
	}
}
