/*
 * Stand-in for the CSV reader library org.skife.csv, which no registry serves: a reader of
 * separated fields, where a field in double quotes may hold the separator, line breaks and "" for
 * a quote.
 */
package org.skife.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class SimpleReader implements CSVReader {

	private char separator = ',';
	private boolean trim = false;

	@Override
	public void setSeperator(char separator) {
		this.separator = separator;
	}

	@Override
	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	@Override
	public List<String[]> parse(Reader reader) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(reader)) {
			List<String> fields = new ArrayList<String>();
			StringBuilder field = new StringBuilder();
			boolean quoted = false;
			String line;
			while ((line = in.readLine()) != null) {
				if (!quoted && line.isEmpty()) {
					continue;
				}
				for (int i = 0; i < line.length(); i++) {
					char c = line.charAt(i);
					if (quoted) {
						if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
							field.append('"');
							i++;
						} else if (c == '"') {
							quoted = false;
						} else {
							field.append(c);
						}
					} else if (c == '"') {
						quoted = true;
					} else if (c == separator) {
						fields.add(value(field));
						field.setLength(0);
					} else {
						field.append(c);
					}
				}
				if (quoted) {
					field.append('\n');
					continue;
				}
				fields.add(value(field));
				field.setLength(0);
				rows.add(fields.toArray(new String[fields.size()]));
				fields.clear();
			}
		}
		return rows;
	}

	private String value(StringBuilder field) {
		return trim ? field.toString().trim() : field.toString();
	}
}
