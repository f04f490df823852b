/*
 * Renders the value of a named XMP definition read from a file's XMP data. The file comes from the
 * second parameter when there are exactly two; otherwise calculateLocalFile supplies it. Each
 * file's XMP is parsed once per handler and cached as a Document in the weak bucket under
 * "source.xmp." plus the path, with "xmpLoaded." plus the path set to "true" as the flag. Nothing
 * is added when the handler or file is missing, the file does not exist, or the XMP name is
 * unknown. Any listed checked exception becomes a ParseException with its cause kept.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

import se.obmevo.FileItem;
import se.obmevo.IFileItem;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.core.LUtil;
import se.obmevo.xmp.IXMPModel;

/**
 * Renders the stored XMP data in files.<br />
 * <br />
 * <b>Parameters:</b><br />
 * 1. XMP name<br />
 * 2. (optional) absolute file path<br />
 *
 */
public class MacroXMP extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "XMP";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		IFileItem fileTmp = null;
		String strXMP = null;
		Document docXMP = null;
		IXMPModel xmpData = null;
		this.renderParameters();

		try {
			// Only an exact count of two uses the path parameter; one parameter, or three or more,
			// fall back to calculateLocalFile.
			if (this.getRenderedParameterSize() == 2) {
				fileTmp = new FileItem(this.getRenderedParameter(1).toString());

			} else {
				fileTmp = this.calculateLocalFile();
			}

			if (
				(this.getHandler() != null) &&
				(fileTmp != null) &&
				(fileTmp.fileExists())
			) {
				// The flag is set after the document, and only once loading and parsing have
				// succeeded. A failed load therefore leaves no flag, and the next render tries
				// again.
				if (!"true".equals(this.getHandler().getWeakBucketValue("xmpLoaded." + fileTmp.getFilePath()))) {
					strXMP = FTUtil.loadXMP(fileTmp, (TemporaryLogger)null);
					docXMP = LUtil.getXMLDocument(strXMP);
					this.getHandler().setWeakBucketValue("source.xmp." + fileTmp.getFilePath(), docXMP);
					this.getHandler().setWeakBucketValue("xmpLoaded." + fileTmp.getFilePath(), "true");

				} else {
					// This cast relies on the Document stored under the same path key by an
					// earlier render with this handler.
					docXMP = (Document)this.getHandler().getWeakBucketValue("source.xmp." + fileTmp.getFilePath());
				}

				// The definition is looked up after the file has been loaded, so an unknown name
				// still loads and caches the file's XMP.
				xmpData = FTUtil.getXMPManager().getXMP(
					this.getRenderedParameter(0).toString()
				);

				if (xmpData != null) {
					mr.addPart(
						AMacroResult.createStringToken(
							xmpData.getXMPValueAsString(docXMP)
						)
					);
				}
			}

		} catch (
			IOException |
			InterruptedException |
			SecurityException |
			NoSuchMethodException |
			IllegalArgumentException |
			IllegalAccessException |
			InvocationTargetException |
			ClassNotFoundException |
			InstantiationException |
			TransformerException e
		) {
			// Offset -1 is passed because the failure has no position in the macro text, and
			// initCause keeps the real exception for the caller.
			ParseException eT = new ParseException(
				"Unknown error in macro " + this.getMacroName(),
				-1
			);
			eT.initCause(e);
			throw eT;
		}
	}

} /* End of class */
