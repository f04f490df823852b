package se.obmevo.corbit.common.portfolio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Representation of the data stored in a catalog on the portfolio server.
 * 
 */
public class PortfolioCatalogModel extends APortfolioModel {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC VARIABLE
	////////////////////////////////////////////////////////////////////////////////////////////////

	private static final long serialVersionUID = 1L;

	public static final String P_FIELD_DEFINITIONS = "fieldDefinitions";

	private static final String P_IS_VERSIONING_ENABLED = "parameter-isVersioningEnabled";
	private static final String P_STORAGE_TYPE = "parameter-storageType";
	private static final String P_TAG_NAME = "tag-name";



	////////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBER VARIABLE
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * All field definitions of this catalog. Not for permanent storage! Transient!
	 */
	private transient List<PortfolioFieldDefModel> mlstFieldDef = null;



	////////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBER METHOD
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor following standard pattern.
	 */
	public PortfolioCatalogModel() {
		super();
		// P_FIELD_DEFINITIONS is not registered, because field definitions are held only in the
		// transient list. After deserialization that list is null and comes back empty.
		registeredProperties().addAll(Arrays.asList(new String[] { P_IS_VERSIONING_ENABLED, P_STORAGE_TYPE, P_TAG_NAME }));
	}

	/**
	 * Sets field definitions. Clears existing and only shallow copies the given list.
	 * 
	 * @param lst
	 */
	public void setFieldDefinitions(List<PortfolioFieldDefModel> lst)
	{
		// Clears before copying. Passing fieldDefinitions() itself therefore leaves the list
		// empty, and passing null clears all definitions.
		fieldDefinitions().clear();
		// Copies all items if not null
		if (lst != null) {
			fieldDefinitions().addAll(lst);
		}
		// Fired even when nothing changed. Listeners receive the live list, not a copy.
		firePropertyChange(P_FIELD_DEFINITIONS, null, fieldDefinitions());
	}

	/**
	 * Gets all field definition this this catalog.
	 * 
	 * @return list of all field definitions (created if null)
	 */
	public List<PortfolioFieldDefModel> fieldDefinitions()
	{
		if (mlstFieldDef == null) {
			mlstFieldDef = new ArrayList<PortfolioFieldDefModel>();
		}
		return mlstFieldDef;
	}

	/**
	 * @return The name of this catalog
	 */
	@Override
	public String getName()
	{
		// The catalog name is read from "tag-name" and is "" when unset.
		return getModelProperty(P_TAG_NAME, "");
	}

	/**
	 * Parses from JSON representation
	 * 
	 * @param json
	 *            source
	 */
	public static PortfolioCatalogModel parseFromJSON(JSONObject json)
	{
		return (PortfolioCatalogModel) PortfolioPropertyUtil.parseFromJSON((PortfolioCatalogModel) new PortfolioCatalogModel(), json);
	}

	/**
	 * Simplified XML representation of this object
	 * 
	 * @return XML
	 */
	public Element toSmallXML() throws IOException
	{
		return PortfolioPropertyUtil.toSmallXML(this, "catalog");
	}
}
