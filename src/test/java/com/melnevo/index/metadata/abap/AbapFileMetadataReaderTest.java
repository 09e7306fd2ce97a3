/*
 * Parses ABAP metadata text with AbapFileMetadataReader.parseFileContents, which takes a file
 * path, "key: value" lines and an error callback, and checks the result both as JSON and as its
 * metrics. Both sides of each JSON check go through a JsonUtils round trip, so key order and Java
 * number types do not matter. Unknown keys are reported through the callback, and parsing goes on.
 */
package com.melnevo.index.metadata.abap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/** Tests reading ABAP {@code .metadata} files into {@link AbapFileMetadata} and its metrics. */
class AbapFileMetadataReaderTest {

	@Test
	void readsEveryFieldWithReleaseContract() throws Exception {
		List<String> errors = new ArrayList<>();
		// All fifteen lines but the last are known parameters; owner is not.
		AbapFileMetadata metadata = AbapFileMetadataReader.parseFileContents("src/zcl_foo.abap", """
				creationDate: 20240102
				lastUpdateDateTime: 20240304123000
				originatingSystem: S4H
				programType: CLASS_POOL
				authorizationGroup: ZGRP
				languageVersion: ABAP_FOR_CLOUD_DEVELOPMENT
				isRfcEnabled: true
				isGeneratedCode: true
				subObjectName: ZCL_FOO
				subObjectType: CLAS
				compatibilityContract: C1
				releaseState: DEPRECATED
				useInKeyUserApps: true
				useInSapCloudPlatform: true
				owner: somebody
				""", errors::add);

		// The five contract keys end up nested under releaseContract, and the code C1 is read as
		// SYSTEM_INTERNAL_USE.
		assertEquals(JsonUtils.deserializeFromJson("""
				{filePath: 'src/zcl_foo.abap', creationDate: 20240102, lastUpdateDateTime: 20240304123000,
				originatingSystem: 'S4H', programType: 'CLASS_POOL', authorizationGroup: 'ZGRP',
				languageVersion: 'ABAP_FOR_CLOUD_DEVELOPMENT', isRfcEnabled: true, isGeneratedCode: true,
				releaseContract: {subObjectName: 'ZCL_FOO', subObjectType: 'CLAS',
				compatibilityContract: 'SYSTEM_INTERNAL_USE', releaseState: 'DEPRECATED', useInKeyUserApps: true,
				useInSapCloudPlatform: true}}"""), JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(metadata)));
		assertEquals(1, errors.size(), errors::toString);
		assertTrue(errors.get(0).startsWith("Unknown parameter in file src/zcl_foo.abap"), errors::toString);
		assertTrue(errors.get(0).endsWith("owner: somebody"), errors::toString);

		// Metrics are an ordered PairList: the two dates as longs, the other four as one-element
		// CounterSets, with CLASS_POOL shown by its label "Class pool (K)"; the flags and the
		// contract add no metric.
		PairList<String, Serializable> metrics = new PairList<>();
		metrics.add("creationDate", 20240102L);
		metrics.add("lastUpdateDateTime", 20240304123000L);
		metrics.add("originatingSystem", new CounterSet<>("S4H", 1));
		metrics.add("programType", new CounterSet<>("Class pool (K)", 1));
		metrics.add("languageVersion", new CounterSet<>(EAbapLanguageVersion.ABAP_FOR_CLOUD_DEVELOPMENT, 1));
		metrics.add("authorizationGroup", new CounterSet<>("ZGRP", 1));
		assertEquals(metrics, metadata.getMetrics());
	}

	@Test
	void sparseFileHasNoContractAndDefaultMetrics() throws Exception {
		AbapFileMetadata metadata = AbapFileMetadataReader.parseFileContents("a.abap",
				"creationDate: 7\r\nauthorizationGroup: A:B\\nC", error -> {
					throw new AssertionError(error);
				});
		assertNull(metadata.getReleaseContract());

		PairList<String, Serializable> metrics = new PairList<>();
		metrics.add("creationDate", 7L);
		// Absent keys give defaults: 0 for the update time, an empty set for originatingSystem,
		// "Not assigned" for programType and UNKNOWN for languageVersion.
		metrics.add("lastUpdateDateTime", 0L);
		metrics.add("originatingSystem", CounterSet.empty());
		metrics.add("programType", new CounterSet<>("Not assigned", 1));
		metrics.add("languageVersion", new CounterSet<>(EAbapLanguageVersion.UNKNOWN, 1));
		metrics.add("authorizationGroup", new CounterSet<>("A:B\nC", 1));
		assertEquals(metrics, metadata.getMetrics());

		// Any contract key alone creates a release contract; unknown codes map to UNKNOWN and
		// missing flags to false.
		AbapFileMetadata unknownContract = AbapFileMetadataReader.parseFileContents("b.abap",
				"compatibilityContract: C9\nreleaseState: LEGACY", error -> {
					throw new AssertionError(error);
				});
		assertEquals(JsonUtils.deserializeFromJson(
				"{compatibilityContract: 'UNKNOWN', releaseState: 'UNKNOWN', useInKeyUserApps: false, useInSapCloudPlatform: false}"),
				JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(unknownContract.getReleaseContract())));
	}

	@Test
	void reportsUnknownParameterWithItsLineOnANewLine() {
		List<String> errors = new ArrayList<>();
		AbapFileMetadataReader.parseFileContents("c.abap", "owner: somebody", errors::add);
		// The message gives the file path, then "on line", a line break and the offending line as
		// it was read.
		assertEquals(List.of("Unknown parameter in file c.abap on line\nowner: somebody"), errors);
	}
}
