package se.obmevo.corbit.common.util;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import se.obmevo.IFileItem;
import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.LFtpFile;

public class FTPUtil {


    /**
     * Returns the size of the specified path, a file or directory.
     * <p>
     * For a directory the summed size of its content is returned if <code>fDetailedSize</code> is <code>TRUE</code>,
     * otherwise the number of entries in it (-1 if it could not be listed).
     *
     * @param conn
     * @param strServerPath
     * @param fDetailedSize
     * @return the size
     */
    public static long getSize(AFTPConnection conn, String strServerPath, boolean fDetailedSize) {
        LFtpFile file = new LFtpFile(strServerPath, conn.toJSON());
        long lSize = file.isDirectory()
            ? 0
            : file.getLength();
        IFileItem[] rgfile = null;

        if (file.isDirectory()) {
            rgfile = file.listFiles();
            if (fDetailedSize) {
                int iM = rgfile == null
                    ? 0
                    : rgfile.length;

                for (int i = 0; i < iM; i++) {
                    // Each child is sized in detailed mode too, so subdirectories add their whole
                    // content; an unlistable directory adds 0.
                    lSize += getSize(conn, strServerPath + "/" + rgfile[i].getFileName(), fDetailedSize);
                }
            } else {
                // Non-detailed size is the entry count: an empty directory gives 0, one that could
                // not be listed gives -1.
                lSize = (rgfile == null)
                    ? -1
                    : rgfile.length;
            }
        } else {
            // The value from getLength is replaced by fileSize for files.
            lSize = file.fileSize();
        }
        file = null;
        rgfile = null;

        return lSize;
    }

    /**
     * Retrieves a list of files from the specified folder, skipping the "." and ".." entries and optionally hidden
     * and zero-sized files.
     *
     * @param conn
     * @param strServerPath
     * @param fIgnoreInvisible
     * @param fIgnoreZeroSized
     * @return a <code>List</code> of {@link LFtpFile} found
     * @throws ParseException
     * @throws IOException
     */
    public static List<LFtpFile> listFiles(AFTPConnection conn, String strServerPath,
                                           boolean fIgnoreInvisible, boolean fIgnoreZeroSized) throws IOException,
                                                                                              ParseException {
        List<LFtpFile> vfileTmp = null;
        List<LFtpFile> lstResult = new ArrayList<LFtpFile>();


        vfileTmp = conn.list(strServerPath);

        // A null listing is treated as empty.
        int iM = vfileTmp == null
            ? 0
            : vfileTmp.size();
        for (int i = 0; i < iM; i++) {
            if (".".equals(vfileTmp.get(i).getFileName()) || "..".equals(vfileTmp.get(i).getFileName())
                || (fIgnoreInvisible && LUtil.isHidden(vfileTmp.get(i).getFileName()))
                || (fIgnoreZeroSized && getSize(conn, vfileTmp.get(i).getFilePath(), false) == 0)) {
                continue;
            }
            lstResult.add(vfileTmp.get(i));
        }
        vfileTmp = null;

        return lstResult;
    }
}
