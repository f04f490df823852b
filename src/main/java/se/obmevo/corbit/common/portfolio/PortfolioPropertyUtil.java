package se.obmevo.corbit.common.portfolio;

import java.io.IOException;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.core.APropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * Util methods related to extracting and compiling property data specific for Portfolio data exchange needs.
 */
public class PortfolioPropertyUtil {

	/**
	 * Create a Portfolio XML-compatible Asset name.
	 */
	public static String createXMLName(String strKey) {
		// strKey must not be null, since it is lower-cased first.
		String str = LUtil.string2safeXMLPropertyName(strKey.toLowerCase());

		/*
		 * Spaces and slashes are replaced with -, and repeated dashes are collapsed.
		 */
		str = str.replaceAll(" ", "-");
		str = str.replaceAll("/", "-");
		// "---" is replaced before "--", so a run of up to four dashes ends as one. For example "a
		// / b" becomes "a-/-b", then "a---b", then "a-b".
		str = str.replaceAll("---", "-");
		str = str.replaceAll("--", "-");

		// XML names cannot start with a dash, so "-a" becomes "_-a".
		if (str.startsWith("-")) {
			str = '_' + str;
		}
		return str;
	}

	/**
	 * Fills mod from json by its registered keys and returns the same mod. A missing or mistyped
	 * key only skips that key; the others are still read.
	 */
	public static APropertyModel parseFromJSON(APropertyModel mod, JSONObject json) {
		for (String str : mod.registeredProperties()) {
			try {
				if (str.startsWith("parameter-")) {
					/*
					 * Add the Portfolio specifications for field Parameters to the model.
					 *
					 * The generic get() is used instead of getString(), so numeric values are converted
					 * to their string form as well.
					 */
					mod.setModelProperty(str, json.get(str.substring("parameter-".length())) + "", false);
				}
				if (str.startsWith("tag-")) {
					/*
					 * Add the Portfolio specifications for field Tags to the model.
					 */
					mod.setModelProperty(str, json.get(str.substring("tag-".length())) + "", false);
				}
				/*
				 * Add the Portfolio specifications for string values list fields to the model.
				 */
				if (str.startsWith("array-")) {
					// Array items are stored under the key without the "array-" prefix, while
					// parameters and tags keep their prefix.
					JSONArray in = json.getJSONArray(str.substring("array-".length()));
					int count = in.length();
					for (int i = 0; i < count; i++) {
						mod.addToList(str.substring("array-".length()), in.get(i) + "");
					}
				}
			}
			catch (Exception e) {
				/*
				 * Ignore the exception and continue with parsing, since missing values cause JSONException.
				 */
			}
		}
		return mod;
	}

	/**
	 * Create the most basic Asset Field XML representation of this model.
	 */
	public static Element toSmallXML(APropertyModel mod, String strRootName) throws IOException {
		// Unset parameters and tags are left out. Every array key yields a "-list" element, which
		// is empty when its list has no items.
		Document doc = StringUtil.getEmptyDocument(strRootName);
		Element elRoot = doc.getDocumentElement();
		Element elTmp;
		Element elArray = null;
		String strK = null;
		String strTmp = null;

		try {
			for (String str : mod.registeredProperties()) {
				strK = str;
				strTmp = null;
				if (str.startsWith("parameter-")) {
					strTmp = mod.getModelProperty(str, null);
					if (strTmp != null) {
						elRoot.setAttribute(
								createXMLName(str.substring("parameter-".length())),
								strTmp);
					}
				}
				if (str.startsWith("tag-")) {
					strTmp = mod.getModelProperty(str, null);
					if (strTmp != null) {
						elTmp = doc.createElement(createXMLName(str.substring("tag-".length())));
						elTmp.appendChild(doc.createTextNode(strTmp));
						elRoot.appendChild(elTmp);
					}
				}
				/*
				 * Add the string values list fields of the model to the XML.
				 */
				if (str.startsWith("array-")) {
					// The list element name is used as it stands, while item names go through
					// createXMLName.
					elArray = doc.createElement(str.substring("array-".length()) + "-list");
					elRoot.appendChild(elArray);
					for (Object strItem : mod.getList(str.substring("array-".length()))) {
						elTmp = doc.createElement(createXMLName(str.substring("array-".length())));
						elTmp.appendChild(doc.createTextNode(strItem.toString()));
						elArray.appendChild(elTmp);
					}
				}
			}
			return elRoot;
		}
		catch (Exception e) {
			// Key and value are also logged as byte values, so characters that break the XML and
			// don't show in the log can still be seen. getBytes uses the platform default charset.
			byte[] arK = strK == null ? new byte[0] : strK.getBytes();
			byte[] arTmp = strTmp == null ? new byte[0] : strTmp.getBytes();
			String strK2 = "";
			String strTmp2 = "";
			int count = arK.length;
			for (int i = 0; i < count; i++) {
				strK2 = strK2
						+ (i == 0 ? "" : ", ")
						+ arK[i];
			}
			count = arTmp.length;
			for (int i = 0; i < count; i++) {
				strTmp2 = strTmp2
						+ (i == 0 ? "" : ", ")
						+ arTmp[i];
			}
			LUtil.log(Level.SEVERE,
					"Error creating Portfolio Asset XML, currently handling key <b>" + strK
							+ "</b> [" + strK2 + "]" +
							" with value <b>" + strTmp
							+ "</b> [" + strTmp2 + "]",
					e
			);
			// Wrapped so callers only handle the declared IOException; the cause is kept.
			throw new IOException(e);
		}
	}
}
