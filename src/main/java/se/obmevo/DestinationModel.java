/*
 * Holds an action's destination settings and converts them to and from a flat property map.
 * parseDestination prefers a single XML value stored under the destination key. Without one, it
 * falls back to older per-field keys and takes the first non-empty value for each field.
 * exportDestination always writes the XML form, so a destination read from legacy keys is saved
 * back in the newer form. The setters turn null into "", so the string getters never return null
 * and toXMLElement always writes all six elements.
 */
package se.obmevo;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.obmevo.util.StringUtil;

/**
 * Where an action puts its result: a root folder, a routing folder below it, a new file name
 * (each may hold macros), whether to keep the source folder structure and to overwrite, and a
 * local folder for safety copies. It is kept in the model properties under the key
 * "destinationXML" (after an optional prefix) as
 * <code>&lt;destination&gt;&lt;rootFolder/&gt;&lt;routingFolder/&gt;&lt;fileName/&gt;&lt;safetyLocalFolder/&gt;&lt;keepFolderStructure/&gt;&lt;overwrite/&gt;&lt;/destination&gt;</code>.
 */
public class DestinationModel {

	/** The key (after the prefix) of the destination XML */
	private static final String KEY_DESTINATION_XML = "destinationXML";

	/** Legacy keys of the root folder, in the order they are tried */
	private static final String[] LEGACY_ROOT = { "rootFolder", ".destinationRoot", "destinationFolder", "moveFileFolder", "copyFileFolder", "unzippedFolder", ".serverPath" };
	/** Legacy keys of the routing folder */
	private static final String[] LEGACY_ROUTING = { "routingFolder", "destinationRouting", ".destinationDynamic", ".subDestination" };
	/** Legacy keys of the file name change */
	private static final String[] LEGACY_NAME = { "nameChange", "fileNameChange", ".nameChange", ".fileName" };
	/** Legacy keys of the folder structure flag */
	private static final String[] LEGACY_KEEP = { "keepFolderStructure", "keepFolderStructure;" };

	/**
	 * All string fields start as "" and the setters keep them non-null, which toXMLElement and
	 * fromXMLElement rely on.
	 */
	private String mstrRootFolder = "";
	private String mstrRoutingFolder = "";
	private String mstrFileName = "";
	private String mstrSafetyLocalFolder = "";
	/**
	 * Both flags default to false when no key or element sets them.
	 */
	private boolean mfKeepFolderStructure;
	private boolean mfOverwrite;

	/**
	 * Writes the destination XML of the model into the map.
	 * 
	 * @param dest the destination
	 * @param mapOut the map to write into
	 * @param strPrefix put before the key, may be null
	 * @throws TransformerException if the XML cannot be formatted
	 * @throws IOException if the XML cannot be made
	 */
	public static void exportDestination(final DestinationModel dest, final Map<String, String> mapOut, final String strPrefix) throws TransformerException, IOException {
		// A null prefix means no prefix, matching how parseDestination reads the key. This makes
		// export followed by parse with the same prefix a round trip.
		mapOut.put((strPrefix == null ? "" : strPrefix) + KEY_DESTINATION_XML, StringUtil.formatXML(dest.toXMLElement()));
	}

	/**
	 * Returns the value of the first key, tried in array order, that is present and non-empty. For
	 * example, with prefix "p." and {p.rootFolder="", p.destinationFolder="/x"}, it returns "/x".
	 * It returns null when every key is absent or empty.
	 */
	private static String firstValue(final Map<String, String> mapProp, final String strPrefix, final String[] rgstrKey) {
		String strValue;

		for (final String strKey : rgstrKey) {
			strValue = mapProp.get(strPrefix + strKey);
			if (strValue != null && !strValue.isEmpty()) {
				return strValue;
			}
		}

		return null;
	}

