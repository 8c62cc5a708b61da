package stubs.exchange;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

/**
 * The stand-in's users: password and e-mail address of each mailbox.
 */
public class Accounts {
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, String> addresses = new ConcurrentHashMap<>();

	public void add(String user, String password, String emailAddress) {
		passwords.put(user.toLowerCase(), password);
		addresses.put(user.toLowerCase(), emailAddress);
	}

	public boolean exists(String user) {
		return user != null && passwords.containsKey(user.toLowerCase());
	}

	public String addressOf(String user) {
		return addresses.get(user.toLowerCase());
	}

	/**
	 * The user whose mailbox has this address (any case), or null.
	 */
	public String userOfAddress(String address) {
		for (Map.Entry<String, String> entry : addresses.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(address.trim())) {
				return entry.getKey();
			}
		}
		return null;
	}

	public boolean checkPassword(String user, String password) {
		return exists(user) && passwords.get(user.toLowerCase()).equals(password);
	}

	/**
	 * The user named by the request's Basic credentials, without any "domain\" part, when the
	 * password is right; null when the request has no Basic credentials; "" when they are wrong.
	 */
	public String basicUser(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		String user = colon < 0 ? pair : pair.substring(0, colon);
		user = user.substring(user.indexOf('\\') + 1);
		return checkPassword(user, colon < 0 ? "" : pair.substring(colon + 1)) ? user.toLowerCase() : "";
	}
}
