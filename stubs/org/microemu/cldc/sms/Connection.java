/*
 * Stand-in for the SMS billing gateway that the game's purchase SMS goes to; MicroEmulator's
 * Connector opens this class for "sms://" addresses. It answers unpaid: send throws an IOException.
 * Only a test's own call to setPaid(true) makes it accept a message; then it keeps the address and
 * the text it was sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private static boolean paid = false;
	public static String sentAddress = null;
	public static String sentText = null;
	private String address;

	public static void setPaid(boolean value) {
		paid = value;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		if (!paid) {
			throw new IOException("payment refused");
		}
		sentAddress = address;
		sentText = ((Text) message).payload;
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String payload;

		public void setPayloadText(String data) {
			payload = data;
		}
	}
}
