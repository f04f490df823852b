/*
 * Action model that keeps an ordered list of XMP edit items, each an XMPInsertModel, under the
 * list key editXMPList. When properties are checked, it moves two older stored forms into that
 * list: a raw list value under an "xml-list." key, and an "editMap" XML string that is parsed item
 * by item. The hooks createListItem and getPropertyListClass tell the base model to build
 * XMPInsertModel entries for that key, and getEdits reads them back.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.XMPEditOption;
import se.obmevo.corbit.common.XMPInsertModel;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.core.ReadonlyList;
import se.obmevo.util.StringUtil;

public class ActionXMPModel extends AWorkflowActionModel {
	
	public static final int[] EDIT_OPTION = new int[]{0, 1, 2};
	/**
	 * Key of the edit list; the base model stores the list itself under the property
	 * "xmllist-editXMPList".
	 */
	public static final String P_EDIT_LIST = "editXMPList";

	private static final long serialVersionUID = 1L;

	@Override
	protected void checkModelPropertiesImpl() {
		// Base checks run before the migrations below.
		super.checkModelPropertiesImpl();
		String strOld = null;
		//fix old property replace list item separator with list item type separator + xml 
		strOld = this.getModelProperty("xml-list." + P_EDIT_LIST, "");
		if(strOld.length() > 0) {
			// The old value is copied only when the new property is empty, so an existing list is
			// not overwritten; the old key is removed in both cases.
			if(this.getModelProperty("xmllist-" + P_EDIT_LIST, "").isEmpty()) {
				this.setModelProperty("xmllist-" + P_EDIT_LIST, strOld, false);
			}
			this.removeModelProperty("xml-list." + P_EDIT_LIST);
		}
		strOld = this.getModelProperty("editMap", "");
		// The "editMap" XML holds xmpEditItem elements anywhere below its root, and each one
		// becomes one list item.
		if(strOld.length() > 0) {
			XMPInsertModel mod = null;
			try {
				Element elRoot = StringUtil.getXMLRootElement(strOld);
				NodeList lst = (NodeList)StringUtil.getXPathResult(elRoot, "//xmpEditItem",null,XPathConstants.NODESET);
				String strProp = null;
				String strOption = null;
				String strValue = null;
				// A null node set counts as zero items, so nothing is added but the old property
				// is still logged and removed.
				int count = lst == null ? 0 : lst.getLength();
				for(int i = 0; i < count; i++) {
					strProp = (String)StringUtil.getXPathResult((Element)lst.item(i), "./@xmpProperty", null, XPathConstants.STRING);
					strOption = (String)StringUtil.getXPathResult((Element)lst.item(i), "./@addOption", null, XPathConstants.STRING);
					// An XPath STRING result is an empty string when the attribute or element is
					// absent, so these values are empty rather than null for missing parts.
					strValue = (String)StringUtil.getXPathResult((Element)lst.item(i), "./value", null, XPathConstants.STRING);
					mod = new XMPInsertModel();
					mod.setEditOption(XMPEditOption.parse(strOption));
					// The name is split at the first colon: "dc:title" gives property "title" and
					// the namespace URI the XMP manager maps to prefix "dc". With no colon, both
					// are empty strings.
					mod.setXMPProperty(strProp != null && !strProp.isEmpty() && strProp.indexOf(":") != -1 ? strProp.substring(strProp.indexOf(":") + 1) : "");
					mod.setXMPNamespace(strProp != null && !strProp.isEmpty() && strProp.indexOf(":") != -1 ? FTUtil.getXMPManager().getNamespaceURIForPrefix(strProp.substring(0,strProp.indexOf(":"))) : "");
					mod.setValue(strValue);
					this.addToList(P_EDIT_LIST, mod);
				}
				this.log(Level.FINE, "Has old edit xml:<br />" + StringUtil.xmlEscape(strOld));
				StringBuffer converted = new StringBuffer();
				// getEdits returns the whole list, so this log also shows any entries that were in
				// it before this conversion.
				for(XMPInsertModel item : this.getEdits()) {
					converted.append("<li>").append(item.toHTMLString()).append("</li>");
				}
				this.log(Level.FINE, "Converted edit list:<ul>" + converted.toString() + "</ul>");
				converted = null;
				// Reached only when nothing above threw; on failure "editMap" stays and a later
				// check tries again, keeping any items already added.
				this.removeModelProperty("editMap");
			}
			catch(Exception e) {
				this.log(Level.SEVERE, "Could not convert old edit map XML to new list",e);
			}
			mod = null;
		}
	}
	@Override
	protected Object createListItem(String strKey, String strIdentifier) {
		if(P_EDIT_LIST.equals(strKey)) {
			return new XMPInsertModel();
		}
		return super.createListItem(strKey, strIdentifier);
	}

	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID() {
		return "system.action.xmp";
	}

	public ReadonlyList<XMPInsertModel> getEdits() {
		// The cast relies on createListItem and getPropertyListClass mapping this key to
		// XMPInsertModel.
		return (ReadonlyList<XMPInsertModel>)this.getList(P_EDIT_LIST);
	}

	@Override
	protected Class<?> getPropertyListClass(String strKey) {
		if(P_EDIT_LIST.equals(strKey)) {
			return XMPInsertModel.class;
		}
		return super.getPropertyListClass(strKey);
	}
	
	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}
}
