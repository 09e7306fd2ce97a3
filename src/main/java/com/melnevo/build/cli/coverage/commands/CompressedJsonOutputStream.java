/*
 * Wraps an output file in a JsonGenerator. When compressed, generator output goes through a
 * deflater, then a Base64 encoder, then a buffer to the file, so the file holds Base64 text of
 * zlib-compressed JSON. Otherwise the generator writes straight into the buffer.
 */
package com.melnevo.build.cli.coverage.commands;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Manages a {@link JsonGenerator} using different underlying output streams.
 */
public class CompressedJsonOutputStream implements AutoCloseable {

	private final OutputStream baseOutputStream;
	private final DeflaterOutputStream deflaterOutputStream;
	private final JsonGenerator jsonGenerator;

	public CompressedJsonOutputStream(File outputFile, boolean compressed) throws IOException {
		baseOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

		OutputStream outputStream = baseOutputStream;
		DeflaterOutputStream tempDeflaterStream = null;

		if (compressed) {
			outputStream = Base64.getEncoder().wrap(baseOutputStream);
			tempDeflaterStream = new DeflaterOutputStream(outputStream);

			outputStream = tempDeflaterStream;
		}

		// Stays null when uncompressed, which close checks before finishing.
		deflaterOutputStream = tempDeflaterStream;

		JsonFactory jsonFactory = new JsonFactory();
		jsonGenerator = jsonFactory.createGenerator(outputStream);
		// The codec lets callers use writeObject to serialize whole objects.
		jsonGenerator.setCodec(JsonUtils.getObjectMapper());
	}

	public JsonGenerator getJsonGenerator() {
		return jsonGenerator;
	}

	@Override
	public void close() throws IOException {
		// Order matters: the generator flushes its buffered JSON first, then the deflater writes
		// its remaining compressed data, and only then is the file stream closed. The finally
		// blocks still close the file if an earlier step throws.
		try {
			jsonGenerator.flush();
			jsonGenerator.close();
		} finally {
			try {
				if (deflaterOutputStream != null) {
					deflaterOutputStream.finish();
				}
			} finally {
				baseOutputStream.close();
			}
		}
	}
}
