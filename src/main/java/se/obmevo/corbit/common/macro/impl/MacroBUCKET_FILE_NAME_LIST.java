/*
 * Macro BUCKET_FILE_NAME_LIST builds a comma-and-space separated list of names from a list value
 * stored under the key in parameter 0, looking first in the strong bucket and then in the weak
 * bucket. An IBucketListItem contributes the names of IBucketFileItem entries and the toString of
 * any other entry. A plain List contributes IFileItem file names and String entries, and skips
 * everything else.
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

public class MacroBUCKET_FILE_NAME_LIST extends ACorbitMacro {

  private static final long serialVersionUID = 1L;

  public MacroBUCKET_FILE_NAME_LIST() {
    super();
  }

  public String getMacroName() {
    return "BUCKET_FILE_NAME_LIST";
  }

  protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
    IBucketFileItem itemFileTmp = null;
    Object objTmp = null;
    String strTmp = "";
    IFileItem fileTmp = null;
    boolean fOnlyFile;
    renderParameters();
    if (getRenderedParameterSize() > 0) {
      // This branch calls getHandler() with no null check, so a handler must be set whenever a
      // parameter is given.
      objTmp = getHandler().getStrongBucketValue(getRenderedParameter(0).toString());
      if (objTmp == null) {
        objTmp = getHandler().getWeakBucketValue(getRenderedParameter(0).toString());
      }
      // Directories are left out unless parameter 1 is given and, after trimming, is anything
      // other than exactly "true".
      fOnlyFile = getRenderedParameterSize() < 2 || "true".equals(getRenderedParameter(1).toString().trim());
      if (objTmp != null && objTmp instanceof IBucketListItem) {
        int kM = ((IBucketListItem) objTmp).size();
        for (int k = 0; k < kM; k++) {
          if (((IBucketListItem) objTmp).get(k) instanceof IBucketFileItem) {
            itemFileTmp = (IBucketFileItem) ((IBucketListItem) objTmp).get(k);
            if (itemFileTmp.isDirectory() && fOnlyFile) {
              continue;
            }
            // The separator is added before each name once strTmp is non-empty, so names a and b
            // give "a, b". An empty first name leaves strTmp empty, so the next name gets no
            // separator in front of it.
            strTmp += (strTmp.length() > 0 ? ", " : "") + itemFileTmp.getName();
          } else {
            strTmp += (strTmp.length() > 0 ? ", " : "") + ((IBucketListItem) objTmp).get(k).toString();
          }
        }
      } else if (objTmp != null && objTmp instanceof List) {
        int kM = ((List) objTmp).size();
        for (int k = 0; k < kM; k++) {
          if (((List) objTmp).get(k) instanceof IFileItem) {
            fileTmp = (IFileItem) ((List) objTmp).get(k);
            if (fileTmp.isDirectory() && fOnlyFile) {
              continue;
            }
            strTmp += (strTmp.length() > 0 ? ", " : "") + fileTmp.getFileName();
          } else if (((List) objTmp).get(k) instanceof String) {
            strTmp += (strTmp.length() > 0 ? ", " : "") + ((List) objTmp).get(k).toString();
          }
        }
      }
    }
    // A part is always added, and it is an empty string when nothing matched or no parameter was
    // given.
    mr.addPart(new MacroResultString(strTmp));
    itemFileTmp = null;
    objTmp = null;
    strTmp = null;
    fileTmp = null;
  }
}
