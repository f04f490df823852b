/*
 * Holds the settings of an image conversion workflow action as named string properties of the base
 * action model, and offers typed getters and setters over them. Each getter reads one key and
 * passes a fallback, which is an empty string, a fixed default, or "false"/"true" for flags. Each
 * setter writes the value back as a string. Size, resolution, resample, strip and aspect-ratio
 * settings are stored under a key that starts with a prefix the caller gives, so portrait and
 * landscape sets can be kept side by side. The model also lists the WorkflowRuntimeError entries
 * the action declares, returns a constant class ID and reports that the source item is kept.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * Flags are stored as the literal strings "true" and "false". Every flag getter compares with
 * "true" exactly, so a stored "TRUE" or "yes" reads as false.
 */
public class ActionImageMagickModel extends AWorkflowActionModel
{

    private static final long   serialVersionUID                        = 1L;

    /** Not used */
    public static final String  PROP_IM_PATH_NOT_USED                   = "IMPath";

    /** If the image orientation is handled separately */
    public static final String  PROP_USE_SEPARATED_IMAGE_ORIENTED_SETUP = "useSeparatedImageOrientedSetup";

    /** Prefix for portrait */
    public static final String  PREFIX_PORTRAIT                         = "portrait";

    /** Prefix for landscape */
    public static final String  PREFIX_LANDSCAPE                        = "landscape";

    /** Min width of image */
    public static final String  PROP_MIN_WIDTH                          = "minWidth";

    /** Max width of image */
    public static final String  PROP_MAX_WIDTH                          = "maxWidth";

    /** Min height of image */
    public static final String  PROP_MIN_HEIGHT                         = "minHeight";

    /** Max height of image */
    public static final String  PROP_MAX_HEIGHT                         = "maxHeight";

    /** Resolution of image */
    public static final String  PROP_RESOLUTION                         = "resolution";

    /** Resample parameter */
    public static final String  PROP_RESAMPLE                           = "resample";

    /** Strip ICC profile */
    public static final String  PROP_STRIP                              = "stripProfiles";

    /** Keep original image aspect ratio */
    public static final String  PROP_KEEP_ASPECT_RATIO                  = "keepProportions";

    /** Auto rotate according to EXIF data */
    public static final String  PROP_AUTO_ORIENT                        = "autoOrient";

    /** Add extra parameters before source file specification */
    public static final String  PROP_EXTRA_PRE_PARAMETERS               = "extraPreParameters";

    /**
     * Key of the extra parameters string. getExtraParameters reads it with an empty fallback, and
     * setExtraParameters stores the value as given.
     */
    public static final String  PROP_EXTRA_PARAMETERS                   = "extraParameters";

    /** Antialias parameter */
    public static final String  PROP_ANTIALIAS                          = "antialias";

    /** Quality of image */
    public static final String  PROP_QUALITY                            = "quality";

    /** Filter to use */
    public static final String  PROP_RESIZE_FILTER                      = "resizeFilter";

    /** Colorspace to use */
    public static final String  PROP_COLORSPACE                         = "colorspace";

    /** ICC profile to use */
    public static final String  PROP_ICC_INPUT_FILE                     = "iccInputFile";

    /** ICC profile to use */
    public static final String  PROP_ICC_OUTPUT_FILE                    = "iccFile";

    /** ICC Profile intent */
    public static final String  PROP_PROFILE_INTENT                     = "profileIntent";

    /** Black point compensation */
    public static final String  PROP_PROFILE_BLACK_POINT_COMPENSATION   = "profileBlackPointCompensation";

    /** ICC Profile dither */
    public static final String  PROP_PROFILE_DITHER                     = "profileDither";

    /** JPEG DCT */
    public static final String  PROP_JPEG_DCT                           = "jpegDCT";

    /** JPEG Optimize */
    public static final String  PROP_JPEG_OPTIMIZED                     = "jpegOptimized";

