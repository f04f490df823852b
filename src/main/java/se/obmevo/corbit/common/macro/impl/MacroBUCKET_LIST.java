/*
 * Renders a list stored in a handler bucket as a sequence of result parts, with a delimiter
 * between items. Parameter 0 names the bucket and optional parameter 1 gives the delimiter. The
 * strong bucket is looked up first and the weak bucket only when that lookup returns null.
 * Elements that are already macro results are added through copy(), others as strings, and strings
 * over the size limit become file tokens. An IOException while creating a file token is rethrown
 * as a ParseException that carries it as the cause.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import se.obmevo.bucket.IBucketListItem;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultFile;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroBUCKET_LIST extends ACorbitMacro {
	private static final long serialVersionUID = 1L;

	public String getMacroName() {
		return("BUCKET_LIST");
	}


	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		String strDelimiter = null;
		int k = 0;
		int kM = 0;
		Object objTmp = null;
		String strTmp = null;
		int iIndex = 0;
		// Values longer than this are emitted as file tokens instead of strings
		long lSizeLimit = 1024 * 800;


		renderParameters();

		// Without a second parameter the items are joined with nothing between them.
		strDelimiter = (this.getRenderedParameterSize() > 1) ? this.getRenderedParameter(1).toString() : null;
		if (strDelimiter == null) strDelimiter = "";


		if (this.getRenderedParameterSize() > 0) {
			if (this.getHandler() != null) {
				// When a name exists in both buckets the strong value is used, because the weak
				// bucket is only read after a null from the strong one.
				objTmp = this.getHandler().getStrongBucketValue(this.getRenderedParameter(0).toString());
				if (objTmp == null) objTmp = this.getHandler().getWeakBucketValue(this.getRenderedParameter(0).toString());
			}
			// IBucketListItem is tested before List, so a value that is both takes this branch; a
			// missing bucket or any other type adds no parts.
			if (objTmp != null && objTmp instanceof IBucketListItem) {
				for (k = 0, kM = ((IBucketListItem)objTmp).size(); k < kM; k++) {
					// iIndex counts the items already emitted, so the delimiter goes only between
					// items: three items with ',' give the five parts a , b , c.
					if (iIndex > 0) mr.addPart(new MacroResultString(strDelimiter));

					if (((IBucketListItem)objTmp).get(k) instanceof AMacroResult) {
						mr.addPart(((AMacroResult)((IBucketListItem)objTmp).get(k)).copy());
					} else {
						strTmp = ((IBucketListItem)objTmp).get(k).toString();
						// The limit is 819200 characters (1024 * 800); a value of exactly that
						// length is still emitted as a plain string.
						if (strTmp.length() > lSizeLimit) {
							try {
								mr.addPart(MacroResultFile.createFileToken(strTmp));
							} catch (IOException e) {
								ParseException parseError = new ParseException("Unknown error in macro " + this.getMacroName(), -1);
								parseError.initCause(e);
								throw parseError;
							}
						} else {
							mr.addPart(new MacroResultString(strTmp));
						}
					}
					iIndex++;
				}
			}else if (objTmp != null && objTmp instanceof List<?>) {
				for (k = 0, kM = ((List<?>)objTmp).size(); k < kM; k++) {
					if (iIndex > 0) mr.addPart(new MacroResultString(strDelimiter));

					if (((List<?>)objTmp).get(k) instanceof AMacroResult) {
						mr.addPart(((AMacroResult)((List<?>)objTmp).get(k)).copy());
					} else {
						strTmp = ((List<?>)objTmp).get(k).toString();
						if (strTmp.length() > lSizeLimit) {
							try {
								mr.addPart(MacroResultFile.createFileToken(strTmp));
							} catch (IOException e) {
								ParseException parseError = new ParseException("Unknown error in macro " + this.getMacroName(), -1);
								parseError.initCause(e);
								throw parseError;
							}
						} else {
							mr.addPart(new MacroResultString(strTmp));
						}
					}
					iIndex++;
				}
			}

			objTmp = null;
		}

		strDelimiter = null;
		objTmp = null;
		strTmp = null;
	}
}
