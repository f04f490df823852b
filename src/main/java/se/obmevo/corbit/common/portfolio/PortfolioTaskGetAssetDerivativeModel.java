/*
 * Adds the image options of a derivative download to the general asset-query task model, storing
 * each option as a string property. Enum options are stored as their option values and parsed back
 * with a default equal to the enum's own fallback. An unset option and an unknown stored value
 * therefore read the same.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Task model of a download of an asset derivative: the asset query plus the image options. Resize
 * width, resize height and resolution are texts (may hold macros) that must render to integers;
 * empty means not set.
 */
public class PortfolioTaskGetAssetDerivativeModel extends PortfolioTaskAssetGeneralModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Property keys of the stored model; values saved under a key are no longer read if the key is
	 * renamed.
	 */
	private static final String P_COLORSPACE = "colorspace";
	private static final String P_COMPRESSION_QUALITY = "compressionQuality";
	private static final String P_COMPRESSION_TYPE = "compressionType";
	private static final String P_FILE_FORMAT = "fileFormat";
	private static final String P_RESIZE_HEIGHT = "resizeHeight";
	private static final String P_RESIZE_WIDTH = "resizeWidth";
	private static final String P_RESOLUTION = "resolution";
	private static final String P_SOURCE = "source";


	public PortfolioImageColorspace getColorspace() {
		return PortfolioImageColorspace.parse(getModelProperty(P_COLORSPACE, PortfolioImageColorspace.RGB.getValue()));
	}

	/**
	 * 0 to 100; 80 when unset.
	 */
	public int getCompressionQuality() {
		// Parsed on every read; a stored text that is not an integer, such as "80%", throws a
		// NumberFormatException, and no range check is made.
		return Integer.parseInt(getModelProperty(P_COMPRESSION_QUALITY, "80"));
	}

	public PortfolioImageCompressionType getCompressionType() {
		return PortfolioImageCompressionType.parse(getModelProperty(P_COMPRESSION_TYPE, PortfolioImageCompressionType.NONE.getValue()));
	}

	public PortfolioImageFormat getFileFormat() {
		return PortfolioImageFormat.parse(getModelProperty(P_FILE_FORMAT, PortfolioImageFormat.JPEG.getValue()));
	}

	/**
	 * Returned as stored; this getter neither expands macros nor checks for an integer, and ""
	 * means the option is not set.
	 */
	public String getResizeHeight() {
		return getModelProperty(P_RESIZE_HEIGHT, "");
	}

	public String getResizeWidth() {
		return getModelProperty(P_RESIZE_WIDTH, "");
	}

	public String getResolution() {
		return getModelProperty(P_RESOLUTION, "");
	}

	public PortfolioImageSource getSource() {
		return PortfolioImageSource.parse(getModelProperty(P_SOURCE, PortfolioImageSource.ORIGINAL.getValue()));
	}

	public void setColorspace(PortfolioImageColorspace colorspace) {
		// A null enum stores null, which removes the property, so the getter falls back to its
		// default again.
		setModelProperty(P_COLORSPACE, colorspace == null ? null : colorspace.getValue(), false);
	}

	public void setCompressionQuality(int iQuality) {
		// Stored as decimal text, so 75 becomes "75"; any int is accepted.
		setModelProperty(P_COMPRESSION_QUALITY, iQuality + "", false);
	}

	public void setCompressionType(PortfolioImageCompressionType type) {
		setModelProperty(P_COMPRESSION_TYPE, type == null ? null : type.getValue(), false);
	}

	public void setFileFormat(PortfolioImageFormat format) {
		setModelProperty(P_FILE_FORMAT, format == null ? null : format.getValue(), false);
	}

	public void setResizeHeight(String str) {
		setModelProperty(P_RESIZE_HEIGHT, str, false);
	}

	public void setResizeWidth(String str) {
		setModelProperty(P_RESIZE_WIDTH, str, false);
	}

	public void setResolution(String str) {
		setModelProperty(P_RESOLUTION, str, false);
	}

	public void setSource(PortfolioImageSource source) {
		setModelProperty(P_SOURCE, source == null ? null : source.getValue(), false);
	}
}
