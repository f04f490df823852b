package se.obmevo.corbit.common.util;

/**
 * Holds a {@link StringBuffer} instance that will only grow to a specified maximum size.
 * <p>
 * Normally used to handle logging and similar storage of strings.
 */
public class MaxLengthStringBuffer {
    /**
     * 100 * 1024 = 102400; the limit counts characters, not bytes.
     */
    public static final long COMMON_LOG_LENGTH = 100 * 1024; // 100 Kb
    private long             mlMaxLength;
    private StringBuffer     mstr;


    /**
     * Creats a new {@link MaxLengthStringBuffer} instance with a specified buffer size.
     *
     * @param lMax
     */
    public MaxLengthStringBuffer(long lMax) {
        this.mlMaxLength = lMax;
    }

    /**
     * @see java.lang.StringBuffer#append(java.lang.String)
     */
    public void append(String str) {
        // A string that would pass the limit is dropped whole, not truncated; shorter strings can
        // still be added later. str must not be null.
        if (this.length() + str.length() > this.getMaxLength()) {
            return;
        }

        this.getBuffer().append(str);
    }

    /**
     * @return the strings StringBuffer
     */
    public StringBuffer getBuffer() {
        if (this.mstr == null) {
            this.mstr = new StringBuffer();
        }
        return this.mstr;
    }

    /**
     * @return the lMaxLength
     */
    public long getMaxLength() {
        return this.mlMaxLength;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, java.lang.String)
     */
    public void insert(int iIndex, String str) {
        // Same limit as append; the index is not checked here, so it must lie within the current
        // length.
        if (this.length() + str.length() > this.getMaxLength()) {
            return;
        }

        this.getBuffer().insert(iIndex, str);
    }

    /**
     * Creates the buffer on first use, so an unused instance reports 0.
     */
    public long length() {
        return this.getBuffer().length();
    }
}
