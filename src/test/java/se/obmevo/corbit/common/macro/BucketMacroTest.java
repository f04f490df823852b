/*
 * Renders macro strings against a HandlingTestHandler and checks two things: the text produced,
 * and the values the macros leave in the handler's strong and weak buckets, its workflow's buckets
 * and a system bucket manager. The system bucket manager is set through a static FTUtil call, so
 * removeSystemBucketManager clears it after each test. The other tests turn bucket items into XML
 * elements with BucketUtil and parse them back. They check that lists, stored macros, UIDs and the
 * settings of an XPath list come through.
 */
package se.obmevo.corbit.common.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.FileItem;
import se.obmevo.bucket.BucketList;
import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.BucketUtil;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.HandlingTestHandler;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.common.util.ISystemBucketManager;

/**
 * The bucket macros through a handler, a workflow and a caller's system bucket manager, and
 * bucket items stored as XML.
 */
public class BucketMacroTest {

	@TempDir
	Path mdir;

	/**
	 * The setter is static, so a manager left in place by one test would still answer for any
	 * later test in the same JVM.
	 */
	@AfterEach
	public void removeSystemBucketManager() {
		FTUtil.setSystemBucketManager(null);
	}

	@Test
	public void macrosReadAndWriteTheBucketsOfAHandler() throws Exception {
		final HandlingTestHandler handler = new HandlingTestHandler();
		final Map<String, String> mapSystem = new HashMap<>();
		final File file = mdir.resolve("f.txt").toFile();

		// the system bucket manager as the caller's server hands it in
		FTUtil.setSystemBucketManager(new ISystemBucketManager() {
			@Override
			public BucketModel getSystemBucketWithKey(final String strKey) {
				// Returns null for a key never set. The manager is backed by mapSystem, so the
				// write made by SET_BUCKET can be checked directly further down.
				return mapSystem.containsKey(strKey) ? new BucketModel(strKey, mapSystem.get(strKey)) : null;
			}

			@Override
			public void setSystemBucket(final String strKey, final String strValue) {
				mapSystem.put(strKey, strValue);
			}
		});
		handler.mworkflow = new HandlingTestHandler.Workflow();
		handler.setWeakBucketValue("names", Arrays.asList("a", "b"));
		// createNewFile gives true only if the file did not exist yet, so this also proves the
		// temporary folder starts empty.
		assertTrue(file.createNewFile());
		// One regular file and one folder, so the file macros below can be seen to treat the two
		// differently.
		handler.setWeakBucketValue("files", Arrays.asList(new FileItem(file), new FileItem(mdir.toFile())));
		// Trace: SET_BUCKET renders nothing, which gives ACME, then a;b joined by the given
		// separator, then w and s. With no flag, BUCKET_FILE_COUNT gives 1 and the name list holds
		// only f.txt, so the folder is left out. With false, the count is 2 and the folder's name
		// follows after a comma.
		assertEquals("ACME/a;b|w|s|1 f.txt|2 f.txt, " + mdir.toFile().getName(),
				CorbitMacroUtil.renderMacroString("%SET_BUCKET[customer,ACME]%%BUCKET[customer]%/%BUCKET_LIST[names,;]%|%SET_BUCKET[workflow,wk,w]%%WORKFLOW_BUCKET[wk]%|"
						+ "%SET_BUCKET[system,sk,s]%%SYSTEM_BUCKET[sk]%|%BUCKET_FILE_COUNT[files]% %BUCKET_FILE_NAME_LIST[files]%|%BUCKET_FILE_COUNT[files,false]% "
						+ "%BUCKET_FILE_NAME_LIST[files,false]%", handler, null));
		// Two arguments store in the strong bucket, while a leading workflow or system argument
		// stores in that target instead, as the next two checks show.
		assertEquals(new BucketString("ACME"), handler.getStrongBucketValue("customer"));
		assertEquals(new BucketString("w"), handler.mworkflow.getWorkflowSetupModel().getWorkflowBucket("wk"));
		assertEquals("s", mapSystem.get("sk"));
		// a value kept in a temp file stays readable after a rendered copy of it is closed
		handler.setStrongBucketValue("content", AMacroResult.createFileToken("long text"));
		final MacroResultContainer mr = CorbitMacroUtil.renderMacro("%BUCKET[content]%", handler, null);
		assertEquals("long text", mr.toString());
		// Closing the rendered container must not remove the stored token, because the render in
		// the next line still reads the same text.
		mr.close();
		assertEquals("long text", CorbitMacroUtil.renderMacroString("%BUCKET[content]%", handler, null));
	}

