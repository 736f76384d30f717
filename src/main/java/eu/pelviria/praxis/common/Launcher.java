package eu.pelviria.praxis.common;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.server.Server;

/**
 * Starts the standalone program: the execution server in this process, and the client connected to it.
 */
public class Launcher {

	public static void main(String[] args) {
		// The arguments are ignored; the client is kept in Client.uiClient.
		Client.uiClient = new Client(new Server());
	}
}
