/*
 * Tests the XML forms of handler trees, queue lists, item wrappers and station error actions
 * through FTUtil and ItemWrapperUtil. Each object is written out, parsed back and compared by UID,
 * object ID, class and the fields given at construction. A queue holds a connector pair and a
 * nested queue, so the parse must keep nesting and order. items gives one wrapper of each kind for
 * the item list round trip.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.StringUtil;

/**
 * Handler and queue trees, and the item wrappers inside them, through their XML forms.
 */
public class HandlingTreeTest {

	/**
	 * One wrapper of every kind, in a fixed order: the LFtpFile is at index 4, which a later
	 * assertion relies on.
	 */
	private static List<IItemWrapper> items() throws Exception {
		final PortfolioAssetModel asset = new PortfolioAssetModel();
		final SourceErrorItem error = new SourceErrorItem();
		final IItemWrapper email = ItemWrapperUtil.getItem("<lemailData object-id=\"m-1\"><subject>s</subject></lemailData>");
		final LEmailAttachment att = (LEmailAttachment) ItemWrapperUtil.getItem("<EmailAttachment object-id=\"a-1\" name=\"a.pdf\">/tmp/a.pdf</EmailAttachment>");

		asset.setObjectID("asset-1");
		error.setObjectID("error-1");
		return Arrays.asList(new FTTimerObject(), new FTFile("/in/a.pdf"), email, att, new LFtpFile("/ftp/b.txt", new JSONObject("{\"host\":\"127.0.0.1\"}")), asset, error);
	}

	@Test
	public void handlerAndQueueTreesKeepTheirParts() throws Exception {
		// The arguments are the item, the name, the error mode and the middle-log path; the nested
		// queue passes null for the last two.
		final ItemQueue queue = new ItemQueue(new FTFile("/in/a.pdf"), "queue", ErrorMode.SUSPEND, "/log/m.html");
		final ItemQueue queueSub = new ItemQueue(new FTTimerObject(), "sub", null, null);
		final ComponentConnectorPair ccp = new ComponentConnectorPair("viid-1", "out", "Action", "End");

		queueSub.addSubHandler(new ComponentConnectorPair("viid-2", "in", "Filter", ""));
		// The connector pair is added first and the nested queue second, which is the order the
		// parsed queue is read back in.
		queue.addSubHandler(ccp);
		queue.addSubHandler(queueSub);

		// Written with getHandler and parsed with parseHandler, giving a new tree.
		final ItemQueue queueBack = (ItemQueue) FTUtil.parseHandler(FTUtil.getHandler(queue));

		assertEquals(Arrays.asList(queue.getUID(), "queue", ErrorMode.SUSPEND, "/log/m.html", queue.getItem().getObjectID()),
				Arrays.asList(queueBack.getUID(), queueBack.getName(), queueBack.getErrorMode(), queueBack.getMiddleLog(), queueBack.getItem().getObjectID()));
		assertEquals(2, queueBack.subHandlers().size());
		final ComponentConnectorPair ccpBack = (ComponentConnectorPair) queueBack.subHandlers().get(0);

		assertEquals(Arrays.asList(ccp.getUID(), "viid-1", "out", "Action", "End"), Arrays.asList(ccpBack.getUID(), ccpBack.getComponentVIID(), ccpBack.getConnectorID(), ccpBack.getName(),
				ccpBack.getEndName()));
		final ItemQueue queueSubBack = (ItemQueue) queueBack.subHandlers().get(1);

		assertTrue(queueSubBack.getItem() instanceof FTTimerObject);
		assertEquals("viid-2", ((ComponentConnectorPair) queueSubBack.subHandlers().get(0)).getComponentVIID());
		// a list of queues
		final List<ItemQueue> lstBack = FTUtil.parseItemQueueList(StringUtil.formatXML(FTUtil.getItemQueueList(Arrays.asList(queue, queueSub))));

		// The parsed list keeps the order it was written in.
		assertEquals(Arrays.asList(queue.getUID(), queueSub.getUID()), Arrays.asList(lstBack.get(0).getUID(), lstBack.get(1).getUID()));
		// A null list writes an empty list, and that parses to zero queues.
		assertEquals(0, FTUtil.parseItemQueueList(StringUtil.formatXML(FTUtil.getItemQueueList(null))).size());
	}

	@Test
	public void itemWrappersAreMadeAgainFromTheirXml() throws Exception {
		final List<IItemWrapper> lst = items();
		// The whole list is written and parsed in one go; each item is also checked alone through
		// its own XML below.
		final List<IItemWrapper> lstBack = FTUtil.parseItemList(FTUtil.getItemList(lst));

		assertEquals(lst.size(), lstBack.size());
		for (int i = 0; i < lst.size(); i++) {
			final IItemWrapper item = ItemWrapperUtil.getItem(lst.get(i).toXML());

			// Class and object ID must both survive, so each kind of wrapper is matched by its XML
			// root tag.
			assertEquals(lst.get(i).getClass(), item.getClass());
			assertEquals(lst.get(i).getObjectID(), item.getObjectID());
			assertEquals(lst.get(i).getClass(), lstBack.get(i).getClass());
			assertEquals(lst.get(i).getObjectID(), lstBack.get(i).getObjectID());
		}
		assertEquals("/ftp/b.txt", ((LFtpFile) lstBack.get(4)).getFilePath());
		// an unknown root tag gives no item
		assertNull(ItemWrapperUtil.getItem("<unknown object-id=\"x\"/>"));
	}

	@Test
	public void stationErrorActionsAreListed() {
		final Map<String, List<String>> map = new LinkedHashMap<>();

		// A LinkedHashMap keeps the order E1, E2, E3 in the output.
		map.put("E1", Arrays.asList("A1", "A2"));
		map.put("E2", new ArrayList<>());
		map.put("E3", Collections.singletonList("A3"));
		// One element for each pair of error and action, so E1 gives two elements and E2, with no
		// actions, gives none.
		assertEquals("<errorActionList version=\"3\"><errorAction errorID=\"E1\" actionID=\"A1\" /><errorAction errorID=\"E1\" actionID=\"A2\" />"
				+ "<errorAction errorID=\"E3\" actionID=\"A3\" /></errorActionList>", FTUtil.parseStationErrorActions(map));
		// A null map still gives the empty list element with version 3.
		assertEquals("<errorActionList version=\"3\"></errorActionList>", FTUtil.parseStationErrorActions(null));
	}
}