	@Test
	public void listsAreRenderedPerItemAndDeduplicated() throws Exception {
		final HandlingTestHandler handler = new HandlingTestHandler();
		final BucketList<IBucketItem> lst = new BucketList<>();

		lst.add(new BucketString("a"));
		lst.add(new BucketString("b"));
		lst.add(new BucketString("a"));
		handler.setStrongBucketValue("lst", lst);
		// A plain ArrayList of Integers in the weak bucket, not a BucketList, so the duplicate
		// removal below is checked on both kinds of list.
		handler.setWeakBucketValue("numbers", new ArrayList<>(Arrays.asList(1, 2, 1)));
		// each pass renders the template again for the current item
		assertEquals("a!;b!;a!", CorbitMacroUtil.renderMacroString("%FOR_EACH_IN_LIST[lst,x,%BUCKET[x]%!]%%BUCKET_LIST[x,;]%", handler, null));
		// Removing duplicates renders nothing and keeps the first of each value in its place. So
		// a, b, a becomes a;b, and 1, 2, 1 becomes 1;2.
		assertEquals("a;b|1;2", CorbitMacroUtil.renderMacroString("%BUCKET_LIST_REMOVE_DUPLICATES[lst]%%BUCKET_LIST[lst,;]%|%BUCKET_LIST_REMOVE_DUPLICATES[numbers]%"
				+ "%BUCKET_LIST[numbers,;]%", handler, null));
	}

	@Test
	public void xpathListsAreCollectedInABucket() throws Exception {
		final HandlingTestHandler handler = new HandlingTestHandler();

		// Both XPath list macros render nothing themselves. XPATHLISTEL stores whole elements and
		// /text() stores their texts. A list read as a single BUCKET value renders as List with
		// its size, here 2.
		assertEquals("<b>1</b>;<b>2</b>|1;2|List[2]", CorbitMacroUtil.renderMacroString("%XPATHLISTEL[<a><b>1</b><b>2</b></a>,/a/b,el]%%BUCKET_LIST[el,;]%|"
				+ "%XPATHLIST[<a><b>1</b><b>2</b></a>,/a/b/text(),t]%%BUCKET_LIST[t,;]%|%BUCKET[t]%", handler, null));
		assertTrue(((MacroResultList) handler.getStrongBucketValue("el")).get(0) instanceof MacroResultElement);
		// A copy of the list still holds the items in order, so index 1 is the second text, 2.
		assertEquals("2", ((MacroResultList) ((MacroResultList) handler.getStrongBucketValue("t")).copy()).get(1).toString());
		// stored as XML, a list keeps its source, XPath and namespaces
		final Map<String, String> mapNS = new HashMap<>();

		mapNS.put("n", "urn:x");
		// The list goes through its XML element and BucketUtil.parse, and comes back as the same
		// class.
		final MacroResultXPathList lstLoaded = (MacroResultXPathList) BucketUtil.parse(BucketUtil.getElement(new MacroResultXPathList(
				new MacroResultContainer().addPart(new MacroResultString("<a/>")), new MacroResultContainer().addPart(new MacroResultString("/a")), mapNS, false)));
		assertEquals("<a/>|/a|{n=urn:x}", lstLoaded.getMacroSource() + "|" + lstLoaded.getMacroXPath() + "|" + lstLoaded.getNamespaces());
	}

	@Test
	public void bucketItemsAreStoredAsXmlAndReadBack() throws Exception {
		final MacroContainer mc = CorbitMacroUtil.parseMacroText("%F%_x");
		final IBucketItem item = BucketUtil.parse(BucketUtil.getElement(mc));
		final HandlingTestHandler handler = new HandlingTestHandler();
		final HandlingTestHandler handlerLoaded = new HandlingTestHandler();
		final BucketList<IBucketItem> lst = new BucketList<>();

		assertTrue(item instanceof MacroContainer);
		assertEquals("%F%_x", ((MacroContainer) item).toOriginalString(false));
		// Parsing the stored element back keeps the item's UID, while a copy gets a new one.
		assertEquals(mc.getBucketUID(), item.getBucketUID());
		assertNotEquals(mc.getBucketUID(), mc.copy().getBucketUID());
		// a handler's strong bucket, with a stored macro and a list, through its XML form
		lst.add(new BucketString("1"));
		lst.add(CorbitMacroUtil.parseMacroText("%UPPER[b]%"));
		handler.setStrongBucketValue("name", new BucketString("Ann"));
		handler.setStrongBucketValue("macro", mc);
		handler.setStrongBucketValue("list", lst);
		// formatXML reflows the stored XML, so the check also shows the strong bucket loads from
		// an indented form.
		handlerLoaded.setStrongBucketXML(se.obmevo.util.StringUtil.formatXML(handler.getStrongBucketXML()));
		assertEquals(new BucketString("Ann"), handlerLoaded.getStrongBucketValue("name"));
		// The stored macro is rendered again for the file given here, so %F% becomes report, the
		// name without its extension, giving report_x.
		assertEquals("report_x", CorbitMacroUtil.renderMacroString("%BUCKET[macro]%", handlerLoaded, new se.obmevo.corbit.common.FTFile("/in/report.pdf")));
		// The list item is stored as the parsed macro, not as its rendered text.
		assertEquals("%UPPER[b]%", ((MacroContainer) ((BucketList<?>) handlerLoaded.getStrongBucketValue("list")).get(1)).toOriginalString(false));
	}
}
