package se.obmevo.corbit.common.portfolio;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.core.LUtil;
import se.obmevo.core.ReadonlyList;
import se.obmevo.util.StringUtil;

/**
 * Representation of the data stored in a asset on the portfolio server.
 * 
 */
public class PortfolioAssetModel extends APortfolioModel implements IItemWrapper {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC VARIABLE
	////////////////////////////////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 1L;

	private static transient SimpleDateFormat msdf = null;
	private static transient SimpleDateFormat msdf2 = null;

	private static final String PREFIX_ARRAY_ATTRIBUTE = "arrayAttribute-";
	private static final String PREFIX_ATTRIBUTE = "attribute-";

	private static final String P_FIELD_DEFINITION_ID_LIST = "fieldDefinitionIDList";

	private static final String P_CATALOG_ID = "parameter-catalogID";
	private static final String P_OBJECT_ID = "objectID";



	////////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBER VARIABLE
	////////////////////////////////////////////////////////////////////////////////////////////////

	private transient Map<String, PortfolioFieldDefModel> mmapFieldDef = null;



	////////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBER METHOD
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor following standard pattern.
	 */
	public PortfolioAssetModel() {
		super();
		registeredProperties().add(P_OBJECT_ID);
	}

	/**
	 * Creates a new item to the given list key.
	 * 
	 * @see se.obmevo.core.APropertyModel#createListItem(java.lang.String, java.lang.String)
	 */
	@Override
	protected Object createListItem(String strKey, String strIdentifier)
	{
		// Must stay in step with getPropertyListClass, which declares String for the same keys.
		if (P_FIELD_DEFINITION_ID_LIST.equals(strKey)) {
			return new String();
		} else if (strKey.startsWith(PREFIX_ARRAY_ATTRIBUTE)) {
			return new String();
		} else {
			return super.createListItem(strKey, strIdentifier);
		}
	}

	/**
	 * Tells whether two assets are equal.
	 * 
	 * @see se.obmevo.core.APropertyModel#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		// Only the ID is compared. Two assets with no ID both yield "" and so compare equal.
		if (o != null && o instanceof PortfolioAssetModel) {
			if (((PortfolioAssetModel) o).getID().equals(getID())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return getID().hashCode();
	}

	/**
	 * Gets the field definitions for this asset.
	 * 
	 * @return field definitions, null if not available
	 */
	public Map<String, PortfolioFieldDefModel> fieldDefinitions()
	{
		// The map is keyed by field name, not ID. IDs missing from the PortfolioUtil cache are
		// skipped without notice.
		if (mmapFieldDef == null) {
			mmapFieldDef = new HashMap<String, PortfolioFieldDefModel>();
			PortfolioFieldDefModel fd = null;
			for (String strID : fieldDefinitionIDs()) {
				fd = PortfolioUtil.getCachedFieldDefinition(strID);
				if (fd != null) {
					mmapFieldDef.put(fd.getName(), fd);
				}
			}
			// An empty result is reset to null, so callers see null and the next call tries the
			// build again, for example once the cache has been filled.
			if (mmapFieldDef.isEmpty()) {
				mmapFieldDef = null;
			}
		}
		return mmapFieldDef;
	}

	/**
	 * Gets all field definitions for this asset.
	 * 
	 * @return list or IDs, null if there is none
	 */
	public ReadonlyList<String> fieldDefinitionIDs()
	{
		return (ReadonlyList) getList(P_FIELD_DEFINITION_ID_LIST);
	}

	/**
	 * @return CatalogID
	 */
	public String getCatalogID()
	{
		return getModelProperty(P_CATALOG_ID, "");
	}

	/**
	 * @return SDF for date format
	 */
	private static SimpleDateFormat getDateFormat()
	{
		if (msdf == null) {
			// X accepts an ISO 8601 offset or the letter Z as a zone.
			msdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
		}
		return msdf;
	}

