// Small replacement of the maker's engine class TestInfo for this program.
package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * A test of a testwise coverage report: what a metadata.json says about the test, together with its coverage or
 * the content of its raw coverage report.
 */
public class TestInfo {

	/** The uniform path of the test. */
	public final String uniformPath;

	/** The locations of the test's source. */
	public final List<String> testLocations;

	/** The parameters of the test. */
	public final List<String> parameters;

	/** The content of the test's raw coverage report. */
	public final String content;

	/** The duration of the test in seconds. */
	public final Double duration;

	/** The result of the test. */
	public final ETestExecutionResult result;

	/** The message of the test execution, e.g. a failure message. */
	public final String message;

	/** The readable name of the test. */
	public final String readableName;

	/** The hash of the test. */
	public final String hash;

	/** The covered lines per file index of the report's files. */
	public final Map<String, CompactLines> coverage;

	/** Further properties of the test. */
	public final Map<String, String> properties;

	/** A link to the test outside of the report. */
	public final String externalLink;

	/** The specification items associated with the test. */
	public final List<String> associatedSpecItems;

	/** Creates a test info. Each value may be {@code null}, also when read from JSON that lacks it. */
	@JsonCreator
	public TestInfo(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("testLocations") List<String> testLocations,
			@JsonProperty("parameters") List<String> parameters, @JsonProperty("content") String content,
			@JsonProperty("duration") Double duration, @JsonProperty("result") ETestExecutionResult result,
			@JsonProperty("message") String message, @JsonProperty("readableName") String readableName,
			@JsonProperty("hash") String hash, @JsonProperty("coverage") Map<String, CompactLines> coverage,
			@JsonProperty("properties") Map<String, String> properties,
			@JsonProperty("externalLink") String externalLink,
			@JsonProperty("associatedSpecItems") List<String> associatedSpecItems) {
		this.uniformPath = uniformPath;
		this.testLocations = testLocations;
		this.parameters = parameters;
		this.content = content;
		this.duration = duration;
		this.result = result;
		this.message = message;
		this.readableName = readableName;
		this.hash = hash;
		this.coverage = coverage;
		this.properties = properties;
		this.externalLink = externalLink;
		this.associatedSpecItems = associatedSpecItems;
	}
}
