/*
 * Exercises JsonUtils through its public methods: round trips of the collection, path and color
 * types its modules handle; plain, pretty and canonical output of one Report; reading with and
 * without a check for missing non-null fields; relaxed parsing into trees; and refusal of type
 * references that hold type variables. The nested classes are the data model, with private fields
 * and no accessors, so the expected JSON shows that fields are read and written directly. Report's
 * hidden field carries a JsonView and is absent from every expected output, which makes the
 * default view visible.
 */
package org.solmerio.engine.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.canonical.CanonicalJson;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Tests {@link JsonUtils} as a library user calls it: plain, pretty, canonical, null-checked and tree JSON. */
class JsonUtilsTest {

	@Test
	void roundTripsTheTypesOfItsModules() throws JsonSerializationException {
		Holder holder = new Holder();
		// Added as 7 then 3, but written as [3,7] below, so CompactLines is serialized in sorted
		// order.
		holder.lines.add(7);
		holder.lines.add(3);
		holder.listMap = new ListMap<>(Map.of("a", List.of(2, 1)));
		holder.setMap = new SetMap<>(Map.of("s", Set.of(Path.of("x/y"))));
		holder.path = Path.of("src/Main.java");
		// With alpha 0x78, the color is written as "#12345678": red, green and blue, then alpha,
		// each as two hex digits.
		holder.color = new Color(0x12, 0x34, 0x56, 0x78);
		holder.paths = new UnmodifiableSet<>(Set.of(Path.of("p")));

		String json = JsonUtils.serializeToJSON(holder);
		// ListMap and SetMap come out as plain objects of arrays, and Path and the
		// UnmodifiableSet's paths as strings.
		assertEquals(quoted("{'lines':[3,7],'listMap':{'a':[2,1]},'setMap':{'s':['x/y']},'path':'src/Main.java',"
				+ "'color':'#12345678','paths':['p']}"), json);

		Holder back = JsonUtils.deserializeFromJson(json, Holder.class);
		assertEquals(holder.lines, back.lines);
		assertEquals(holder.listMap, back.listMap);
		assertEquals(holder.setMap, back.setMap);
		assertEquals(holder.path, back.path);
		assertEquals(holder.color, back.color);
		assertEquals(holder.paths, back.paths);
		// The set that is read back is again an UnmodifiableSet and still refuses additions.
		assertThrows(UnsupportedOperationException.class, () -> back.paths.add(Path.of("q")));
	}

	@Test
	void canonicalSortsKeysAndAnnotatedCollectionsWhilePlainKeepsOrder() throws JsonSerializationException {
		Report report = new Report();
		report.map.put("zz", 1);
		report.map.put("aa", 2);
		report.findings.addAll(
				List.of(new Finding("b", 2), new Finding("a", 9), new Finding("a", 3), new Finding(null, 5)));
		report.words.addAll(List.of("ccc", "a", "bb"));

		// Plain output keeps field declaration order and the insertion order of the map and lists;
		// the Finding with a null file has no file key.
		assertEquals(quoted("{'zeta':'z','alpha':'a','map':{'zz':1,'aa':2},'findings':[{'file':'b','line':2},"
				+ "{'file':'a','line':9},{'file':'a','line':3},{'line':5}],'words':['ccc','a','bb']}"),
				JsonUtils.serializeToJSON(report));
		String pretty = JsonUtils.serializeToJSONPrettyPrint(report);
		// Pretty output indents by two spaces and writes " : " between key and value; all three
		// pretty-printing methods must agree.
		assertTrue(pretty.startsWith("{\n  \"zeta\" : \"z\",\n  \"alpha\" : \"a\",\n"), pretty);
		assertEquals(pretty, JsonUtils.serializeToJSONPrettyPrinted(report));
		assertEquals(pretty, JsonUtils.prettyPrintJSON(JsonUtils.serializeToJSON(report)));

		String canonical = JsonUtils.serializeToJSONCanonical(report);
		// Canonical output sorts object and map keys alphabetically, findings by file then line
		// with the null file first ((null,5), (a,3), (a,9), (b,2)), and words by ByLength (a, bb,
		// ccc). Whitespace is stripped before comparing, so only the order is checked.
		assertEquals(quoted("{'alpha':'a','findings':[{'line':5},{'file':'a','line':3},{'file':'a','line':9},"
				+ "{'file':'b','line':2}],'map':{'aa':2,'zz':1},'words':['a','bb','ccc'],'zeta':'z'}"),
				canonical.replaceAll("\\s", ""));
		// Canonical sorting works on a copy, so report.findings keeps its first element, (b,2).
		assertEquals("b", report.findings.get(0).file, "the source collection is not sorted in place");
	}