	/**
	 * @return SDF for date format with literal 'Z'
	 */
	private static SimpleDateFormat getDateFormat2()
	{
		if (msdf2 == null) {
			// Here 'Z' is literal text, not a zone, so the parsed time is read in the JVM default
			// time zone.
			msdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		}
		return msdf2;
	}

	/**
	 * @see se.obmevo.IItem#fromXML(org.w3c.dom.Element)
	 */
	@Override
	public void fromXML(Element el) throws XPathExpressionException, IllegalArgumentException
	{
		setXML(el);
	}

	/**
	 * @return FileName
	 */
	public String getFileName()
	{
		String str = (String) getValueForField("Filename");
		return str == null ? "" : str;
	}

	/**
	 * @see se.obmevo.IItem#getLastModified()
	 */
	@Override
	public long getLastModified()
	{
		long lMod = 0;
		try {
			// Any failure, including a missing field whose value is null, falls through to the
			// second pattern. If both fail, 0 is returned and a warning is logged.
			lMod = getDateFormat().parse((String) getValueForField("Last Modified")).getTime();
		} catch (Exception e) {
			try {
				lMod = getDateFormat2().parse((String) getValueForField("Last Modified")).getTime();
			} catch (Exception e2) {
				LUtil.log(Level.WARNING, "Could not parse modification time for asset (" + getValueForField("Last Modified") + ")", e2);
			}
		}
		return lMod;
	}

	/**
	 * @see se.obmevo.IItem#getLength()
	 */
	public long getLength()
	{
		long lSize = 0;
		try {
			// Only plain decimal digits parse. Anything else, including "" or null for a missing
			// field, leaves the size at 0.
			lSize = Long.parseLong((String) getValueForField("File Size"));
		} catch (Exception e) {
			// size stays 0 if not available
		}
		return lSize;
	}

	/**
	 * @param fieldDef
	 *            Model based on field
	 * @return Key used for model
	 */
	private String getModelKey(PortfolioFieldDefModel fieldDef)
	{
		if (fieldDef.isMultiValued()) {
			// Example: a multi-valued field "Keywords" whose type value is t gives
			// "arrayAttribute-t-Keywords". A change in type or multi-valued flag therefore points
			// at a different key, and stored values are no longer found.
			return PREFIX_ARRAY_ATTRIBUTE + fieldDef.getType().getValue() + "-" + fieldDef.getName();
		} else {
			return PREFIX_ATTRIBUTE + fieldDef.getType().getValue() + "-" + fieldDef.getName();
		}
	}

	/**
	 * @see se.obmevo.core.APropertyModel#getName()
	 */
	@Override
	public String getName()
	{
		return getFileName();
	}

	/**
	 * @see se.obmevo.IItem#getObjectID()
	 */
	@Override
	public String getObjectID()
	{
		// Falls back to the portfolio ID when no separate object ID is stored. setObjectID writes
		// both.
		return getModelProperty(P_OBJECT_ID, getID());
	}

	/**
	 * Return type of given key
	 * 
	 * @see se.obmevo.core.APropertyModel#getPropertyListClass(java.lang.String)
	 */
	@Override
	protected Class<?> getPropertyListClass(String strKey)
	{
		if (P_FIELD_DEFINITION_ID_LIST.equals(strKey)) {
			return String.class;
		} else if (strKey.startsWith(PREFIX_ARRAY_ATTRIBUTE)) {
			return String.class;
		} else {
			return super.getPropertyListClass(strKey);
		}
	}

	/**
	 * Gets the value for a given field.
	 * 
	 * @param strField
	 *            field
	 * @return value (Object) or null if not
	 */
	public Object getValueForField(String strField)
	{
		Map<String, PortfolioFieldDefModel> mapFD = fieldDefinitions();
		if (mapFD != null) {
			return getValueForField(mapFD.get(strField));
		} else {
			return null;
		}

	}

	/**
	 * Gets the value for a given field.
	 * 
	 * @param fd
	 *            field definition
	 * @return value (Object) or null if not
	 */
	public Object getValueForField(PortfolioFieldDefModel fd)
	{
		if (fd == null) {
			return null;
		}

		if (fd.isMultiValued()) {
			// A new list is built on every call, with every stored item cast to String.
			List<String> lst = new ArrayList<String>();
			for (Object item : getList(getModelKey(fd))) {
				lst.add((String) item);
			}
			return lst;
		} else {
			return getModelProperty(getModelKey(fd), "");
		}
	}

