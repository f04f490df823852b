/*
 * Action model that keeps a list of plain string sources under the key sourceList. When properties
 * are checked, an older "sourceXMLList" XML value is converted into that list, but only if the new
 * list property is still empty, and the old property is then removed. The list hooks make each
 * entry a String with an empty identifier, and getSources reads the list back.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.ReadonlyList;
import se.obmevo.util.StringUtil;

public class ActionZipModel extends AWorkflowActionModel {
	
	public static final String P_SOURCE_LIST = "sourceList";

	private static final long serialVersionUID = 1L;

	@Override
	protected void checkModelPropertiesImpl() {
		super.checkModelPropertiesImpl();
		String strOld = null;
		strOld = this.getModelProperty("sourceXMLList", "");
		if(strOld.length() > 0) {
			// If a new list already exists, the old XML is dropped without being read.
			if(this.getModelProperty("xmllist-" + P_SOURCE_LIST, "").isEmpty()) {
				// has no list property, do convert old xml to list
				try {
					NodeList sourceNodes = (NodeList) StringUtil.getXPathResult(StringUtil.getXMLRootElement(strOld), "//sourceItem", null, XPathConstants.NODESET);
					int count = sourceNodes.getLength();
					for(int i = 0; i < count; i++) {
						// "./text()" read as a string gives the item's first text node; for
						// example, a sourceItem containing "/in" adds "/in", and an item with no
						// text adds "".
						this.addToList(P_SOURCE_LIST, (String)StringUtil.getXPathResult((Element)sourceNodes.item(i), "./text()", null, XPathConstants.STRING));
					}
				} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
					this.log(Level.SEVERE, "Could not convert old source XML to new list",e);
				}
			}
			// Runs even after a logged conversion failure, so the old XML is gone after that
			// check.
			this.removeModelProperty("sourceXMLList");
		}
		strOld = null;
	}
	@Override
	protected Object createListItem(String strKey, String strIdentifier) {
		if(P_SOURCE_LIST.equals(strKey)) {
			// New entries start as an empty string.
			return new String();
		}
		return super.createListItem(strKey, strIdentifier);
	}

	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.SOURCE_NOT_FOUND);
		lst.add(WorkflowRuntimeError.DESTINATION_NOT_FOUND);
		lst.add(WorkflowRuntimeError.DESTINATION_NOT_ACCESSIBLE);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID() {
		return "system.action.zip";
	}

	@Override
	protected String getListItemIdentifier(String strKey, Object item) {
		// Every source entry gets the same empty identifier.
		if(P_SOURCE_LIST.equals(strKey)) {
			return "";
		}
		return super.getListItemIdentifier(strKey, item);
	}

	@Override
	protected Class<?> getPropertyListClass(String strKey) {
		if(P_SOURCE_LIST.equals(strKey)) {
			return String.class;
		}
		return super.getPropertyListClass(strKey);
	}

	public ReadonlyList<String> getSources() {
		// The cast relies on getPropertyListClass mapping this key to String.
		return (ReadonlyList<String>)this.getList(P_SOURCE_LIST);
	}
	
	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}
}
