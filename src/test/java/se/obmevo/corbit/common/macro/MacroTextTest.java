/*
 * Parses and renders macro templates through CorbitMacroUtil and checks the exact text produced.
 * Most checks go through render, which parses the text and renders it with only a meta map given.
 * The file macros instead get an FTFile over a file written into the JUnit temporary folder.
 * Separate tests cover file content in a named charset, the per-value separator and CSV macros,
 * XPath, JSON and meta lookups, character offsets inside a rendered result, and how ActionCLIModel
 * splits its stored parameters.
 */
package se.obmevo.corbit.common.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.wcomponent.action.ActionCLIModel;
import se.obmevo.util.StringUtil;

/**
 * Macro text as the library's callers use it: parsing, rendering for a file item and with meta
 * values.
 */
public class MacroTextTest {

	@TempDir
	Path mdir;

	/**
	 * parseMacroText gives null for text that does not parse, so the tests pass only templates
	 * that parse.
	 */
	private static String render(final String strText, final Map<String, Object> mapMeta) throws Exception {
		return CorbitMacroUtil.renderMacro(CorbitMacroUtil.parseMacroText(strText), null, mapMeta, null, null, null).toString();
	}

	@Test
	public void templatesParseRenderAndKeepTheirText() throws Exception {
		final MacroContainer mc = CorbitMacroUtil.parseMacroText("Invoice_%D[yyyy]%_%%.pdf");

		// The five entries count the plain text runs as well as the D macro.
		assertEquals(5, mc.macros().size());
		assertEquals("Invoice_%D[yyyy]%_%%.pdf", mc.toOriginalString(false));
		// A doubled %% renders as a single %, and D[yyyy] gives the current year.
		assertEquals("Invoice_" + Year.now() + "_%.pdf", CorbitMacroUtil.renderMacro(mc, null, null, null, null, null).toString());
		// parameters are kept character for character: empty ones, blanks, escapes, nested macros
		for (final String str : new String[] { "%D[]%", "%UPPER[ a ,,b ]%", "%REPLACE_ALL[a%,b,%,,%%]%", "%SUBSTRING[%F%,0,3]%", "%CASE[%MATH[+,1,2]%=3,%F[1,2]%,x]%" }) {
			assertEquals(str, CorbitMacroUtil.parseMacroText(str).toOriginalString(false));
		}
		// a template that does not parse
		assertNull(CorbitMacroUtil.parseMacroText("%UPPER[%D[x]%"));
		assertThrows(ParseException.class, () -> CorbitMacroUtil.renderMacroString("a%UPPER[%D[x]%", null, null));
		// unknown names, a lone '%' and lower case names stay text
		assertEquals("100% %X% %upper[a]% A,%", render("100% %X% %upper[a]% %UPPER[a]%%,%%", null));
		// -1 when the text holds only a lone %. Otherwise the index of the % that opens the first
		// macro, here 3.
		assertEquals(-1, CorbitMacroUtil.findFirstMacro("100% sure"));
		assertEquals(3, CorbitMacroUtil.findFirstMacro("ab %F% c"));
	}