    /** JPEG extent, allows to setup the desired file size of the JPEG file */
    public static final String  PROP_JPEG_EXTENT                        = "jpegExtent";

    /** JPEG extent unit, allows to setup the unit of the desired file size */
    public static final String  PROP_JPEG_EXTENT_UNIT                   = "jpegExtentUnit";

    /** Crop spec */
    public static final String  PROP_PATH                               = "path";

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#createPossibleErrors(java.util.List)
     */
    @Override
    public void createPossibleErrors(final List<WorkflowRuntimeError> lst)
    {
        // Appends these entries in this order. The list is filled in place and nothing is removed,
        // so entries already in lst stay ahead of these.
        lst.add(WorkflowRuntimeError.ALL);
        lst.add(WorkflowRuntimeError.FIRST_ERROR);
        lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
        lst.add(WorkflowRuntimeError.DESTINATION_NOT_FOUND);
        lst.add(WorkflowRuntimeError.DESTINATION_NOT_ACCESSIBLE);
        lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#getClassID()
     */
    @Override
    public String getClassID()
    {
        // Returns a constant identifier, the same for every instance of this model.
        return "system.action.imageMagick";
    }

    /**
     * @return {@link #PROP_COLORSPACE}
     */
    public String getColorspace()
    {
        // Passes an empty string as the fallback for an unset colorspace.
        return this.getModelProperty(PROP_COLORSPACE, "");
    }

    /**
     * @return {@link #PROP_PATH}
     */
    public String getCropClippingPath()
    {
        // The crop clipping path is kept under the generic key "path", so any other code using
        // that key shares this value.
        return this.getModelProperty(PROP_PATH, "");
    }

    /**
     * @return {@link #PROP_EXTRA_PARAMETERS}
     */
    public String getExtraParameters()
    {
        return this.getModelProperty(PROP_EXTRA_PARAMETERS, "");
    }

    /**
     * @return {@link #PROP_ICC_INPUT_FILE}
     */
    public String getICCInputFilePath()
    {
        // The ICC input and output paths use separate keys, "iccInputFile" and "iccFile", and both
        // fall back to an empty string.
        return this.getModelProperty(PROP_ICC_INPUT_FILE, "");
    }

    /**
     * @return {@link #PROP_ICC_OUTPUT_FILE}
     */
    public String getICCOutputFilePath()
    {
        return this.getModelProperty(PROP_ICC_OUTPUT_FILE, "");
    }

    /**
     * @return {@link #PROP_JPEG_DCT}
     */
    public String getJpegDCT()
    {
        return this.getModelProperty(PROP_JPEG_DCT, "");
    }

    /**
     * @return {@link #PROP_JPEG_EXTENT}
     */
    public String getJpegExtent()
    {
        return this.getModelProperty(PROP_JPEG_EXTENT, "");
    }

    /**
     * @return {@link #PROP_JPEG_EXTENT_UNIT}
     */
    public String getJpegExtentUnit()
    {
        // Unlike the other string getters, this one falls back to "b" rather than an empty string,
        // so an extent without an explicit unit is read with unit "b".
        return this.getModelProperty(PROP_JPEG_EXTENT_UNIT, "b");
    }

    /**
     * @return {@link #PROP_PROFILE_DITHER}
     */
    public String getProfileDither()
    {
        return this.getModelProperty(PROP_PROFILE_DITHER, "");
    }

    /**
     * @return {@link #PROP_PROFILE_INTENT}
     */
    public String getProfileIntent()
    {
        return this.getModelProperty(PROP_PROFILE_INTENT, "");
    }

    /**
     * @return {@link #PROP_QUALITY}
     */
    public int getQuality()
    {
        // Starts at 80, so both an unset key (fallback "80") and a value that does not parse yield
        // 80.
        int iQ = 80;
        try
        {
            // Worked example: a stored "95" returns 95, while a stored "high" throws
            // NumberFormatException and returns 80. Nothing is clamped on read, so a "150" written
            // by other means is returned as 150.
            iQ = Integer.parseInt(this.getModelProperty(PROP_QUALITY, "80"));
        }
        catch (Exception e)
        {
            // Keep default quality
        }
        return iQ;
    }

    /**
     * @return {@link #PROP_RESIZE_FILTER}
     */
    public String getResizeFilter()
    {
        return this.getModelProperty(PROP_RESIZE_FILTER, "");
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @return {@link #PROP_MAX_HEIGHT}
     */
    public String getResizeMaxHeight(final String strPrefix)
    {
        // The key is the prefix followed by the base name: PREFIX_PORTRAIT gives
        // "portraitmaxHeight", and an empty prefix gives plain "maxHeight". A null prefix is
        // concatenated as the text "null".
        return this.getModelProperty(strPrefix + PROP_MAX_HEIGHT, "");
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @return {@link #PROP_MAX_WIDTH}
     */
    public String getResizeMaxWidth(final String strPrefix)
    {
        // Uses the same prefixing as getResizeMaxHeight. The value stays a string, so parsing and
        // any unit handling are left to the caller.
        return this.getModelProperty(strPrefix + PROP_MAX_WIDTH, "");
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @return {@link #PROP_MIN_HEIGHT}
     */
    public String getResizeMinHeight(final String strPrefix)
    {
        return this.getModelProperty(strPrefix + PROP_MIN_HEIGHT, "");
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @return {@link #PROP_MIN_WIDTH}
     */
    public String getResizeMinWidth(final String strPrefix)
    {
        return this.getModelProperty(strPrefix + PROP_MIN_WIDTH, "");
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @return {@link #PROP_RESOLUTION}
     */
    public String getResizeResolution(final String strPrefix)
    {
        // Resolution is also keyed by prefix, so each orientation prefix has its own resolution
        // value.
        return this.getModelProperty(strPrefix + PROP_RESOLUTION, "");
    }

    /**
     * @return {@link #PROP_ANTIALIAS}
     */
    public boolean isAntialias()
    {
        // Antialias defaults to false, and only the exact string "true" turns it on.
        return "true".equals(this.getModelProperty(PROP_ANTIALIAS, "false"));
    }

    /**
     * @return {@link #PROP_AUTO_ORIENT}
     */
    public boolean isAutoOrient()
    {
        return "true".equals(this.getModelProperty(PROP_AUTO_ORIENT, "false"));
    }

    /**
     * @return {@link #PROP_PROFILE_BLACK_POINT_COMPENSATION}
     */
    public boolean isBlackPointCompensation()
    {
        // Black point compensation defaults to true, so an unset key reads as on. Any other stored
        // text, including "false", reads as off.
        return "true".equals(this.getModelProperty(PROP_PROFILE_BLACK_POINT_COMPENSATION, "true"));
    }

    /**
     * @return {@link #PROP_JPEG_OPTIMIZED}
     */
    public boolean isJpegOptimized()
    {
        return "true".equals(this.getModelProperty(PROP_JPEG_OPTIMIZED, "false"));
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @return {@link #PROP_KEEP_ASPECT_RATIO}
     */
    public boolean isResizeKeepAspectRatio(final String strPrefix)
    {
        // Keeping the aspect ratio also defaults to true, per prefix: an unset
        // "portraitkeepProportions" means true even when "landscapekeepProportions" is "false".
        return "true".equals(this.getModelProperty(strPrefix + PROP_KEEP_ASPECT_RATIO, "true"));
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @return {@link #PROP_STRIP}
     */
    public boolean isResizePhotoshopStrip(final String strPrefix)
    {
        // Stripping reads the prefixed "stripProfiles" key and defaults to false.
        return "true".equals(this.getModelProperty(strPrefix + PROP_STRIP, "false"));
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @return {@link #PROP_RESAMPLE}
     */
    public boolean isResizeResample(final String strPrefix)
    {
        return "true".equals(this.getModelProperty(strPrefix + PROP_RESAMPLE, "false"));
    }

    /**
     * @return {@link #PROP_USE_SEPARATED_IMAGE_ORIENTED_SETUP}
     */
    public boolean isUsingSeparateImageOrientedSetup()
    {
        // Defaults to false. It does not change which keys the prefixed getters read, since those
        // always use the prefix the caller passes.
        return "true".equals(this.getModelProperty(PROP_USE_SEPARATED_IMAGE_ORIENTED_SETUP, "false"));
    }

    /**
     * @param fSet
     *            Anti-alias parameter
     */
    public void setAntialias(final boolean fSet)
    {
        // Writes "true" or "false" so the value round-trips through isAntialias. The third
        // argument is false, as in every setter of this model.
        this.setModelProperty(PROP_ANTIALIAS, fSet ? "true" : "false", false);
    }

    /**
     * @param fSet
     *            Auto orient parameter
     */
    public void setAutoOrient(final boolean fSet)
    {
        this.setModelProperty(PROP_AUTO_ORIENT, fSet ? "true" : "false", false);
    }

    /**
     * @param fSet
     *            Parameter for Black Point Compensation for CMYK profiles
     */
    public void setBlackPointCompensation(final boolean fSet)
    {
        this.setModelProperty(PROP_PROFILE_BLACK_POINT_COMPENSATION, fSet ? "true" : "false", false);
    }

    /**
     * @param value
     *            {@link #PROP_COLORSPACE}
     */
    public void setColorspace(final String value)
    {
        // Stores the value as given; a null or empty value goes to setModelProperty unchecked.
        this.setModelProperty(PROP_COLORSPACE, value, false);
    }

    /**
     * @param value
     *            {@link #PROP_PATH}
     */
    public void setCropClippingPath(final String value)
    {
        // Writes the shared "path" key, the same one getCropClippingPath reads.
        this.setModelProperty(PROP_PATH, value, false);
    }

    /**
     * @param value
     *            Extra parameters
     */
    public void setExtraParameters(final String value)
    {
        this.setModelProperty(PROP_EXTRA_PARAMETERS, value, false);
    }

    /**
     * @param value
     *            {@link #PROP_ICC_INPUT_FILE}
     */
    public void setICCInputFilePath(final String value)
    {
        this.setModelProperty(PROP_ICC_INPUT_FILE, value, false);
    }

    /**
     * @param value
     *            {@link #PROP_ICC_OUTPUT_FILE}
     */
    public void setICCOutputFilePath(final String value)
    {
        this.setModelProperty(PROP_ICC_OUTPUT_FILE, value, false);
    }

    /**
     * @param value
     *            {@link #PROP_JPEG_DCT}
     */
    public void setJpegDCT(final String value)
    {
        this.setModelProperty(PROP_JPEG_DCT, value, false);
    }

    /**
     * @param value
     *            {@link #PROP_JPEG_EXTENT}
     */
    public void setJpegExtent(final String value)
    {
        this.setModelProperty(PROP_JPEG_EXTENT, value, false);
    }

    /**
     * @param value
     *            {@link #PROP_JPEG_EXTENT_UNIT}
     */
    public void setJpegExtentUnit(final String value)
    {
        this.setModelProperty(PROP_JPEG_EXTENT_UNIT, value, false);
    }

    /**
     * @param fSet
     *            JPEG optimize
     */
    public void setJpegOptimized(final boolean fSet)
    {
        this.setModelProperty(PROP_JPEG_OPTIMIZED, fSet ? "true" : "false", false);
    }

    /**
     * @param value
     *            {@link #PROP_PROFILE_DITHER}
     */
    public void setProfileDither(final String value)
    {
        this.setModelProperty(PROP_PROFILE_DITHER, value, false);
    }

    /**
     * @param value
     *            {@link #PROP_PROFILE_INTENT}
     */
    public void setProfileIntent(final String value)
    {
        this.setModelProperty(PROP_PROFILE_INTENT, value, false);
    }

    /**
     * @param iQ
     *            Quality parameter, clamped to 0..100
     */
    public void setQuality(final int iQ)
    {
        // Clamps before storing: 150 is stored as "100", -5 as "0" and 75 as "75". The int becomes
        // text by string concatenation.
        this.setModelProperty(PROP_QUALITY, "" + Math.min(100, Math.max(0, iQ)), false);
    }

    /**
     * @param value
     *            Resize filter
     */
    public void setResizeFilter(final String value)
    {
        this.setModelProperty(PROP_RESIZE_FILTER, value, false);
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @param fKeepRatio
     *            Keep aspect ratio parameter
     */
    public void setResizeKeepAspectRatio(final String strPrefix, final boolean fKeepRatio)
    {
        // Writes under the prefix plus "keepProportions", the key isResizeKeepAspectRatio reads.
        // The same prefix must be passed to both for the value to be found.
        this.setModelProperty(strPrefix + PROP_KEEP_ASPECT_RATIO, fKeepRatio ? "true" : "false", false);
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @param valueMaxHeight
     *            Max height parameter
     */
    public void setResizeMaxHeight(final String strPrefix, final String valueMaxHeight)
    {
        // Stores the height string unparsed, so any text, including an empty one, is kept as is.
        this.setModelProperty(strPrefix + PROP_MAX_HEIGHT, valueMaxHeight, false);
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @param valueMaxWidth
     *            Max width parameter
     */
    public void setResizeMaxWidth(final String strPrefix, final String valueMaxWidth)
    {
        this.setModelProperty(strPrefix + PROP_MAX_WIDTH, valueMaxWidth, false);
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @param valueMinHeight
     *            Min height parameter
     */
    public void setResizeMinHeight(final String strPrefix, final String valueMinHeight)
    {
        this.setModelProperty(strPrefix + PROP_MIN_HEIGHT, valueMinHeight, false);
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @param valueMinWidth
     *            Min width parameter
     */
    public void setResizeMinWidth(final String strPrefix, final String valueMinWidth)
    {
        this.setModelProperty(strPrefix + PROP_MIN_WIDTH, valueMinWidth, false);
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @param fStrip
     *            Strip ICC profiles when resizing
     */
    public void setResizePhotoshopStrip(final String strPrefix, final boolean fStrip)
    {
        // Writes the prefix plus "stripProfiles"; with an empty prefix this is the same key as the
        // plain PROP_STRIP constant.
        this.setModelProperty(strPrefix + PROP_STRIP, fStrip ? "true" : "false", false);
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @param fResample
     *            Resample parameter
     */
    public void setResizeResample(final String strPrefix, final boolean fResample)
    {
        this.setModelProperty(strPrefix + PROP_RESAMPLE, fResample ? "true" : "false", false);
    }

    /**
     * @param strPrefix
     *            Prefix for the property
     * @param valueResolution
     *            Resolution parameter
     */
    public void setResizeResolution(final String strPrefix, final String valueResolution)
    {
        this.setModelProperty(strPrefix + PROP_RESOLUTION, valueResolution, false);
    }

    /**
     * @param fSet
     *            Separate image oriented setup
     */
    public void setUseSeparateImageOrientedSetup(final boolean fSet)
    {
        // Writes only the flag and leaves the prefixed keys written for either orientation
        // untouched.
        this.setModelProperty(PROP_USE_SEPARATED_IMAGE_ORIENTED_SETUP, fSet ? "true" : "false", false);
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#willRemoveOriginalItem()
     */
    @Override
    public boolean willRemoveOriginalItem()
    {
        // Returns false, so the action is declared to leave the source item in place.
        return false;
    }

}