	/**
	 * @see se.obmevo.IItem#isWeakReference()
	 */
	@Override
	public boolean isWeakReference()
	{
		return false;
	}

	/**
	 * Whenever new field definition IDs are set, the cached field definition map is reset to null
	 * 
	 * @see se.obmevo.core.APropertyModel#modelPropertySet(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates)
	{
		// The cached map is derived from this ID list, so it is dropped and rebuilt on the next
		// fieldDefinitions call.
		if (strKey.equals(P_FIELD_DEFINITION_ID_LIST)) {
			mmapFieldDef = null;
		}
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
	}

	/**
	 * Parses object properties from given JSON.
	 * 
	 * @param json
	 *            source
	 * @param strCatalogID
	 *            parent catalog
	 * @param lstFieldDef
	 *            all attached field definitions
	 */
	public static PortfolioAssetModel parseFromJSON(JSONObject json, String strCatalogID, List<PortfolioFieldDefModel> lstFieldDef)
	{
		PortfolioAssetModel data = (PortfolioAssetModel) PortfolioPropertyUtil.parseFromJSON((PortfolioAssetModel) new PortfolioAssetModel(), json);
		List<String> lst = new ArrayList<String>();

		data.setCatalogID(strCatalogID);

		// Parsera attribut
		JSONObject jsonAttributes = json.getJSONObject("attributes");

		for (PortfolioFieldDefModel fd : lstFieldDef) {
			// Every definition's ID is recorded, even when the JSON has no value for that field.
			lst.add(fd.getID());
			if (jsonAttributes.has(fd.getName())) {
				data.parseFromJSON(fd, jsonAttributes);
			}
		}
		data.setList(P_FIELD_DEFINITION_ID_LIST, lst);
		return data;
	}

	/**
	 * Parses object properties from given JSON.
	 */
	private void parseFromJSON(PortfolioFieldDefModel fieldDef, JSONObject json)
	{
		// Every type listed takes the same path. Any type not listed is skipped and its value is
		// not stored.
		switch (fieldDef.getType()) {
			case BOOLEAN:
			case DATETME:
			case DECIMAL:
			case GEOJSON:
			case GEOPOINT:
			case NUMBER:
			case PICTURE:
			case STRING:
			case TEXTBLOCK:
			case UNKNOWN:
			case URL:
				parseFromJSON(fieldDef, json, "");
				break;
			default:
				break;
		}
	}

	/**
	 * Parses object properties from given JSON.
	 */
	private void parseFromJSON(PortfolioFieldDefModel fieldDef, JSONObject json, String strNN)
	{
		String strValue = null;
		if (fieldDef.isMultiValued()) {
			try {
				// Values are expected as JSON arrays, even for single-valued fields. A missing or
				// non-array value throws and is ignored, leaving the property unset.
				JSONArray jsonArray = json.getJSONArray(fieldDef.getName());
				int iM = jsonArray.length();
				for (int i = 0; i < iM; i++) {
					// Concatenating with "" turns numbers and booleans into their text form, and
					// JSONObject.NULL becomes "null".
					addToList(getModelKey(fieldDef), "" + jsonArray.get(i));
				}
				jsonArray = null;
			} catch (Exception e) {
				// There is no array!
			}
		} else {
			try {
				JSONArray jsonArray = json.getJSONArray(fieldDef.getName());
				// Only the first element is kept. An empty array throws, so the property stays
				// unset.
				strValue = "" + jsonArray.get(0);
				if (fieldDef.getName().toLowerCase().endsWith("path")) {
					// Applies to names ending in "path" in any letter case. For example, "a:b:c"
					// becomes "a/b/c".
					strValue = strValue.replaceAll(":", "/");
				}
				setModelProperty(getModelKey(fieldDef), strValue, false);
				jsonArray = null;
			} catch (Exception e) {
				// There is no array!
			}
		}
		strValue = null;
	}

