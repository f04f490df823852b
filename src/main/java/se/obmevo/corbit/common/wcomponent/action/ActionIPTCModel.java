/*
 * Holds an IPTC action's list of header edits and the character encoding used for them, both as
 * model properties. checkModelPropertiesImpl moves older property layouts into the current keys.
 * The edit list moves from "xml-list.editList" to "xmllist-editList", and the dot-prefixed
 * encoding moves to "encoding". An XML "conversionMap-v2" is turned into IPTCInsertModel entries.
 * createListItem and getPropertyListClass both tie the editList key to IPTCInsertModel, so the
 * base class builds and types that list's elements. isDateConversionNeeded tells whether an IPTC
 * field looks like an eight-byte date field.
 */
package se.obmevo.corbit.common.wcomponent.action;

import com.imagero.reader.iptc.IptcEntryMetaI;

import java.util.List;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.IPTCEditOption;
import se.obmevo.corbit.common.IPTCInsertModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.ReadonlyList;
import se.obmevo.util.StringUtil;

public class ActionIPTCModel extends AWorkflowActionModel
{
    private static final long serialVersionUID = 1L;
    public static final String P_EDIT_LIST = "editList";
    public static final String P_ENCODING = "encoding";

    @Override
    protected void checkModelPropertiesImpl()
    {
        // The base class checks run before any old keys are moved.
        super.checkModelPropertiesImpl();
        String strOld = null;
        // moved the inserted iptc here in case of older structure
        strOld = getModelProperty("xml-list." + P_EDIT_LIST,
                "");
        if (strOld.length() > 0)
        {
            // An edit list already stored under the new key wins, because the old one is copied
            // only when the new key is empty. The old key is removed in both cases.
            if (getModelProperty("xmllist-" + P_EDIT_LIST, "").isEmpty())
            {
                setModelProperty("xmllist-" + P_EDIT_LIST,
                        strOld, false);
            }
            removeModelProperty("xml-list." + P_EDIT_LIST);
        }
        // moved character encoding property
        strOld = getModelProperty("." + P_ENCODING,
                "");
        if (strOld.length() > 0)
        {
            // setEncoding writes the value under the current key before the old dot-prefixed key
            // is removed.
            setEncoding(strOld);
            removeModelProperty("." + P_ENCODING);
        }
        // handle old structure:
        strOld = getModelProperty("." + "conversionMap-v2", "");
        if (strOld.length() > 0)
        {
            try
            {
                // Each IPTCConversionItem element in the old map gives a field number and an add
                // option as attributes, and the value as a child element.
                Element elRoot = StringUtil.getXMLRootElement(strOld);
                NodeList lst = (NodeList) StringUtil.getXPathResult(elRoot,
                        "//IPTCConversionItem",
                        null, XPathConstants.NODESET);
                String strField = null;
                String strValue = null;
                String strAddOption = null;
                // A null node list gives a count of zero, so the loop is skipped and the old key
                // is still removed.
                int iM = lst == null ? 0 : lst.getLength();
                for (int i = 0; i < iM; i++)
                {
                    strField = (String) StringUtil.getXPathResult(
                            (Element) lst
                            .item(i),
                            "./@field", null, XPathConstants.STRING);
                    strAddOption = (String) StringUtil.getXPathResult(
                            (Element) lst
                            .item(i),
                            "./@addOption", null, XPathConstants.STRING);
                    strValue = (String) StringUtil.getXPathResult((Element) lst
                            .item(i), "./value", null, XPathConstants.STRING);
                    // If the field attribute is not a number, Integer.parseInt throws. The catch
                    // below then logs the error and leaves conversionMap-v2 in place, while any
                    // items added before the failure stay in the list.
                    addToList(P_EDIT_LIST, new IPTCInsertModel(Integer.parseInt(strField),
                            strValue, IPTCEditOption.parse(strAddOption)));
                }
                removeModelProperty("." + "conversionMap-v2");
            } catch (Exception e)
            {
                log(Level.SEVERE,"Could not convert old IPTC conversion map to new list", e);
            }
        }
        strOld = null;
    }

    @Override
    protected Object createListItem(String strKey, String strIdentifier)
    {
        if (P_EDIT_LIST.equals(strKey))
        {
            return new IPTCInsertModel();
        } else
        {
            return super.createListItem(strKey, strIdentifier);
        }
    }

    @Override
    public void createPossibleErrors(List<WorkflowRuntimeError> lst)
    {
        lst.add(WorkflowRuntimeError.ALL);
        lst.add(WorkflowRuntimeError.FIRST_ERROR);
        lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
        lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
    }

    @Override
    public String getClassID()
    {
        return "system.action.iptc";
    }

    public ReadonlyList<IPTCInsertModel> getEdits()
    {
            // The raw cast gives the typed list. It works because getPropertyListClass maps this
            // key to IPTCInsertModel.
            return (ReadonlyList) getList(P_EDIT_LIST);
    }

    /**
     * Gets the encoding to use for all strings added to the IPTC headers of the
     * asset.
     *
     * @return The encoding to use for all strings added to the IPTC headers of
     * the
     * asset.
     * */
    public String getEncoding()
    {
        // UTF-8 is returned while no encoding has been set.
        return getModelProperty(P_ENCODING, "UTF-8");
    }

    @Override
    protected Class<?> getPropertyListClass(String strKey)
    {
        if (P_EDIT_LIST.equals(strKey))
        {
            return IPTCInsertModel.class;
        }
        return super.getPropertyListClass(strKey);
    }

    public static boolean isDateConversionNeeded(IptcEntryMetaI meta)
    {
        // A field named "Date Created" with a maximum size of 8 returns true, because the name
        // check is case-insensitive. The same name with a maximum size of 10, or a null meta,
        // returns false.
        if (meta != null && meta.getName().toLowerCase().indexOf("date") != -1
                && meta.getMaxSize() == 8L)
        {
                return true;
        } else
        {
                return false;
        }
    }

    public void setEncoding(String str)
    {
        setModelProperty(P_ENCODING, str, false);
    }

    @Override
    public boolean willRemoveOriginalItem()
    {
        return false;
    }
}
