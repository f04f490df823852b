/*
 * Macro BUCKET_FILE_COUNT counts the entries of a list stored in the strong or weak bucket under
 * the key in parameter 0 and emits the count as text. It handles two list shapes: an
 * IBucketListItem holding IBucketFileItem entries, and a plain List holding IFileItem entries.
 * Directories can be left out of the count.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.List;

import se.obmevo.IFileItem;
import se.obmevo.bucket.IBucketFileItem;
import se.obmevo.bucket.IBucketListItem;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroBUCKET_FILE_COUNT extends ACorbitMacro {

	private static final long serialVersionUID = 1L;

	public MacroBUCKET_FILE_COUNT() {
		super();
	}

	public String getMacroName() {
		return "BUCKET_FILE_COUNT";
	}

	protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
		IBucketFileItem itemFileTmp = null;
		int iCountTmp = 0;
		Object objTmp = null;
		IFileItem fileTmp = null;
		int kM;
		boolean fOnlyFile;
		if (getHandler() != null) {
			renderParameters();
			if (getRenderedParameterSize() > 0) {
				objTmp = getHandler().getStrongBucketValue(getRenderedParameter(0).toString());
				if (objTmp == null) {
					objTmp = getHandler().getWeakBucketValue(getRenderedParameter(0).toString());
				}
				// Directories are skipped by default. With one parameter fOnlyFile is true, and
				// with two it is true only when parameter 1 trims to exactly "true", so "false",
				// "yes" or "TRUE" all count directories.
				fOnlyFile = getRenderedParameterSize() < 2 || "true".equals(getRenderedParameter(1).toString().trim());
				if (objTmp != null && objTmp instanceof IBucketListItem) {
					kM = ((IBucketListItem) objTmp).size();
					for (int k = 0; k < kM; k++) {
						// Entries that are not file items are always counted. A file item is
						// skipped only when it is a directory and fOnlyFile is set.
						if ((((IBucketListItem) objTmp).get(k) instanceof IBucketFileItem) && (itemFileTmp = (IBucketFileItem) ((IBucketListItem) objTmp).get(k)).isDirectory() && fOnlyFile) {
							continue;
						}
						iCountTmp++;
					}
				} else if (objTmp != null && objTmp instanceof List) {
					kM = ((List) objTmp).size();
					for (int k = 0; k < kM; k++) {
						if ((((List) objTmp).get(k) instanceof IFileItem) && (fileTmp = (IFileItem) ((List) objTmp).get(k)).isDirectory() && fOnlyFile) {
							continue;
						}
						iCountTmp++;
					}
				}
			}
			// When a handler is present a part is always added. It is "0" when no parameter was
			// given, the key holds nothing, or the value is neither list type. Without a handler,
			// nothing is added.
			mr.addPart(new MacroResultString(iCountTmp + ""));
		}
		itemFileTmp = null;
	}
}
