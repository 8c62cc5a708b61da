package stubs.exchange;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The stand-in's Exchange Web Services (SOAP) side.
 */
public class EwsEndpoint implements HttpHandler {
	private final Accounts accounts;

	public EwsEndpoint(Accounts accounts) {
		this.accounts = accounts;
	}

	public void handle(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(501, -1);
		exchange.close();
	}
}