	/**
	 * Reads the destination from model properties: from the destination XML when there is one
	 * (with a null prefix, any key ending in "destinationXML"), otherwise from the legacy keys.
	 * 
	 * @param mapProp the model properties
	 * @param strPrefix put before the keys, may be null
	 * @return the destination, empty when no key is set
	 * @throws XPathExpressionException not thrown here; declared as the callers catch it
	 * @throws IOException if the destination XML cannot be parsed
	 */
	public static DestinationModel parseDestination(final Map<String, String> mapProp, final String strPrefix) throws XPathExpressionException, IOException {
		// Keeps strPrefix itself unchanged, because a null prefix also turns on the wider search
		// below.
		final String strP = strPrefix == null ? "" : strPrefix;
		final DestinationModel dest = new DestinationModel();
		String strXML = mapProp.get(strP + KEY_DESTINATION_XML);

		// With no prefix given, any key ending in the destination key matches. The first match in
		// the map's iteration order wins.
		if (strXML == null && strPrefix == null) {
			for (final Map.Entry<String, String> entry : mapProp.entrySet()) {
				if (entry.getKey().endsWith(KEY_DESTINATION_XML)) {
					strXML = entry.getValue();
					break;
				}
			}
		}
		// A blank XML value counts as missing, so reading falls back to the legacy keys instead of
		// parsing empty text.
		if (strXML != null && !strXML.trim().isEmpty()) {
			dest.fromXMLElement(StringUtil.getXMLRootElement(strXML));
		}
		else {
			// Legacy lookup fills the fields one by one. The setters turn a null result from
			// firstValue into "", and the safety folder stays "".
			dest.setRootFolder(firstValue(mapProp, strP, LEGACY_ROOT));
			dest.setRoutingFolder(firstValue(mapProp, strP, LEGACY_ROUTING));
			dest.setFileName(firstValue(mapProp, strP, LEGACY_NAME));
			// Legacy flags accept "true" in any letter case. Anything else, including a missing
			// key, gives false.
			dest.setKeepFolderStructure("true".equalsIgnoreCase(firstValue(mapProp, strP, LEGACY_KEEP)));
			// Overwrite has a single legacy key, read directly without the firstValue search.
			dest.setOverwrite("true".equalsIgnoreCase(mapProp.get(strP + "overWrite")));
		}

		return dest;
	}

	/**
	 * Reads direct child elements only, and ignores text and other nodes between them. Fields
	 * whose element is missing keep their current values.
	 */
	private void fromXMLElement(final Element elRoot) {
		for (Node node = elRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				final String strValue = node.getTextContent();

				switch (node.getNodeName()) {
					case "rootFolder":
						setRootFolder(strValue);
						break;
					case "routingFolder":
						setRoutingFolder(strValue);
						break;
					case "fileName":
						setFileName(strValue);
						break;
					case "safetyLocalFolder":
						setSafetyLocalFolder(strValue);
						break;
					case "keepFolderStructure":
						// In the XML form, only the exact text "true" after trimming sets the
						// flag, so "TRUE" gives false. This matches what toXMLElement writes
						// through String.valueOf.
						setKeepFolderStructure("true".equals(strValue.trim()));
						break;
					case "overwrite":
						setOverwrite("true".equals(strValue.trim()));
						break;
					// Unknown elements are skipped, so extra tags do not stop the rest from
					// loading.
					default:
						break;
				}
			}
		}
	}

	/**
	 * @return the new file name (macro text), "" to keep the source name
	 */
	public String getFileName() {
		return mstrFileName;
	}

	public boolean getKeepFolderStructure() {
		return mfKeepFolderStructure;
	}

	public boolean getOverwrite() {
		return mfOverwrite;
	}

	/**
	 * @return the root folder (macro text), "" for the source folder
	 */
	public String getRootFolder() {
		return mstrRootFolder;
	}

	/**
	 * @return the folder below the root (macro text), "" for none
	 */
	public String getRoutingFolder() {
		return mstrRoutingFolder;
	}

	public void setFileName(final String str) {
		mstrFileName = str == null ? "" : str;
	}

	public void setKeepFolderStructure(final boolean f) {
		mfKeepFolderStructure = f;
	}

	public void setOverwrite(final boolean f) {
		mfOverwrite = f;
	}

	public void setRootFolder(final String str) {
		mstrRootFolder = str == null ? "" : str;
	}

	public void setRoutingFolder(final String str) {
		mstrRoutingFolder = str == null ? "" : str;
	}

	public void setSafetyLocalFolder(final String str) {
		mstrSafetyLocalFolder = str == null ? "" : str;
	}

	/**
	 * @return the destination as the root element of a new document
	 * @throws IOException if the document cannot be made
	 */
	public Element toXMLElement() throws IOException {
		// Builds a new document each time, so the returned element belongs to no other tree.
		// Callers adopt or format it.
		final Element elRoot = StringUtil.getEmptyDocument("destination").getDocumentElement();

		addElement(elRoot, "rootFolder", getRootFolder());
		addElement(elRoot, "routingFolder", getRoutingFolder());
		addElement(elRoot, "fileName", getFileName());
		// The safety folder has no getter and is written from the field directly.
		addElement(elRoot, "safetyLocalFolder", mstrSafetyLocalFolder);
		addElement(elRoot, "keepFolderStructure", String.valueOf(getKeepFolderStructure()));
		addElement(elRoot, "overwrite", String.valueOf(getOverwrite()));

		return elRoot;
	}

	/**
	 * Creates the child in the root's own document, as DOM requires, and appends it after the
	 * earlier children. This keeps the fixed element order.
	 */
	private static void addElement(final Element elRoot, final String strName, final String strValue) {
		final Element el = elRoot.getOwnerDocument().createElement(strName);

		el.setTextContent(strValue);
		elRoot.appendChild(el);
	}
}
