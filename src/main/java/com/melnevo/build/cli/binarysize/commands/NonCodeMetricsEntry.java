/*
 * Holds one exported report entry, which Jackson serialises under the keys path, content and
 * metrics. path and metrics are required, while content may be null.
 */
package com.melnevo.build.cli.binarysize.commands;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record NonCodeMetricsEntry(
		@JsonProperty("path") String path,
		@JsonProperty("content") @Nullable String content,
		@JsonProperty("metrics") Map<String, Long> metrics
) {

	/**
	 * Throws NullPointerException at construction if path or the metrics map is null.
	 */
	public NonCodeMetricsEntry {
		Objects.requireNonNull(path);
		Objects.requireNonNull(metrics);
	}

	@JsonProperty("path")
	@Override
	public String path() {
		return path;
	}

	@JsonProperty("content")
	@Override
	public @Nullable String content() {
		return content;
	}

	@JsonProperty("metrics")
	@Override
	public Map<String, Long> metrics() {
		return metrics;
	}
}