	@Test
	public void rendersTextFileDateAndLogicMacrosForAFileItem() throws Exception {
		final File folder = mdir.resolve("in").toFile();
		final File file = new File(folder, "report_2024.pdf");
		final FTFile item = new FTFile(file.getPath());

		folder.mkdirs();
		Files.write(file.toPath(), "hello,world".getBytes(StandardCharsets.UTF_8));
		// Trace for report_2024.pdf: SUBSTRING 0 to 3 gives rep, and UPPER makes it REP. F[3,5]
		// counts from 1 with both ends included, so the characters p, o and r give por. E gives
		// pdf and PF gives in, the parent folder's name. SFN turns both ? and / into _.
		assertEquals("REP-report|por|pdf|in|a_b_c", CorbitMacroUtil.renderMacroString("%UPPER[%SUBSTRING[%F%,0,3]%]%-%F[O,_]%|%F[3,5]%|%E%|%PF%|%SFN[a?b/c]%", null, item));
		// The folder holds one file, and its size of 11 is the byte length of hello,world.
		// FILE_CONTENT with no argument reads the item's own file.
		assertEquals(file.getPath() + "|" + folder.getPath() + "|true|false|" + file.lastModified() + "|1|11|hello,world",
				CorbitMacroUtil.renderMacroString("%FILE_PATH%|%FILE_PARENT_PATH%|%FILE_EXISTS[" + file.getPath() + "]%|%FILE_EXISTS[" + file.getPath() + ".x]%|%MOD_TIME%|%FOLDER_FILE_COUNT["
						+ folder.getPath() + "]%|%FOLDER_SIZE[" + folder.getPath() + "]%|%FILE_CONTENT%", null, item));
		// a bare file name has the working folder as its parent
		final File folderWork = new File("").getAbsoluteFile();

		// new File("") made absolute is the working folder, which is the parent a bare name
		// resolves to.
		assertEquals(folderWork.getName() + "|" + folderWork.getPath(), CorbitMacroUtil.renderMacroString("%PF%|%FILE_PARENT_PATH%", null, new FTFile("notes.txt")));
		// FILL pads 7 at the start with 0 to length 3, giving 007. INDEX_OF and LAST_INDEX_OF
		// count from 0, giving 2 and 5. URL_ENCODE writes a blank as %20, not as +.
		assertEquals("abc|x|007|a+b+c|4|2|5|a%20b%26c|aGk=|hi", render("%LOWER[AbC]%|%TRIM[  x  ]%|%FILL[start,7,0,3]%|%REPLACE_ALL[a-b-c,-,+]%|%LENGTH[abcd]%|%INDEX_OF[abcabc,c]%|"
				+ "%LAST_INDEX_OF[abcabc,c]%|%URL_ENCODE[a b&c]%|%BASE64[hi]%|%BASE64_DECODE[aGk=]%", null));
		// an empty padding leaves the text as it is, and a blank start counts as 0
		assertEquals("7|hel", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> render("%FILL[start,7,,3]%|%SUBSTRING[hello, ,3]%", null)));
		// 10:00 minus two hours gives 08:00. DATE_COMPARE gives the first date minus the second in
		// seconds: one day, so 86400.
		assertEquals("05.03.2024|08:00|86400", render("%FORMAT_DATE[2024-03-05,yyyy-MM-dd,dd.MM.yyyy]%|%DATE_CHANGE[2024-03-05 10:00,yyyy-MM-dd HH:mm,hour,-2,HH:mm]%|"
				+ "%DATE_COMPARE[2024-03-02,yyyy-MM-dd,2024-03-01,yyyy-MM-dd]%", null));
		// CASE picks the first operator in declaration order; a condition without one is false
		// an unknown operator gives no result rather than a number
		assertEquals("42.0|2.5|1.0||five|no|gt|le|eq|ne", render("%MATH[*,6,7]%|%MATH[/,10,4,1]%|%MATH[%%,7,3]%|%MATH[x,7,3]%|%CASE[%MATH[+,2,3]%=5,five,other]%|%CASE[nothing,yes,no]%|"
				+ "%CASE[10>9,gt,le]%|%CASE[9>=10,gt,le]%|%CASE[abc!=abc,ne,eq]%|%CASE[abc!=abd,ne,eq]%", null));
	}

	@Test
	public void fileContentIsTheTextInItsCharset() throws Exception {
		final Path path = mdir.resolve("a.xml"), pathL1 = mdir.resolve("l1.txt");

		Files.write(path, "<a>Göteborg</a>".getBytes(StandardCharsets.UTF_8));
		Files.write(pathL1, "Malmö".getBytes(StandardCharsets.ISO_8859_1));
		// The empty charset argument reads UTF-8. The third argument is a character offset, not a
		// byte offset: character 10 of <a>Göteborg</a> is the final g. A byte offset would land
		// earlier, because ö takes two bytes.
		assertEquals("Göteborg|g</a>|Malmö", render("%XPATH[%FILE_CONTENT[" + path + "]%,/a]%|%FILE_CONTENT[" + path + ",,10]%|%FILE_CONTENT[" + pathL1 + ",ISO-8859-1]%", null));
	}

	@Test
	public void separatedAndCsvValuesRenderTheTemplatePerValue() throws Exception {
		// The same map is passed to every render here, so keys left behind by any one of them
		// would show in the size check at the end.
		final Map<String, Object> mapMeta = new HashMap<>();

		// Both ; and | split the values, and SEPCOLNUM counts from 1.
		assertEquals("<a:1><b:2><c:3>", render("%SEPARATE[it,a;b|c,;,|,<%SEPVALUE%:%SEPCOLNUM%>]%", mapMeta));
		// With true, the first row is the header. It is not counted, so the data rows are numbered
		// 1 and 2 and h2 gives 2 and 4.
		assertEquals("[2/1][4/2]", render("%SEPARATE_BY_ROW[true,r,h1;h2\n1;2\n3;4,;,[%SEPROWVALUE_BY_HEADER[h2]%/%SEPROWNUM%]]%", mapMeta));
		// A comma in the data is written as %, so it is not taken as a macro argument separator.
		// With false, the header line becomes row 1, so the rows read h1, 1 and 3 in column 1.
		assertEquals("2;4;|1=h1;2=1;3=3;", render("%CSV_PARSE_ROWS[h1%,h2\n1%,2\n3%,4,%SEPROWVALUE_BY_HEADER[h2]%;]%|%CSV_PARSE_ROWS[false,h1%,h2\n1%,2\n3%,4,"
				+ "%SEPROWNUM%=%SEPROWVALUE_BY_COL[1]%;]%", mapMeta));
		assertEquals("(x)(y)(z)", render("%CSV_PARSE_COLS[x%,y%,z,(%SEPVALUE%)]%", mapMeta));
		// the separator keys are gone afterwards
		assertEquals(0, mapMeta.size());
	}

	@Test
	public void extractsValuesFromXmlJsonAndMeta() throws Exception {
		final Map<String, Object> mapMeta = new HashMap<>();

		mapMeta.put("jobId", "J-7");
		// The third XPATH argument binds the prefix n to the namespace. A META key that is not in
		// the map renders as empty text.
		assertEquals("x|y|Bob|J-7|", render("%XPATH[<a><b>x</b></a>,/a/b]%|%XPATH[<a xmlns=\"urn:x\"><b>y</b></a>,/n:a/n:b,n=urn:x]%|%JSON[{\"name\":\"Bob\"%,\"n\":1},name]%|%META[jobId]%|"
				+ "%META[none]%", mapMeta));
		// of JSON array text the first object is read
		assertEquals("Ann", render("%JSON[[{\"name\":\"Ann\"}],name]%", null));
	}

	@Test
	public void resultsAreEscapedClonedAndReadByCharacter() throws Exception {
		final MacroResultContainer mr = CorbitMacroUtil.renderMacro(CorbitMacroUtil.parseMacroText("abcde%SXML[<f&>]%xyz"), null, null, null, null, null);

		assertEquals("abcde&lt;f&amp;&gt;xyz", mr.toString());
		// Offsets run over the whole rendered text and ignore part boundaries, with the end
		// excluded. Characters 3 to 6 are de&l, and 15 to 19 are &gt;x.
		assertEquals("de&l|&gt;x", mr.clone(3, 7).toString() + "|" + mr.clone(15, 20).toString());
		// Part 0 is the leading text abcde, so its character 2 is c.
		assertEquals('c', mr.results().get(0).charAt(2));
		// SXML without brackets stays as plain text.
		assertEquals("%SXML%", render("%SXML%", null));
		// a part kept in a file is searched too, from the given offset, counted from the part's start
		final MacroResultContainer mrFile = new MacroResultContainer().addPart(AMacroResult.createFileToken("abcabc"));

		assertEquals("2|5|-1", mrFile.indexOf("c", 0) + "|" + mrFile.indexOf("c", 3) + "|" + mrFile.indexOf("x", 0));
	}

	@Test
	public void legacyCliParametersAreSplitOutsideMacros() throws Exception {
		final ActionCLIModel mod = new ActionCLIModel();

		// The parameters are split at commas outside macros. Commas inside brackets stay, and x%,y
		// stays one value with its %, kept as written.
		mod.setXML(StringUtil.getXMLRootElement("<propertyModel class=\"x\"><property key=\".parameters\">-o,%F%,%D[yyyy,MM]%,x%,y,%CASE[a=b,1,2]%,%SUBSTRING[a,1,3]%</property></propertyModel>"));
		final List<String> lst = new ArrayList<>();

		mod.getParameters().forEach(lst::add);
		assertEquals(Arrays.asList("-o", "%F%", "%D[yyyy,MM]%", "x%,y", "%CASE[a=b,1,2]%", "%SUBSTRING[a,1,3]%"), lst);
	}
}
