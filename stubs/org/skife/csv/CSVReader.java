/*
 * Stand-in for the CSV reader library org.skife.csv, which no registry serves: only the members
 * that this project calls.
 */
package org.skife.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

public interface CSVReader {

	void setSeperator(char separator);

	void setTrim(boolean trim);

	/** Reads all rows; empty lines are skipped. */
	List<String[]> parse(Reader reader) throws IOException;
}
