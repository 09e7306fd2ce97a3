// Small replacement of the maker's check framework enum ELanguage for this program.
package eu.cqse.check.framework.scanner;

/**
 * Programming languages.
 */
public enum ELanguage {

	/** ABAP source code. */
	ABAP,

	/** ABAP Data Dictionary objects. */
	ABAP_DDIC,

	/** ABAP Core Data Services. */
	ABAP_CDS
}
