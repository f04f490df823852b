/*
 * Holds the configuration of a PDF merge action whose only own setting is an ordered list of
 * source strings under P_SOURCE_LIST. When the model properties are checked, three older property
 * formats are converted into entries of that list and then removed. These are an older source
 * type, an XML source list parsed by FTCommonUtil, and an even older XML form read with XPath. The
 * list hooks make the base model create, identify and type the items of that list as plain
 * strings, and getSources returns it as a ReadonlyList.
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
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.ReadonlyList;
import se.obmevo.util.StringUtil;

public class ActionPDFMergeModel extends AWorkflowActionModel
{
    private static final long   serialVersionUID = 1L;

    /** Merge sources, list of Strings */
    public static final String  P_SOURCE_LIST   = "sourceList";


    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#checkModelPropertiesImpl()
     */
    @Override
    protected void checkModelPropertiesImpl()
    {
        // Old property "sourceType", read before the base class moves it to the action source and
        // removes it
        String strOld = this.getModelProperty("sourceType", "");

        // After this call getActionSource reflects the old type, which the switch below reads.
        super.checkModelPropertiesImpl();

        // Below we just move the old entries to the new location
        if (!strOld.isBlank() )
        {
            // Convert old entry
            switch (this.getActionSource().getSourceType() )
            {
                case DEFAULT:
                {
                    // The placeholder text is stored as is and is not resolved here.
                    this.addToList(P_SOURCE_LIST, "%FILE_PARENT_PATH%");
                }
                break;

                case EXTERNAL_FILE:
                {
                    this.addToList(P_SOURCE_LIST, this.getActionSource().getExternalFilePath() );
                }
                break;

                default:
                {
                    // Nothing to convert
                }
            }
            // Remove old property
            this.removeModelProperty("sourceType");
        }

        // Old property "sourceXMLList"
        strOld = this.getModelProperty("sourceXMLList", "");
        if (!strOld.isBlank() )
        {
            try
            {
                // Parsed entries are appended in order after any entry added from sourceType.
                for (final String strEntry : FTCommonUtil.parseSourceList(strOld) )
                {
                    this.addToList(P_SOURCE_LIST, strEntry);
                }
            }
            catch (XPathExpressionException | IllegalArgumentException | IOException e)
            {
                // On a parse failure the stack trace is printed, and the old property is still
                // removed below, so its content is not kept.
                e.printStackTrace();
            }
            this.removeModelProperty("sourceXMLList");
        }

        // Old old property PDFMerge.sourceXMLList
        strOld = this.getModelProperty("PDFMerge.sourceXMLList", "");
        if (!strOld.isBlank() )
        {
            try
            {
                Element elRoot = StringUtil.getXMLRootElement(strOld);

                // Selects every pdfMergeSource element at any depth; the string value of each
                // becomes a list entry.
                NodeList lst = (NodeList) StringUtil.getXPathResult(elRoot, "//pdfMergeSource", null, XPathConstants.NODESET);

                String  strValue  = null;
                // A null XPath result is treated as zero entries, so the loop does not run.
                int     iM        = (lst == null) ? 0 : lst.getLength();

                for (int i = 0; i < iM; i++)
                {
                    strValue = (String) StringUtil.getXPathResult((Element) lst.item(i), ".", null, XPathConstants.STRING);
                    this.addToList(P_SOURCE_LIST, strValue);
                }

                elRoot      = null;
                lst         = null;
                strValue    = null;

                // The removal is inside the try, so if parsing fails the old property stays and
                // the failure is logged, unlike the sourceXMLList case above.
                this.removeModelProperty("PDFMerge.sourceXMLList");
            }
            catch (final Exception e)
            {
                this.log(Level.SEVERE, "Could not convert old source XML to new list", e);
            }
        }

        strOld = null;
    }

    @Override
    protected Object createListItem(final String strKey, final String strName)
    {
        if (P_SOURCE_LIST.equals(strKey) )
        {
            // New items of the source list start as empty strings.
            return new String();
        }
        return super.createListItem(strKey, strName);
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#createPossibleErrors(java.util.List)
     */
    @Override
    public void createPossibleErrors(final List<WorkflowRuntimeError> lst)
    {
        lst.add(WorkflowRuntimeError.ALL);
        lst.add(WorkflowRuntimeError.FIRST_ERROR);
        lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
        lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#getClassID()
     */
    @Override
    public String getClassID()
    {
        return "system.action.pdfMerge";
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#getListItemIdentifier(java.lang.String, java.lang.Object)
     */
    @Override
    protected String getListItemIdentifier(final String strKey, final Object item)
    {
        if (P_SOURCE_LIST.equals(strKey) )
        {
            // No identifier
            return "";
        }
        return super.getListItemIdentifier(strKey, item);
    }

    /**
     * Tells the base model that the source list holds String items; other keys are left to the
     * base class.
     */
    @Override
    protected Class<?> getPropertyListClass(final String strKey)
    {
        if (P_SOURCE_LIST.equals(strKey) )
        {
            return String.class;
        }
        return super.getPropertyListClass(strKey);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ReadonlyList<String> getSources()
    {
        // Raw cast of the base list to strings. It relies on the hooks above making every item
        // under this key a String.
        return (ReadonlyList) this.getList(P_SOURCE_LIST);
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#willRemoveOriginalItem()
     */
    @Override
    public boolean willRemoveOriginalItem()
    {
        // Returns false, so the merged sources are declared to be kept.
        return false;
    }

}
