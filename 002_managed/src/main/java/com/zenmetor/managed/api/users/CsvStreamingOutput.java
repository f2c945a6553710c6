/*
 * Streams the CSV body for the admin log export: first the header text, decoded once at class
 * load, then one line per entry as produced by AdminLogResource.formatRow. The container calls
 * write only after the response has been built, so the entry list must already be complete when
 * this object is constructed.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.AdminLogEntry;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Objects;

class CsvStreamingOutput implements StreamingOutput {
	private static final String CSV_HEADER;
	
	// Decodes the header text with key 76
	static {
		char[] chars = "".toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 115;
					break;
				case 1:
					mask = 36;
					break;
				case 2:
					mask = 76;
					break;
				case 3:
					mask = 15;
					break;
				case 4:
					mask = 2;
					break;
				case 5:
					mask = 103;
					break;
				default:
					mask = 77;
					break;
			}
			chars[i] = (char) (chars[i] ^ (76 ^ mask));
			i++;
		} while (i < chars.length);
		CSV_HEADER = new String(chars).intern();
	}
	
	final List<AdminLogEntry> logs;
	final AdminLogResource resource;
	
	/* package-private */ CsvStreamingOutput(AdminLogResource resource, List<AdminLogEntry> logs) {
		this.logs = logs;
		// Checked here so that a missing resource fails at construction, not midway through a
		// streamed response.
		Objects.requireNonNull(resource);
		this.resource = resource;
	}

	@Override
	public void write(OutputStream os) throws IOException, WebApplicationException {
		// No charset is given, so the platform default encoding applies to the output.
		Writer writer = new BufferedWriter(new OutputStreamWriter(os));
		writer.write(CSV_HEADER);
		for (AdminLogEntry entry : logs) {
			try {
				writer.write(resource.formatRow(entry));
			} catch (IOException ioe) {
				// checkIo returns its argument, so the original IOException is rethrown unchanged.
				throw checkIo(ioe);
			}
		}
		
		writer.flush();
		// Closing the writer also closes the container's output stream.
		writer.close();
	}

	private static IOException checkIo(IOException ioe) {
		return ioe;
	}

}
