package com.melnevo.index.metadata.abap;

import com.melnevo.commons.utils.ParameterFileUtils;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Class with methods to parse an .metadata file and extract information out of it. */
public class AbapFileMetadataReader {

	/**
	 * Kept without the leading dot; the dot is added where the constant is used.
	 */
	public static final String ABAP_METADATA_FILE_EXTENSION = "metadata";

	/** Languages supporting the *.metadata files. */
	public static final EnumSet<ELanguage> LANGUAGES_WITH_ABAP_METADATA_FILES =
			EnumSet.of(ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.ABAP_CDS);

	/** The names of the fields which should be mapped into AbapFileMetadata. */
	private static final Set<String> METADATA_FIELDS = CollectionUtils
			.asHashSet("creationDate", "lastUpdateDateTime", "originatingSystem", "programType", "authorizationGroup",
					"languageVersion", "isRfcEnabled", "isGeneratedCode", "subObjectName", "subObjectType",
					"compatibilityContract", "releaseState", "useInKeyUserApps", "useInSapCloudPlatform");

	// this function checks if it is necessary to create a ReleaseContract object - if this returns false, the deserialized object
	// receives NULL as release contract
	private static boolean hasReleaseContractInfos(String fileContents) {
		// Searches the raw text, not parsed keys. Any occurrence of a key name, even inside
		// another value, attaches a contract.
		return fileContents.contains("subObjectName") ||
				fileContents.contains("subObjectType") ||
				fileContents.contains("compatibilityContract") ||
				fileContents.contains("releaseState") ||
				fileContents.contains("useInKeyUserApps") ||
				fileContents.contains("useInSapCloudPlatform");
	}

	/** Returns whether the given path represents an ABAP metadata file. */
	public static boolean isMetadataFile(String uniformPath) {
		// Case-sensitive suffix match on ".metadata".
		return uniformPath.endsWith("." + ABAP_METADATA_FILE_EXTENSION);
	}

	/**
	 * Returns the name of the file whose metadata are stored in the given metadata file
	 * (i.e. filename.ext if metadata file is filename.ext.metadata).
	 */
	public static String getFileNameFromMetadataFile(String uniformPath) {
		return StringUtils.stripSuffix(uniformPath, "." + ABAP_METADATA_FILE_EXTENSION);
	}

	/**
	 * Parse the given file contents of an ABAP metadata file into an {@link AbapFileMetadata} instance.
	 *
	 * @param filename       the name of the file for which the given content was extracted
	 * @param fileContents   content of the metadata file
	 * @param errorsReporter consumer which displays errors depending on the application
	 */
	public static AbapFileMetadata parseFileContents(String filename, String fileContents, Consumer<String> errorsReporter) {
		// Starts from zeros, nulls and false, so keys missing from the file keep these values.
		AbapFileMetadata fileMetadata =
				new AbapFileMetadata(filename, 0, 0, null, null, null, null, null, false, false);

		List<String> lines = StringUtils.splitLinesAsList(fileContents);
		// One contract collects all contract keys while lines are scanned. It is attached only
		// after the loop, and only if contract keys were seen.
		ReleaseContract releaseContract = ReleaseContract.getEmptyContract();
		for (String line : lines) {
			Pair<String, String> parameterNameAndValue = ParameterFileUtils.findParameterNameAndValue(line, METADATA_FIELDS);
			if (parameterNameAndValue != null) {
				saveFieldAndValueIntoMetadata(fileMetadata, releaseContract, parameterNameAndValue);
			} else {
				// Unmatched lines are reported, and parsing goes on with the next line.
				errorsReporter.accept("Unknown parameter in file " + filename + " on line\n" + line);
			}
		}
		if (hasReleaseContractInfos(fileContents)) {
			fileMetadata.setReleaseContract(releaseContract);
		}
		return fileMetadata;
	}

	private static void saveFieldAndValueIntoMetadata(AbapFileMetadata metadata, ReleaseContract releaseContract,
													  Pair<String, String> fieldNameAndValue) {
		String fieldName = fieldNameAndValue.getFirst();
		switch (fieldName) {
			// A non-numeric value throws NumberFormatException and aborts the whole parse.
			case AbapFileMetadata.CREATION_DATE_PROPERTY -> metadata.setCreationDate(Long.parseLong(fieldNameAndValue.getSecond()));

			case AbapFileMetadata.LAST_UPDATE_DATE_TIME_PROPERTY -> metadata.setLastUpdateDateTime(Long.parseLong(fieldNameAndValue.getSecond()));

			case AbapFileMetadata.ORIGINATING_SYSTEM_PROPERTY -> metadata.setOriginatingSystem(fieldNameAndValue.getSecond());

			case AbapFileMetadata.AUTHORIZATION_GROUP_PROPERTY -> metadata.setAuthorizationGroup(fieldNameAndValue.getSecond());

			case AbapFileMetadata.PROGRAM_TYPE_PROPERTY -> {
				// valueOf expects the exact constant name, such as "CLASS_POOL", not the type
				// character. Any other text throws IllegalArgumentException.
				EAbapProgramType programType = EAbapProgramType.valueOf(fieldNameAndValue.getSecond());
				metadata.setProgramType(programType);
			}

			case AbapFileMetadata.LANGUAGE_VERSION_PROPERTY -> {
				EAbapLanguageVersion languageVersion = EAbapLanguageVersion.valueOf(fieldNameAndValue.getSecond());
				metadata.setLanguageVersion(languageVersion);
			}

			// parseBoolean gives true only for "true", ignoring case; any other value gives false.
			case AbapFileMetadata.IS_RFC_ENABLED_PROPERTY -> metadata.setRfcEnabled(Boolean.parseBoolean(fieldNameAndValue.getSecond()));

			case AbapFileMetadata.IS_GENERATED_CODE_PROPERTY -> metadata.setCodeIsGenerated(Boolean.parseBoolean(fieldNameAndValue.getSecond()));

			// Only keys from METADATA_FIELDS get here, so the rest are release contract keys.
			default -> saveReleaseContractIntoMetadata(releaseContract, fieldName, fieldNameAndValue);
		}
	}

	private static void saveReleaseContractIntoMetadata(ReleaseContract releaseContract, String fieldName,
														Pair<String, String> fieldNameAndValue) {
		switch (fieldName) {
			case "subObjectName" -> releaseContract.setSubObjectName(fieldNameAndValue.getSecond());
			case "subObjectType" -> releaseContract.setSubObjectType(fieldNameAndValue.getSecond());
			case "compatibilityContract" ->
					releaseContract.setCompatibilityContract(ECompatibilityContract.getCompatibilityContract(fieldNameAndValue.getSecond()));
			case "releaseState" -> releaseContract.setReleaseState(EReleaseState.getReleaseStateFromName(fieldNameAndValue.getSecond()));
			case "useInKeyUserApps" -> releaseContract.setUseInKeyUserApps(Boolean.parseBoolean(fieldNameAndValue.getSecond()));
			case "useInSapCloudPlatform" ->
					releaseContract.setUseInSapCloudPlatform(Boolean.parseBoolean(fieldNameAndValue.getSecond()));
			// Never hit for keys from METADATA_FIELDS; all of them are handled above.
			default -> {
			}
		}
	}
}
