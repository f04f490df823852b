package se.obmevo.corbit.common.obmevoDisplayAds;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a JSON configuration object into lists of brands and ad categories. setSource first adds
 * the "defaultBrand" object, flagged as default, and then each entry of "brands". It then adds one
 * category per entry in each "adTypeGroups" element's "childrenDetails", labelled with that
 * group's name. Brands keep their JSON object and read fields from it on demand.
 */
public class ObmevoDisplayAdsConfig {
	public static class Brand {
		private JSONObject mjson;
		private boolean mfDefault;
		public boolean mfTemp;
		
		/**
		 * Builds a brand that holds only a name and marks it temporary; String.valueOf turns a
		 * null name into the text null.
		 */
		public Brand(String strName) {
			mjson = new JSONObject().put("name", String.valueOf(strName));
			setTemporary(true);
		}
		public Brand(JSONObject json, boolean fDefault) {
			mfDefault = fDefault;
			mjson = json;
		}
		
		public String getDomainNamePattern() {
			return mjson.optString("domainNamePattern");
		}
		public String getHeaderLabel() {
			return mjson.optString("headerLabel");
		}
		public String getName() {
			return mjson.optString("name");
		}
		public Color getPrimaryColor() {
			String strClr = mjson.optString("primaryColor");
			if (strClr.isEmpty())

				return null;
			// Expects a #RRGGBB hex string and reads the three two-digit pairs after the first
			// character; e.g. #FF8000 gives red 255, green 128, blue 0, and a missing value gives
			// null.
			Color clr = Color.rgb(Integer.parseInt(strClr.substring(1, 3), 16), Integer.parseInt(strClr.substring(3, 5), 16), Integer.parseInt(strClr.substring(5, 7), 16));
			return clr;
		}
		public boolean isDefault() {
			return mfDefault;
		}
		public boolean isEmbedded() {
			// getBoolean throws a JSONException when embedded is missing or not a boolean, unlike
			// the opt readers above, which fall back to empty text.
			return mjson.getBoolean("embedded");
		}
		public boolean isTemporary() {
			return mfTemp;
		}
		public void setTemporary(boolean f) {
			mfTemp = f;
		}
		public String toString() {
			return getName() + (isTemporary() ? " (TEMP)" : "");
		}
	}
	public static class Category {
		private String mstrName;
		private String mstrGroup;
		private int miDID;
		public boolean mfTemp;
		public Category(String strGroup, int iDID, String strName) {
			mstrGroup = strGroup;
			miDID = iDID;
			mstrName = strName;
		}
		/**
		 * Categories are equal when their database IDs match, whatever their name or group, and
		 * hashCode returns that same ID so the two stay consistent.
		 */
		public boolean equals(Object o) {
			if (o instanceof Category && ((Category) o).getDatabaseID() == getDatabaseID())

				return true;
			return false;
		}
		public int hashCode() {
			return getDatabaseID();
		}
		public int getDatabaseID() {
			return miDID;
		}
		public String getGroup() {
			return mstrGroup;
		}
		public String getName() { return mstrName;		}
		public boolean isTemporary() {
			return mfTemp;
		}
		public void setTemporary(boolean f) {
			mfTemp = f;
		}
		public String toString() {
			return getName() + (isTemporary() ? " (TEMP)" : "");
		}
	}
	
	public List<Brand> mlstBrand;
	public List<Category> mlstCategory;
	public ObmevoDisplayAdsConfig(JSONObject json) {
		setSource(json);
	}
	public List<Brand> getBrands() {
		if (mlstBrand == null)

			mlstBrand = new ArrayList<Brand>();
		return mlstBrand;
	}
	public List<Category> getCategories() {
		if (mlstCategory == null)

			mlstCategory = new ArrayList<Category>();
		return mlstCategory;
	}
	/**
	 * Appends to the existing lists, so calling it again adds entries instead of replacing them.
	 */
	public void setSource(JSONObject json) {
		if (json.has("defaultBrand"))

			getBrands().add(new Brand(json.getJSONObject("defaultBrand"), true));
		JSONArray brands = json.optJSONArray("brands");
		if (brands != null) {
			int iI = 0, iM = brands.length();
			while (iI < iM)

				getBrands().add(new Brand(brands.getJSONObject(iI++), false));
		}
		JSONArray typeGroups = json.optJSONArray("adTypeGroups");
		JSONArray cat = null;
		String strGroupName = null;
		if (typeGroups != null) {
			int iI = 0, iM = typeGroups.length(), iC, iCM;
			while (iI < iM) {
				strGroupName = typeGroups.getJSONObject(iI).getString("name");
				cat = typeGroups.getJSONObject(iI).optJSONArray("childrenDetails");
				if (cat != null) {
					iC = 0; iCM = cat.length();
					while (iC < iCM)

						getCategories().add(new Category(strGroupName, cat.getJSONObject(iC).getInt("did"), cat.getJSONObject(iC++).getString("name")));
				}
				iI++;
			}
		}
	}
}
