/*
 * Unlike Exchange's SQL, which also has LIKE, CONTAINS and NOT, only the comparisons listed above
 * parse, and an operator token outside them is treated as >=.
 */
package stubs.exchange;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the SQL of an Exchange server's WebDAV SEARCH (part of StandInExchangeServer), the
 * subset clients send: SELECT "prop", ... FROM "url" | scope('shallow|deep traversal of "url"')
 * [WHERE conditions joined by AND, OR and parentheses, each "prop" =, <, >, <=, >= a
 * 'text', a number, True/False or CAST("..." as 'type')] [ORDER BY "prop" [ASC|DESC], ...].
 * Values compare as booleans, numbers or dates when both sides read as such, else as text in any
 * case.
 */
class DavQuery {
	private static final Pattern TOKEN = Pattern.compile("\"(?:[^\"]|\"\")*\"|'(?:[^']|'')*'|<=|>=|[=<>(),]|[^\\s=<>(),\"']+");

	final List<String> select = new ArrayList<>();
	String from;
	boolean deep;
	Predicate<Function<String, String>> where = props -> true;
	final List<String> orderBy = new ArrayList<>();
	final List<Boolean> descending = new ArrayList<>();

	private final List<String> tokens = new ArrayList<>();
	private int next;

	DavQuery(String sql) {
		Matcher matcher = TOKEN.matcher(sql);
		while (matcher.find()) {
			tokens.add(matcher.group());
		}
		expect("SELECT");
		do {
			select.add(unquote(take()));
		} while (accept(","));
		expect("FROM");
		if (accept("scope")) {
			expect("(");
			Matcher scope = Pattern.compile("(?i)(shallow|deep) traversal of \"(.*)\"").matcher(unquote(take()));
			if (!scope.find()) {
				throw new IllegalArgumentException("bad scope");
			}
			deep = scope.group(1).equalsIgnoreCase("deep");
			from = scope.group(2);
			expect(")");
		} else {
			from = unquote(take());
		}
		if (accept("WHERE")) {
			where = or();
		}
		if (accept("ORDER")) {
			expect("BY");
			do {
				orderBy.add(unquote(take()));
				descending.add(accept("DESC"));
				accept("ASC");
			} while (accept(","));
		}
		if (next < tokens.size()) {
			throw new IllegalArgumentException("unexpected " + tokens.get(next));
		}
	}

	private String take() {
		if (next >= tokens.size()) {
			throw new IllegalArgumentException("query ends too soon");
		}
		return tokens.get(next++);
	}

	private boolean accept(String word) {
		if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
			next++;
			return true;
		}
		return false;
	}

	private void expect(String word) {
		if (!accept(word)) {
			throw new IllegalArgumentException("expected " + word);
		}
	}

	private static String unquote(String token) {
		char quote = token.charAt(0);
		if (quote != '"' && quote != '\'') {
			return token;
		}
		return token.substring(1, token.length() - 1).replace("" + quote + quote, "" + quote);
	}

	private Predicate<Function<String, String>> or() {
		Predicate<Function<String, String>> condition = and();
		while (accept("OR")) {
			condition = condition.or(and());
		}
		return condition;
	}

	private Predicate<Function<String, String>> and() {
		Predicate<Function<String, String>> condition = term();
		while (accept("AND")) {
			condition = condition.and(term());
		}
		return condition;
	}

	private Predicate<Function<String, String>> term() {
		if (accept("(")) {
			Predicate<Function<String, String>> condition = or();
			expect(")");
			return condition;
		}
		String name = unquote(take());
		String operator = take();
		String value;
		if (accept("CAST")) {
			expect("(");
			value = unquote(take());
			expect("as");
			// The CAST type is read and dropped: the value compares by its own form instead of
			// being converted to the named type as Exchange does.
			take();
			expect(")");
		} else {
			value = unquote(take());
		}
		return props -> {
			String actual = props.apply(name);
			if (actual == null) {
				return false;
			}
			int order = compare(actual, value);
			switch (operator) {
			case "=":
				return order == 0;
			case "<":
				return order < 0;
			case ">":
				return order > 0;
			case "<=":
				return order <= 0;
			default:
				return order >= 0;
			}
		};
	}

	static int compare(String a, String b) {
		a = a.equalsIgnoreCase("true") ? "1" : a.equalsIgnoreCase("false") ? "0" : a;
		b = b.equalsIgnoreCase("true") ? "1" : b.equalsIgnoreCase("false") ? "0" : b;
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			// not numbers
		}
		try {
			return Instant.parse(a).compareTo(Instant.parse(b));
		} catch (DateTimeParseException e) {
			return a.compareToIgnoreCase(b);
		}
	}
}
