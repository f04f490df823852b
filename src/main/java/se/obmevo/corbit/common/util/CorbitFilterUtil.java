/*
 * Converts a filter model's legacy flat properties into its current settings and restriction list.
 * The three old properties, ".ignoreInvisible", ".andor" and ".data", are checked independently,
 * and an empty default means that property is absent. Each property is removed once it has been
 * converted, so a second call leaves already converted parts alone. The ".data" block is parsed
 * into one map per restriction, and each map with an id becomes a FilterRestrictionModel. The new
 * restrictions are added to the model's "restrictionList" and then logged.
 */
package se.obmevo.corbit.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

public class CorbitFilterUtil {
    /**
     * Handle old models that had some parameters
     * 
     * The old data structure for restrictions for 'AWorkflowFilterModel' looked like
     * 
     * <name>.data#<restrictions xml data block>,<name>.andor#<true|false>,<name>.ignoreInvisible#<true|false>
     * 
     */
    public static void checkModelProperties(AWorkflowFilterModel nfps) {
        String strOld = null;

        strOld = nfps.getModelProperty(".ignoreInvisible", "");
        if (strOld.length() > 0) {
            // The flag is inverted: a stored "false" turns invisible handling on, and "true" or
            // any other text turns it off.
            nfps.setHandleInvisible("false".equals(strOld));
            nfps.removeModelProperty(".ignoreInvisible");
        }

        strOld = nfps.getModelProperty(".andor", "");
        if (strOld.length() > 0) {
            // Only the exact text "true" makes every restriction required; "false" or any other
            // value lets any one restriction match.
            nfps.setAllRestrictionsMustMatch("true".equals(strOld));
            nfps.removeModelProperty(".andor");
        }

        strOld = nfps.getModelProperty(".data", "");
        if (strOld.length() > 0) {
            nfps.log(Level.FINE, "Has old data xml:<br />" + StringUtil.xmlEscape(strOld));

            List<Map<String, String>> vrestrictions = null;
            try {
                // Wrapping the stored block in a root element lets a block of several sibling
                // restriction elements parse as one XML document.
                vrestrictions = LUtil.parseRestrictionData("<data>" + strOld + "</data>");
            } catch (XPathExpressionException | IllegalArgumentException e) {
                // The conversion ends here: the block stays, and no restrictions are added.
                LUtil.log(Level.WARNING,
                    "Error reading old restriction data: " + StringUtil.xmlEscape(strOld), e);
                return;
            }
            List<FilterRestrictionModel> lst = new ArrayList<FilterRestrictionModel>();
            FilterRestrictionModel modRestrict = null;
            String strID = null;
            String strValue = null;
            String strInvert = null;
            for (Map<String, String> maprestriction : vrestrictions) {
                strID = !maprestriction.containsKey("id")
                    ? null
                    : maprestriction.get("id");
                strValue = !maprestriction.containsKey("value")
                    ? null
                    : maprestriction.get("value");
                strInvert = !maprestriction.containsKey("invert")
                    ? null
                    : maprestriction.get("invert");

                // A restriction with no id is skipped, so it is neither converted nor logged.
                if (strID == null) {
                    continue;
                }

                nfps.log(Level.FINE,
                    "Checks restriction " + strID + " with value: " + StringUtil.xmlEscape(strValue));

                modRestrict = new FilterRestrictionModel();
                modRestrict.setRestrictionID(strID);
                try {
                    // If this conversion fails, the restriction is still added, with its id and
                    // invert flag but no value.
                    modRestrict.setValue(StringUtil.getXMLRootElement(strValue));
                } catch (IOException e) {
                    LUtil.log(Level.INFO,
                        "Error converting old restriction value: " + StringUtil.xmlEscape(strOld), e);
                }
                // The restriction is inverted only for the exact text "true", so a missing
                // "invert" key leaves it not inverted.
                modRestrict.setInvert("true".equals(strInvert));

                lst.add(modRestrict);
            }

            // The old block is removed only after parsing has succeeded. The restrictions are then
            // added in the order they were parsed.
            nfps.removeModelProperty(".data");
            for (FilterRestrictionModel modT : lst) {
                nfps.addToList("restrictionList", modT);
            }

            // This HTML list is built only for the debug log entry below and does not affect the
            // model.
            StringBuffer str = new StringBuffer();
            for (FilterRestrictionModel mod : lst) {
                str.append("<li>").append(mod.toHTMLString()).append("</li>");
            }

            nfps.log(Level.FINE, "Converted filter restriction list:<ul>" + str.toString() + "</ul>");
            try {
                nfps.log(
                    Level.FINE,
                    "Filter XML representation:<br />"
                        + StringUtil.xmlEscape(StringUtil.formatXML(nfps.toXML())));
            } catch (TransformerException | IOException e) {
            }

            str = null;
        }
    }
}
