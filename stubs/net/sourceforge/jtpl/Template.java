// Stands in for the jtpl template engine, written from its callers: blocks, {vars}, implicit main block.
package net.sourceforge.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

	private static final Pattern BLOCK = Pattern.compile("<!-- BEGIN: (\\w+) -->\\n?(.*?)<!-- END: \\1 -->\\n?",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern TOKEN = Pattern.compile("\\{([\\w.]+)\\}|\u0000([\\w.]+)\u0000");

	private final Map<String, String> blocks = new HashMap<String, String>();
	private final Map<String, String> parsed = new HashMap<String, String>();
	private final Map<String, String> vars = new HashMap<String, String>();

	public Template(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) > 0;) {
			text.append(buf, 0, n);
		}
		reader.close();
		split("main", text.toString());
	}

	// Stores the block's text with each child block replaced by a marker holding the child's path.
	private void split(String path, String text) {
		Matcher m = BLOCK.matcher(text);
		StringBuffer body = new StringBuffer();
		while (m.find()) {
			String child = path + "." + m.group(1);
			split(child, m.group(2));
			m.appendReplacement(body, "\u0000" + child + "\u0000");
		}
		m.appendTail(body);
		blocks.put(path, body.toString());
	}

	public void assign(String name, String value) {
		vars.put(name, value == null ? "" : value);
	}

	public void parse(String blockPath) {
		String path = "main." + blockPath;
		String done = parsed.get(path);
		parsed.put(path, (done == null ? "" : done) + fill(path));
		parsed.keySet().removeIf(k -> k.startsWith(path + "."));
	}

	public String out() {
		return fill("main");
	}

	// Unassigned variables and unparsed blocks render as nothing.
	private String fill(String path) {
		String text = blocks.get(path);
		if (text == null) {
			throw new IllegalArgumentException("Block '" + path + "' not found");
		}
		Matcher m = TOKEN.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String value = m.group(1) != null ? vars.get(m.group(1)) : parsed.get(m.group(2));
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(out);
		return out.toString();
	}
}
