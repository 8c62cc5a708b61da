package stubs.exchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the remote script host that EWSConnector.runRemotePowerShellScript posts to
 * (POST /psb/run_script); the real one commands other machines. It runs nothing and asks for no
 * credentials: it answers 200 with the script text it received.
 */
public class EwsScriptHost implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		byte[] script = EwsEndpoint.readAll(exchange.getRequestBody());
		EwsEndpoint.send(exchange, 200, "text/plain; charset=utf-8", new String(script, StandardCharsets.UTF_8));
	}
}
