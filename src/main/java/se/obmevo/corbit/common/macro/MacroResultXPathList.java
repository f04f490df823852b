/*
 * Represents a list produced by applying an XPath expression, held as one macro, to XML text held
 * as another, with a prefix-to-URI namespace map. The list is not built up front: streamList
 * parses the source, evaluates the expression and pushes each selected node to a
 * MacroListStreamer. Each node is pushed as an element token or as formatted XML text, depending
 * on the returnElements flag. serializeValue and deserializeValue carry both macros, the flag, the
 * UID and the namespace map through a macroTokenXPathList element. The inner StreamEventListener
 * forwards hits to a streamer in the same two forms for event-driven evaluation.
 */
package se.obmevo.corbit.common.macro;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import jlibs.xml.sax.dog.NodeItem;
import jlibs.xml.sax.dog.expr.Expression;
import jlibs.xml.sax.dog.expr.InstantEvaluationListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.core.LUtil;
import se.obmevo.xml.common.NamespaceContextMap;

public class MacroResultXPathList extends AMacroResult implements IMacroList, Closeable {

	/**
	 * Forwards each match whose running index is at least the offset. Earlier matches are counted
	 * but not forwarded, so with offset 2 the third match is the first passed on, with index 2.
	 */
	private class StreamEventListener extends InstantEvaluationListener {

		public StreamEventListener(MacroListStreamer streamer, int iIndexOffset) {
			this.mstreamer = streamer;
			this.miIndexOffset = iIndexOffset;
		}

		public int getIterations() {
			return iIteratons;
		}

		public MacroListStreamer getMacroListStreamer() {
			return this.mstreamer;
		}

		public int getOffset() {
			return this.miIndexOffset;
		}

		@Override
		public void finishedNodeSet(Expression expression) {
		}

		@Override
		public void onNodeHit(Expression expression, NodeItem nodeItem) {
			// Once the streamer is inactive, hits are dropped without advancing either counter.
			if (!getMacroListStreamer().isActive()) {
				return;
			}

			miHitCount++;

			// Logs on hits 1, 101, 201 and so on, so long streams report progress without a line
			// per hit.
			if (miHitCount % 100 == 1) {
				getMacroListStreamer().log(Level.FINER,
						new StringBuilder().append("Streamer has ").append(miHitCount)
								.append(" hit(s), and counting...").toString());
			}

			if (iIteratons >= getOffset()) {
				if (isReturnElements()) {
					Element el = null;

					// Element mode casts the matched node to Element, so the expression must
					// select elements here.
					el = (Element) nodeItem.xml;
					getMacroListStreamer().iterate(iIteratons,
							AMacroResult.createElementToken(el));

					el = null;
				} else {
					String str = null;

					try {
						str = LUtil.formatXML((Node) nodeItem.xml);

						getMacroListStreamer().iterate(iIteratons,
								AMacroResult.createStringToken(str));
					} catch (TransformerException e) {
						getMacroListStreamer().log(Level.SEVERE, "Error on XPath hit", e);
					}

					str = null;
				}
			}

			// The index advances for every hit, including ones below the offset and ones that
			// failed to format, so indexes keep the positions of the matches.
			iIteratons++;
		}

		@Override
		public void onResult(Expression expression, Object result) {
			// Non-node results are passed on as their toString text and share the index counter
			// with node hits.
			if (iIteratons >= getOffset()) {
				getMacroListStreamer().iterate(iIteratons,
						AMacroResult.createStringToken(result.toString()));
			}

			iIteratons++;
		}

		private int miHitCount = 0;

		private int iIteratons = 0;

		private int miIndexOffset;

		private MacroListStreamer mstreamer;
	}

	private static final long serialVersionUID = 1L;

	public MacroResultXPathList() {
		super();
	}

	/**
	 * Keeps copy() of both macros. A null mapNS leaves the namespace map empty; otherwise its
	 * entries are added.
	 */
	public MacroResultXPathList(MacroResultContainer macroSource, MacroResultContainer macroXPath,
			Map<String, String> mapNS, boolean fReturnElements) {
		super();

		this.mmacroSource = macroSource.copy();
		this.mmacroXPath = macroXPath.copy();
		this.mfReturnElements = fReturnElements;

		if (mapNS != null) {
			getNamespaces().putAll(mapNS);
		}
	}

