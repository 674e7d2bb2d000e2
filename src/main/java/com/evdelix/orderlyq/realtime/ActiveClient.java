package com.evdelix.orderlyq.realtime;

import com.evdelix.orderlycalls.io.IOConnection;

import java.net.Socket;

public class ActiveClient extends IOConnection {
	public void go() {
		try {
			Socket s = new Socket(System.getProperty("active.host", "agent-gateway.example"), Integer.getInteger("active.port", 8080));
			this.setSocket(s);
			this.setInputTerminator("\u0000");
			this.setOutputTerminator("\u0000");
			this.createIO();

			this.send("<BarLoaded><agentID>cp</agentID><accountID>222</accountID><phash>PHASH_PLACEHOLDER</phash></BarLoaded>");
			String line;
			while ((line = this.receive()) != null) {
				if ("<Ping />".equals(line)) {
					this.send("<Pong />");
				} else
					System.out.println(line);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public static void main(String[] args) {
		ActiveClient client = new ActiveClient();
		client.go();
	}
}
