/*
 * Names the model property keys for an image-processing action. They cover size and scale,
 * resolution, straightening and flipping, output format with JPEG and TIFF options, colour
 * correction, rotation, crop, sharpening and blur, and ICC settings. The class declares no getters
 * or setters for these keys. It only fixes the class id and the error choices, and reports that
 * the original item is kept.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionSoftColorModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;





	/****************** keys ******************/


	public static final String PROP_USE_SEPARATED_IMAGE_ORIENTED_SETUP = "useSeparatedImageOrientedSetup";

	/**
	 * PREFIX_PORTRAIT and PREFIX_LANDSCAPE are plain strings defined next to the separated-setup
	 * flag. Nothing in this class combines them with the other keys.
	 */
	public static final String PREFIX_PORTRAIT = "portrait";
	public static final String PREFIX_LANDSCAPE = "landscape";


	public static final String PROP_SCALE = "scale";
	public static final String PROP_WIDTH = "width";
	public static final String PROP_HEIGHT = "height";
	public static final String PROP_MAX_WIDTH = "maxWidth";
	public static final String PROP_MAX_HEIGHT = "maxHeight";

	public static final String PROP_LANDSCAPE_WIDTH = "landscapeWidth";
	public static final String PROP_PORTRAIT_HEIGHT = "portraitHeight";

	public static final String PROP_RESOLUTION = "resolution";
	public static final String PROP_STRAIGHTEN_ANGLE = "straightenAngle";
	public static final String PROP_FLIP_HORIZONTAL = "flipHorizontal";
	public static final String PROP_FLIP_VERTICAL = "flipVertical";

	/**
	 * The stored key is exactly the literal "outpufFormat". Changing the string changes which
	 * property every user of this constant reads and writes.
	 */
	public static final String PROP_OUTPUT_FORMAT = "outpufFormat";

	public static final String PROP_JPEG_QUALITY = "jpegQuality";
	public static final String PROP_JPEG_OPTIMIZED = "jpegOptimized";
	public static final String PROP_JPEG_PROGRESSIVE = "jpegProgressive";

	public static final String PROP_TIFF_COMPRESSION = "tiffCompression";


	public static final String PROP_COLOR_CORRECTION_AUTOMATIC = "colorCorrectionAutomatic";
	public static final String PROP_COLOR_CORRECTION_INTENSITY = "colorCorrectionIntensity";

	public static final String PROP_COLOR_CORRECTION_EQ = "colorCorrectionEq";
	/**
	 * This is an int among the string keys, kept beside PROP_COLOR_CORRECTION_EQ. Its value is not
	 * used anywhere in this class.
	 */
	public static final int PROP_COLOR_CORRECTION_EQ_NUMBER = 10;

	public static final String PROP_COLOR_CORRECTION_EXPOSURE = "colorCorrectionExposure";

	public static final String PROP_COLOR_CORRECTION_CONTRAST = "colorCorrectionContrast";


	public static final String PROP_AUTO_ROTATE = "autoRotate";
	public static final String PROP_ROTATE_ANGLE = "rotateAngle";

	public static final String PROP_CROP_X = "cropX";
	public static final String PROP_CROP_Y = "cropY";

	public static final String PROP_SHARPEN = "sharpen";
	public static final String PROP_SOFTEN = "soften";
	public static final String PROP_DENOISE = "deNoise";


	public static final String PROP_UNSHARP_AMOUNT = "unsharpAmount";
	public static final String PROP_UNSHARP_RADIUS = "unsharpRadius";
	public static final String PROP_UNSHARP_THRESHOLD = "unsharpThreshold";

	public static final String PROP_MOTION_BLUR_ENABLED = "motionBlurEnabled";
	public static final String PROP_MOTION_BLUR_ANGLE = "motionBlurAngle";
	public static final String PROP_MOTION_BLUR_DISTANCE = "motionBlurDistance";


	public static final String PROP_ICC_FILE = "iccFile";
	public static final String PROP_ICC_INTENT = "iccIntent";
	public static final String PROP_ICC_BLACK_POINT = "iccBlackPoint";

	public static final String PROP_PATH = "path";








	/**
	 * Offers only the generic error choices, with no connection or destination errors.
	 */
	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID() {
		return "system.action.softColor";
	}



	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}

	
}