	@Test
	void canonicalRefusesInvalidOrderings() {
		// Anonymous objects let each case carry exactly one misconfigured annotation; the expected
		// text is matched against the message of the cause.
		assertCanonicalFails(new Object() {
			@CanonicalJson(ordering = @CanonicalJson.OrderBy)
			List<String> list = List.of();
		}, "has neither properties nor a comparator defined");
		assertCanonicalFails(new Object() {
			@CanonicalJson(ordering = @CanonicalJson.OrderBy(properties = "x", comparator = ByLength.class))
			List<String> list = List.of();
		}, "only one can be present");
		// An ordering on a String field is refused because the field is not a collection.
		assertCanonicalFails(new Object() {
			@CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = ByLength.class))
			String text = "x";
		}, "is not supported for ordered serialization");
	}

	@Test
	void nullCheckNamesMissingNonNullableFields() throws JsonSerializationException {
		// note is @Nullable and cache is transient, so their absence is accepted; the missing
		// primitive line is not reported either.
		Finding finding = JsonUtils.deserializeFromJsonWithNullCheck("{\"id\": \"i\", \"file\": \"f\"}", Finding.class);
		assertNull(finding.note);
		assertNull(finding.cache);

		JsonSerializationException missingOwn = assertThrows(JsonSerializationException.class,
				() -> JsonUtils.deserializeFromJsonWithNullCheck("{\"id\": \"i\", \"line\": 1}", Finding.class));
		// The message starts with "Field <name> of <declaring class>", so the inherited id names
		// Base rather than Finding.
		assertTrue(missingOwn.getMessage().startsWith("Field file of " + Finding.class.getName()),
				missingOwn.getMessage());
		JsonSerializationException missingInherited = assertThrows(JsonSerializationException.class,
				() -> JsonUtils.deserializeFromJsonWithNullCheck("{\"file\": \"f\"}", Finding.class));
		assertTrue(missingInherited.getMessage().startsWith("Field id of " + Base.class.getName()),
				missingInherited.getMessage());
		// A document that is just null fails the check as well.
		assertThrows(JsonSerializationException.class,
				() -> JsonUtils.deserializeFromJsonWithNullCheck("null", Finding.class));

		// Plain deserializeFromJson does no such check and leaves file null.
		assertNull(JsonUtils.deserializeFromJson("{\"line\": 1}", Finding.class).file);
	}

	@Test
	void parsesRelaxedTreesAndRefusesInvalidJson() throws JsonSerializationException {
		// The tree parser accepts an unquoted name, single quotes, a line comment and a trailing
		// comma.
		JsonNode tree = JsonUtils.deserializeFromJson("{file: 'f', \"line\": 4, // comment\n}");
		assertEquals(4, tree.get("line").asInt());
		assertEquals("f", JsonUtils.deserializeFromJson(tree, Finding.class).file);
		assertFalse(JsonUtils.isValidJson("{\"a\":"));

		// Broken syntax and a type mismatch ("x" for the int line) all surface as
		// JsonSerializationException wrapping Jackson's JsonProcessingException.
		for (String invalid : List.of("{\"a\":", "[1, 2", "{\"line\": \"x\"}")) {
			JsonSerializationException exception = assertThrows(JsonSerializationException.class,
					() -> JsonUtils.deserializeFromJson(invalid, Finding.class));
			assertInstanceOf(JsonProcessingException.class, exception.getCause());
		}
		assertThrows(JsonSerializationException.class, () -> JsonUtils.deserializeFromJson("{\"a\":"));
		assertThrows(JsonSerializationException.class, () -> JsonUtils.prettyPrintJSON("{\"a\":"));
	}

	@Test
	void refusesTypeReferencesWithUnresolvedTypeVariables() throws JsonSerializationException {
		// A reference with concrete type arguments works; the typed reader also accepts single
		// quotes.
		List<Finding> findings = JsonUtils.deserializeFromJson("[{'file': 'f'}]",
				new TypeReference<List<Finding>>() {
				});
		assertEquals("f", findings.get(0).file);

		IllegalArgumentException exception = assertThrows(IllegalArgumentException.class,
				() -> JsonUtilsTest.<Finding> readList("[{\"file\": \"f\"}]"));
		// Inside readList the reference holds T, not Finding, so it is refused before reading and
		// the message names the variable.
		assertTrue(exception.getMessage().endsWith("holds the type variable T"), exception.getMessage());
		// The variable is also found inside a wildcard bound and an array element type.
		assertThrows(IllegalArgumentException.class, () -> JsonUtilsTest.<Finding> readWildcardArrays("{}"));
	}

	/** Reads a list through a type reference made in generic code. */
	private static <T> List<T> readList(String json) throws JsonSerializationException {
		return JsonUtils.deserializeFromJson(json, new TypeReference<List<T>>() {
		});
	}

	/** Reads a map through a type reference that hides its type variable in a wildcard bound and an array. */
	private static <T> Map<String, List<? extends T[]>> readWildcardArrays(String json)
			throws JsonSerializationException {
		return JsonUtils.deserializeFromJson(json, new TypeReference<Map<String, List<? extends T[]>>>() {
		});
	}

	/** Returns the given JSON with its single quotes replaced by double quotes. */
	private static String quoted(String json) {
		// Lets expected JSON be written with single quotes inside Java string literals.
		return json.replace('\'', '"');
	}

	/** Asserts that canonical serialization of the object fails with a cause naming the fault. */
	private static void assertCanonicalFails(Object object, String expectedMessagePart) {
		JsonSerializationException exception = assertThrows(JsonSerializationException.class,
				() -> JsonUtils.serializeToJSONCanonical(object));
		// The message is checked on the cause, not on the wrapping exception.
		assertTrue(exception.getCause().getMessage().contains(expectedMessagePart), exception.getCause().getMessage());
	}

	/** Holds a value of each type that the modules of {@link JsonUtils} (de)serialize. */
	private static class Holder {
		/**
		 * Initialized so values can be added before serializing; the other fields are set by the
		 * test.
		 */
		private CompactLines lines = new CompactLines();
		private ListMap<String, Integer> listMap;
		private SetMap<String, Path> setMap;
		private Path path;
		private Color color;
		private UnmodifiableSet<Path> paths;
	}

	/** Base class with an inherited field. */
	private static class Base {
		private String id;
	}

	/** A finding in a file. */
	private static class Finding extends Base {
		private String file;
		private int line;
		private @Nullable String note;
		private transient String cache;

		/**
		 * Gives deserialization a way to create a Finding with no arguments.
		 */
		private Finding() {
			// for Jackson
		}

		private Finding(String file, int line) {
			this.file = file;
			this.line = line;
		}
	}

	/** A report with unsorted keys and collections. */
	private static class Report {
		private String zeta = "z";
		private String alpha = "a";
		@JsonView(Report.class)
		private String hidden = "not in the default view";
		private Map<String, Integer> map = new LinkedHashMap<>();
		/**
		 * Sorts by file first and by line among equal files.
		 */
		@CanonicalJson(ordering = @CanonicalJson.OrderBy(properties = {"file", "line"}))
		private List<Finding> findings = new ArrayList<>();
		@CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = ByLength.class))
		private List<String> words = new ArrayList<>();
	}

	/** Orders strings by their length; not private, as its constructor must not be. */
	static class ByLength implements Comparator<String> {
		@Override
		public int compare(String first, String second) {
			// Compares by length only, so strings of equal length count as equal.
			return Integer.compare(first.length(), second.length());
		}
	}

	@Test
	void collectionMapValuesAreWrittenInTheDefaultView() {
		Report report = new Report();
		// A Report held as a ListMap value is written exactly as on its own, so hidden stays out
		// there too.
		assertEquals("{\"r\":[" + JsonUtils.serializeToJSON(report) + "]}",
				JsonUtils.serializeToJSON(new ListMap<>(Map.of("r", List.of(report)))));
	}

	@Test
	void ignoringCustomSerializersKeepsTheDefaultView() throws JsonProcessingException {
		Report report = new Report();
		// Expected to match plain serialization, so hidden is left out here as well.
		assertEquals(JsonUtils.serializeToJSON(report),
				JsonUtils.serializeIgnoringCustomSerializationByAnnotations(report));
	}

	@Test
	void readsCollectionMapsHeldInContainers() throws JsonSerializationException {
		// ListMap works as a map value and SetMap as a list element, both read from single-quoted
		// JSON.
		Nested nested = JsonUtils.deserializeFromJson("{'lists': {'k': {'a': [1]}}, 'sets': [{'s': [2]}]}", Nested.class);
		assertEquals(new ListMap<>(Map.of("a", List.of(1))), nested.lists.get("k"));
		assertEquals(new SetMap<>(Map.of("s", Set.of(2))), nested.sets.get(0));
	}

	/** Holds collection maps in a map and a list. */
	private static class Nested {
		private Map<String, ListMap<String, Integer>> lists;
		private List<SetMap<String, Integer>> sets;
	}

	@Test
	void canonicalLeavesOutEmptyOrderedCollectionsLikePlain() throws JsonSerializationException {
		// With NON_EMPTY, the empty ordered list is left out under canonical output too, giving
		// "{}".
		assertEquals("{}", JsonUtils.serializeToJSONCanonical(new Sparse()).replaceAll("\\s", ""));
	}

	/** Holds an ordered list that is left out when empty. */
	private static class Sparse {
		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		@CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = ByLength.class))
		private List<String> words = new ArrayList<>();
	}
}