	@Override
	public MacroResultXPathList cloneImpl(int iOffset, int iLength) {
		// The clone depends only on the macros, namespaces and flag.
		MacroResultXPathList data = new MacroResultXPathList(getMacroSource().copy(),
				getMacroXPath().copy(), new HashMap<String, String>(getNamespaces()),
				isReturnElements());

		return data;
	}

	/**
	 * Reads what serializeValue writes. Each part is read in its own try block, so a failure is
	 * logged and the remaining parts are still read. A macro whose element is not found keeps its
	 * previous value.
	 */
	public void deserializeValue(Element elXML) {
		Element elTmp = null;
		NodeList lstNS = null;

		try {
			mstrUID = (String) LUtil.getXPathResult(elXML, "./@uid", null, XPathConstants.STRING);
		} catch (XPathExpressionException | IllegalArgumentException e) {
		}

		try {
			// SOURCE MACRO
			elTmp = (Element) LUtil.getXPathResult(elXML, "./macroSource/*[1]", null,
					XPathConstants.NODE);
			// Only the exact text "true" selects element mode; any other value leaves it false.
			mfReturnElements = "true".equals(LUtil.getXPathResult(elXML, "./@returnElements", null,
					XPathConstants.STRING));
		} catch (Exception e) {
			try {
				LUtil.log(Level.SEVERE,
						new StringBuilder()
								.append("Could not deserialize macro token XPath source macro<br />")
								.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML)))
								.toString(), e);
			} catch (TransformerException e1) {
				LUtil.log(Level.SEVERE, "Could not deserialize macro token XPath sourcemacro", e);
			}
		}

		if (elTmp != null) {
			mmacroSource = new MacroResultContainer();

			mmacroSource.deserializeValue(elTmp);
		}

		try {
			// Cleared so that a failed lookup cannot reuse the source element as the XPath macro.
			elTmp = null;
			// XPATH MACRO
			elTmp = (Element) LUtil.getXPathResult(elXML, "./macroXPath/*[1]", null,
					XPathConstants.NODE);
		} catch (Exception e) {
			try {
				LUtil.log(Level.SEVERE,
						new StringBuilder()
								.append("Could not deserialize macro token XPath xpath macro<br />")
								.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML)))
								.toString(), e);
			} catch (TransformerException e1) {
				LUtil.log(Level.SEVERE, "Could not deserialize macro token XPath xpath macro", e);
			}
		}

		if (elTmp != null) {
			mmacroXPath = new MacroResultContainer();

			mmacroXPath.deserializeValue(elTmp);
		}

		try {
			// NAMESPACE
			lstNS = (NodeList) LUtil.getXPathResult(elXML, "./namespace/ns", null,
					XPathConstants.NODESET);
		} catch (XPathExpressionException | IllegalArgumentException e) {
			if (LUtil.isLogging(Level.SEVERE)) {
				try {
					LUtil.log(Level.SEVERE,
							new StringBuilder()
									.append("Could not deserialize macro token XPath list namespaces<br />")
									.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML)))
									.toString(), e);
				} catch (TransformerException e1) {
					LUtil.log(Level.SEVERE,
							"Could not deserialize macro token XPath list namespaces", e);
				}
			}
		}

		int iM;

		// A failed namespace query leaves lstNS null, which gives zero iterations.
		iM = lstNS == null ? 0 : lstNS.getLength();
		for (int i = 0; i < iM; i++) {
			try {
				// Each ns element becomes one entry from its key to its value attribute. A
				// repeated key keeps the later value, and a failing item is logged and skipped.
				getNamespaces().put(
						(String) LUtil.getXPathResult((Element) lstNS.item(i), "./@key", null,
								XPathConstants.STRING),
						(String) LUtil.getXPathResult((Element) lstNS.item(i), "./@value", null,
								XPathConstants.STRING));
			} catch (Exception e) {
				if (LUtil.isLogging(Level.SEVERE)) {
					try {
						LUtil.log(
								Level.SEVERE,
								new StringBuilder()
										.append("Could not deserialize macro token XPath list namespace item<br />")
										.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML)))
										.toString(), e);
					} catch (TransformerException e1) {
						LUtil.log(Level.SEVERE,
								"Could not deserialize macro token XPath list namespace item", e);
					}
				}
			}
		}
	}

	@Override
	public AMacroResult get(int iIndex) {
		// not implemented
		return null;
	}

	public MacroResultContainer getMacroSource() {
		return mmacroSource;
	}

	public MacroResultContainer getMacroXPath() {
		return mmacroXPath;
	}

	/**
	 * Created on first use. The live map is returned, so changes made by callers alter this list's
	 * namespaces.
	 */
	public Map<String, String> getNamespaces() {
		if (mmapNS == null) {
			mmapNS = new HashMap<String, String>();
		}

		return mmapNS;
	}

	@Override
	protected int indexOfImpl(String strToken, int iOffset) {
		return -1;
	}

	@Override
	public boolean isReadableFromRAM() {
		return false;
	}

	public boolean isReturnElements() {
		return mfReturnElements;
	}

	@Override
	public boolean isStoredOnFile() {
		return false;
	}

	@Override
	public boolean isStreamedList() {
		return true;
	}

	@Override
	protected long lengthImpl() {
		return size();
	}

	public Element serializeValue() throws IOException {
		Document docXML = LUtil.getEmptyDocument("macroTokenXPathList");

		Element elNSItem = null;
		Element elTmp = null;

		docXML.getDocumentElement().setAttribute("uid", getBucketUID());
		docXML.getDocumentElement().setAttribute("returnElements",
				isReturnElements() ? "true" : "false");

		// iM is 1, so the macroSource, macroXPath and namespace children are built once.
		int iM = 1;

		for (int i = 0; i < iM; i++) {
			// SOURCE MACRO
			elTmp = docXML.createElement("macroSource");
			// adoptNode moves the element built by the macro's serializeValue into this document
			// so it can be appended.
			elTmp.appendChild(docXML.adoptNode(getMacroSource().serializeValue()));
			docXML.getDocumentElement().appendChild(elTmp);

			// XPATH MACRO
			elTmp = docXML.createElement("macroXPath");
			elTmp.appendChild(docXML.adoptNode(getMacroXPath().serializeValue()));
			docXML.getDocumentElement().appendChild(elTmp);

			// NAMESPACE
			elTmp = docXML.createElement("namespace");
			docXML.getDocumentElement().appendChild(elTmp);

			// One ns element per map entry, in the HashMap's iteration order.
			for (String strNS : getNamespaces().keySet()) {
				elNSItem = docXML.createElement("ns");
				elNSItem.setAttribute("key", strNS);
				elNSItem.setAttribute("value", getNamespaces().get(strNS));

				elTmp.appendChild(elNSItem);
			}
		}

		elNSItem = null;
		elTmp = null;

		return docXML.getDocumentElement();
	}

	@Override
	public int size() {
		// not implemented
		return 0;
	}

	/**
	 * Parses the source macro's text as XML and evaluates the XPath macro's text against its root,
	 * resolving prefixes through the namespace map. Returns the total match count, regardless of
	 * the offset: for 5 matches and offset 2 it passes indexes 2 to 4 and returns 5.
	 */
	@Override
	public int streamList(MacroListStreamer streamer, int iIndexOffset) throws Exception {
		Document docXML = null;
		Element elRoot = null;
		NodeList lst = null;
		NamespaceContext ns = null;

		docXML = LUtil.getXMLDocument(getMacroSource().toString(), true);
		elRoot = docXML.getDocumentElement();
		ns = new NamespaceContextMap(getNamespaces());

		lst = (NodeList) LUtil.getXPathResult(elRoot, getMacroXPath().toString(), ns,
				XPathConstants.NODESET);

		// Each hit goes to the streamer with a zero-based index. In element mode it is cast to
		// Element, so the expression must select elements; otherwise its XML text is passed on.
		for (int k = iIndexOffset, kM = lst == null ? 0 : lst.getLength(); k < kM; k++) {
			streamer.iterate(k, isReturnElements() ? AMacroResult.createElementToken((Element) lst.item(k)) : AMacroResult.createStringToken(LUtil.formatXML(lst.item(k))));
		}

		docXML = null;
		elRoot = null;
		ns = null;

		return lst == null ? 0 : lst.getLength();
	}

	@Override
	protected String toStringImpl(int iStart, int iEnd) {
		return new StringBuilder().append("XPathList[").append(size()).append("]").toString();
	}

	private Map<String, String> mmapNS = null;

	private MacroResultContainer mmacroSource = null;

	private MacroResultContainer mmacroXPath = null;

	private boolean mfReturnElements = false;

}
