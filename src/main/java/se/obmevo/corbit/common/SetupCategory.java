/*
 * Lists setup categories, each tied to the exact string that parse maps back to it; parse compares
 * case-sensitively and returns null when nothing matches, including for null input.
 */
package se.obmevo.corbit.common;

public enum SetupCategory {
	CARGO_SERVER("CargoServer"),
	EXTERNAL_TOOL("externalTool"),
	GAM_SERVER("GAMServer"),
	IPTC("IPTC"),
	PORTFOLIO_SERVER("PortfolioServer"),
	SMTP("SMTP"),
	SYSTEM_BUCKET("systemBucket"),
	USER("user"),
	WORKFLOW_COMPONENT("workflowComponent"),
	WORKFLOW("workflow"),
	XMP("XMP")
	;

	private String mstrValue;
	
	public static SetupCategory parse(String strValue) {
		for (SetupCategory data:SetupCategory.values()) {
			if (data.getValue().equals(strValue)) {
				return data;
			}
		}
		
		return null;
	}
	
	SetupCategory(String strValue) {
		this.mstrValue = strValue;
	}
	
	public String getValue() {
		return this.mstrValue;
	}
}
