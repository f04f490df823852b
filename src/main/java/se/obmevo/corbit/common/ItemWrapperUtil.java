/*
 * Turns an XML root element into the matching item wrapper. The tag name picks the class, and the
 * new object then reads itself from the same element. The String overload finds the root element
 * first and then delegates.
 */
package se.obmevo.corbit.common;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.StringUtil;

/**
 * Creates item wrappers from their XML form.
 */
public class ItemWrapperUtil {

    public static IItemWrapper getItem(final String strXML) throws IOException {
        return getItem(StringUtil.getXMLRootElement(strXML));
    }

    /**
     * A null root element gives null without any parsing.
     */
    public static IItemWrapper getItem(final Element elRoot) throws IOException {
        IItemWrapper ret = null;
        if (elRoot != null) {
            if ("timer".equals(elRoot.getTagName())) {
                ret = new FTTimerObject();
            } else if ("EmailAttachment".equals(elRoot.getTagName())) {
                ret = new LEmailAttachment();
            } else if ("lemailData".equals(elRoot.getTagName())) {
                ret = new LEmailData();
            } else if ("lftpFile".equals(elRoot.getTagName())) {
                ret = new LFtpFile();
            } else if ("FTFile".equals(elRoot.getTagName())) {
                ret = new FTFile();
            } else if ("propertyModel".equals(elRoot.getTagName())
                    && elRoot.getAttribute("class").endsWith("PortfolioAssetModel")) {
                ret = new PortfolioAssetModel();
            } else if ("SourceItem".equals(elRoot.getTagName())) {
                ret = new SourceErrorItem();
            }
            // Any failure while reading is logged, not thrown, including an unmatched tag that
            // leaves ret null. An object whose fromXML threw is still returned in its partly
            // filled state.
            try {
                ret.fromXML(elRoot);
            } catch ( final Exception e) {
                try {
                    LUtil.log(Level.SEVERE, LUtil.logWrapCollapsible("Could not parse item wrapper XML", elRoot == null ? "-no xml-"
                            : LUtil.string2safeXMLLog(LUtil.formatXML(elRoot))), e);
                } catch ( final TransformerException e1) {
                    // Formatting the XML for the log can throw TransformerException; this fallback
                    // logs the original exception without the XML.
                    LUtil.log(Level.SEVERE, "Could not parse item wrapper XML (2)", e);
                }
            }
        }
        return ret;
    }

}
