/*
 * Holds one Portfolio field definition as string properties. The key prefix (parameter-, tag-,
 * array-) decides how PortfolioPropertyUtil reads each key from JSON and writes it to XML.
 * Parameters become XML attributes, tags become child elements, and arrays become a "-list"
 * element holding one child per item. The typed getters read the stored strings back and supply
 * defaults when a key is unset.
 */
package se.obmevo.corbit.common.portfolio;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class PortfolioFieldDefModel extends APortfolioModel {

	private static final long serialVersionUID = 1L;

	/**
	 * The prefix before the dash picks the mapping, and the part after it is the JSON key and XML
	 * name; for example "parameter-maxLength" is read from JSON key "maxLength".
	 */
	private static final String P_DEFAULT_VALUES = "array-defaultValues";
	private static final String P_HAS_PREDEFINED_VALUES = "parameter-hasPredefinedValues";
	private static final String P_IS_EMBEDDABLE = "parameter-isEmbeddable";
	private static final String P_IS_HIERARCHICAL = "parameter-isHierarchical";
	private static final String P_IS_MULTIVALUED = "parameter-isMultivalued";
	private static final String P_IS_SEARCHABLE = "parameter-isSearchable";
	private static final String P_IS_SORTABLE = "parameter-isSortable";
	private static final String P_IS_SYSTEM = "parameter-isSystem";
	private static final String P_MAX_LENGTH = "parameter-maxLength";
	private static final String P_NESTED_PREDEFINED_VALUES = "array-nestedPredefinedValues";
	private static final String P_PRECISION = "tag-precision";
	private static final String P_PREDEFINED_VALUES = "array-predefinedValues";
	private static final String P_SYSTEM_NAME = "tag-systemName";
	private static final String P_TYPE = "parameter-type";

	public PortfolioFieldDefModel() {
		super();

		// Registration is required because the JSON parser and the XML writer only visit keys in
		// registeredProperties(); an unregistered key is never filled or written.
		registeredProperties().addAll(Arrays.asList(
				P_DEFAULT_VALUES,
				P_HAS_PREDEFINED_VALUES,
				P_IS_EMBEDDABLE,
				P_IS_HIERARCHICAL,
				P_IS_MULTIVALUED,
				P_IS_SEARCHABLE,
				P_IS_SORTABLE,
				P_IS_SYSTEM,
				P_MAX_LENGTH,
				P_NESTED_PREDEFINED_VALUES,
				P_PRECISION,
				P_PREDEFINED_VALUES,
				P_SYSTEM_NAME,
				P_TYPE
		));
	}

	@Override
	public String getName() {
		// Unset gives an empty string, so toString also yields "" for a definition without a
		// system name.
		return getModelProperty(P_SYSTEM_NAME, "");
	}

	/**
	 * @return <code>true</code> if the field has multiple values
	 */
	public boolean isMultiValued() {
		// Only the exact string "true" counts, and a JSON boolean true is stored as "true" by the
		// parser's string concatenation.
		return "true".equals(getModelProperty(P_IS_MULTIVALUED, "false"));
	}

	/**
	 * @return the data type constant of this field
	 */
	public PortfolioFieldDefType getType() {
		// An unset type falls back to the string form of UNKNOWN's value before parsing.
		return PortfolioFieldDefType
				.parse(getModelProperty(P_TYPE, "" + PortfolioFieldDefType.UNKNOWN.getValue()));
	}

	/**
	 * Parse the property values of this class from the given <code>{@link org.json.JSONObject}.</code>
	 *
	 * @param json the JSON with the required data
	 */
	public static PortfolioFieldDefModel parseFromJSON(JSONObject json) {
		// Missing or malformed keys are skipped silently by the parser, so partial JSON leaves
		// those properties at their getter defaults.
		return (PortfolioFieldDefModel) PortfolioPropertyUtil.parseFromJSON(new PortfolioFieldDefModel(), json);
	}

	/**
	 * Create a small xml representation of this Property Field.
	 */
	public Element toSmallXML() throws IOException {
		// The root element is named "fieldDefinition".
		return PortfolioPropertyUtil.toSmallXML(this, "fieldDefinition");
	}

	@Override
	public String toString() {
		return getName();
	}
}