	/**
	 * @param strCatalogID
	 *            catalogID
	 */
	public void setCatalogID(String strCatalogID)
	{
		setModelProperty(P_CATALOG_ID, strCatalogID, false);
	}

	/**
	 * @see se.obmevo.IItem#setObjectID(java.lang.String)
	 */
	@Override
	public void setObjectID(String strID)
	{
		setID(strID);
		setModelProperty(P_OBJECT_ID, strID, false);
	}

	/**
	 * Simplified XML representation of this object
	 * 
	 * @return XML
	 */
	public Element toSmallXML() throws IOException
	{
		Element elRoot = PortfolioPropertyUtil.toSmallXML(this, "asset");

		Map<String, PortfolioFieldDefModel> mapFD = fieldDefinitions();
		if (mapFD != null) {
			// HashMap iteration order is unspecified, so the order of child elements may differ
			// between runs.
			for (PortfolioFieldDefModel fieldDef : mapFD.values()) {
				toSmallXML(fieldDef, elRoot);
			}
		}

		// CatID
		Element elCatID = elRoot.getOwnerDocument().createElement("catalog-id");
		// Added after the field elements, with "" when no catalog ID is set.
		elCatID.appendChild(elRoot.getOwnerDocument().createTextNode(getCatalogID()));
		elRoot.appendChild(elCatID);
		elCatID = null;

		return elRoot;
	}

	/**
	 * Adds the value of the given field to the XML, as attribute or child tag depending on type.
	 * 
	 * @param fieldDef
	 * @param elRoot
	 * @throws IOException
	 */
	private void toSmallXML(PortfolioFieldDefModel fieldDef, Element elRoot) throws IOException
	{
		String strKeyXML = PortfolioPropertyUtil.createXMLName(fieldDef.getName());
		String strValue = null;
		Element elTmp = null;
		if (fieldDef.isMultiValued()) {
			ReadonlyList<Object> lst = getList(getModelKey(fieldDef));
			Element elArray = null;
			// The wrapper element is written even when the list is empty.
			elArray = elRoot.getOwnerDocument().createElement(strKeyXML + "-list");
			elRoot.appendChild(elArray);
			for (Object strItem : lst) {
				elTmp = elRoot.getOwnerDocument().createElement(strKeyXML);
				elTmp.appendChild(elRoot.getOwnerDocument().createTextNode(strItem.toString()));
				elArray.appendChild(elTmp);
			}
			lst = null;
			elArray = null;
		} else {
			// A null default means an unset field writes nothing, while a stored "" still produces
			// an attribute or element.
			strValue = getModelProperty(getModelKey(fieldDef), null);
			if (strValue != null) {
				switch (fieldDef.getType()) {
					case BOOLEAN:
					case DATETME:
					case DECIMAL:
					case NUMBER:
					case UNKNOWN:
					case URL:
						// Scalar values become attributes on the root element. The text-like types
						// below become child elements instead.
						elRoot.setAttribute(strKeyXML, strValue); // Set as kind of extra attribute
						break;
					case GEOJSON:
					case GEOPOINT:
					case PICTURE:
					case STRING:
					case TEXTBLOCK:
						// Should set as an extra tag
						try {
							elTmp = elRoot.getOwnerDocument().createElement(strKeyXML);
							elTmp.appendChild(elRoot.getOwnerDocument().createTextNode(strValue));
							elRoot.appendChild(elTmp);
						} catch (Exception e) {
							LUtil.log(Level.SEVERE, "Could not create xml tag for <b>" + StringUtil.htmlEscape(strKeyXML) + "</b>", e);
						}
						break;
					default:
						break;
				}
			}
		}
		strKeyXML = null;
		strValue = null;
		elTmp = null;
	}

	/**
	 * @see se.obmevo.core.APropertyModel#toString()
	 */
	@Override
	public String toString()
	{
		return "Asset:" + getID();
	}
}
