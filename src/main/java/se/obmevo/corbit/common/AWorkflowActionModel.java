package se.obmevo.corbit.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.DestinationModel;
import se.obmevo.FileItem;
import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.AMacro;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroContainer;
import se.obmevo.corbit.common.wcomponent.IWithIgnoreOption;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.core.layout.LayoutToggleSwitchModel;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * <p>
 * Common implementation for workflow actions.
 * </p>
 * 
 */
public abstract class AWorkflowActionModel extends AWComponentModel implements
		IWorkflowActionModel
{
	/** Serialization version */
	private static final long serialVersionUID = 1L;
	/** Input key for destination file name change */
	public static final String INPUT_KEY_DESTINATION_FILE_NAME = "action.destination.fileName";
	/** Input key for destination folder structure handling */
	public static final String INPUT_KEY_DESTINATION_KEEP_FOLDER_STRUCTURE = "action.destination.keepFolderStructure";
	/** Input key for destination overwriting */
	public static final String INPUT_KEY_DESTINATION_OVERWRITE = "action.destination.overwrite";
	/** Input key for destination root folder */
	public static final String INPUT_KEY_DESTINATION_ROOT_FOLDER = "action.destination.rootFolder";
	/** Input key for destination routing folder */
	public static final String INPUT_KEY_DESTINATION_ROUTING_FOLDER = "action.destination.routingFolder";
	/** Input key for destination safety local folder */
	public static final String INPUT_KEY_DESTINATION_SAFETY_LOCAL_FOLDER = "action.destination.safetyLocalFolder";
	/** Predefined property key for XML datas */
	public static final String P_SOURCE_XML = "xml-sourceXML";
	/** The source model */
	private transient WorkflowActionSourceModel mpropSource;
	/** The listener for the source model changes */
	private transient PropertyChangeListener mlistenerSource;
	/** The additional outputs */
	private transient List<WorkflowConnectorBase> mlstOutputs;

	/**
	 * {@inheritDoc}
	 * </p>
	 * Also updates any changed destination properties.
	 */
	@Override
	public void applyTransferChange(ILayoutComponent<? extends ILayoutComponentModel> cmp)
	{
		// The base class applies the transfer first. Then the destination is parsed again from the
		// model properties as they now stand.
		super.applyTransferChange(cmp);
		// Check for changes to destination properties and update the
		// destination XML model
		DestinationModel dest = null;
		try
		{
			// Only the field named by the input reference is changed below. For any other
			// reference the parsed destination is exported back unchanged.
			dest = DestinationModel.parseDestination(
					getModelProperties(),
					null);
			// This is a switch on a String, so a null input reference UID throws
			// NullPointerException. The catch below does not handle that.
			switch (cmp.getLayoutModel().getInputReferenceUID())
			{
			case INPUT_KEY_DESTINATION_FILE_NAME:
				// The casts assume that file name and folder inputs are text fields and that the
				// two flags are toggle switches. Any other model type throws ClassCastException.
				dest.setFileName(((LayoutTextFieldModel) cmp.getLayoutModel())
						.getText());
				break;
			case INPUT_KEY_DESTINATION_KEEP_FOLDER_STRUCTURE:
				dest.setKeepFolderStructure(((LayoutToggleSwitchModel) cmp
						.getLayoutModel()).isSelected());
				break;
			case INPUT_KEY_DESTINATION_OVERWRITE:
				dest.setOverwrite(((LayoutToggleSwitchModel) cmp.getLayoutModel())
						.isSelected());
				break;
			case INPUT_KEY_DESTINATION_ROOT_FOLDER:
				dest.setRootFolder(((LayoutTextFieldModel) cmp.getLayoutModel())
						.getText());
				break;
			case INPUT_KEY_DESTINATION_ROUTING_FOLDER:
				dest.setRoutingFolder(((LayoutTextFieldModel) cmp
						.getLayoutModel()).getText());
				break;
			case INPUT_KEY_DESTINATION_SAFETY_LOCAL_FOLDER:
				dest.setSafetyLocalFolder(((LayoutTextFieldModel) cmp
						.getLayoutModel()).getText());
				break;
			}
			// The whole destination is exported into a fresh map. Every destination key is
			// therefore rewritten, not only the one that changed.
			Map<String, String> mapDest = new HashMap<String, String>();
			DestinationModel.exportDestination(
					dest,
					mapDest,
					null);
			setModelProperties(
					mapDest,
					false,
					false);
		} catch (XPathExpressionException | IllegalArgumentException
				| IOException | TransformerException e)
		{
			// When parsing or export fails the model properties are not updated, and the error is
			// only printed.
			e.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 * </p>
	 * Validation not implemented.
	 */
	@Override
	public List<IStationComponentConfigurationNote> checkConfiguration(
			Map<String, String> mapProp)
	{
		// Validation not implemented
		return null;
	}

	/**
	 * Migrates legacy keys. Old destination keys are folded into "destinationXML", "sourceXML"
	 * moves to P_SOURCE_XML, and "sourceType"/"sourceExternalPath" become a source model.
	 */
	@Override
	protected void checkModelPropertiesImpl()
	{
		// If there is a new destination XML, do nothing, otherwise if there
		// are old destination properties, parse the destination and
		// regenerate the XML
		String strOld = null;
		super.checkModelPropertiesImpl();
		boolean fHasNewDest = false;
		// Any key ending in "destinationXML" counts, whatever it starts with.
		for (String strKey : getModelProperties().keySet())
		{
			if (strKey.endsWith("destinationXML"))
			{
				fHasNewDest = true;
				break;
			}
		}
		boolean fCleanup = fHasNewDest;
		if (!fHasNewDest)
		{
			// No new destination is set, parse current properties
			DestinationModel dest = null;
			// Parse errors are ignored and leave dest null. No XML is written in that case, and
			// the legacy keys are then kept.
			try
			{
				dest = DestinationModel.parseDestination(
						getModelProperties(),
						null);
			} catch (XPathExpressionException | IllegalArgumentException
					| IOException e)
			{
			}
			if (dest != null)
			{
				// Update the destination XML
				try
				{
					setModelProperty(
							"destinationXML",
							LUtil.formatXML(dest.toXMLElement()),
							false);
					fCleanup = true;
				} catch (TransformerException | IOException e)
				{
				}
			}
		}
		// This must run after the parse above, which reads these legacy keys.
		if (fCleanup)
		{
			cleanupOldDestinationProperties();
		}
		strOld = getModelProperty(
				"sourceXML",
				"");
		if (strOld != null && strOld.length() > 0)
		{
			// The value is copied under the new key before the old key is removed.
			setModelProperty(
					P_SOURCE_XML,
					strOld,
					false);
			removeModelProperty("sourceXML");
		}
		strOld = getModelProperty(
				"sourceType",
				"");
		if (strOld != null && strOld.length() > 0)
		{
			// setActionSource(mod) writes P_SOURCE_XML. If both "sourceXML" and "sourceType" were
			// present, this overwrites the value migrated just above.
			WorkflowActionSourceModel mod = new WorkflowActionSourceModel();
			mod.setSourceType(WorkflowActionSourceType.parse(strOld));
			mod.setExternalFilePath(getModelProperty(
					"sourceExternalPath",
					""));
			setActionSource(mod);
			removeModelProperty("sourceType");
			removeModelProperty("sourceExternalPath");
		}
		strOld = null;
	}

	/**
	 * Cleanup old destination properties.
	 * 
	 */
	private void cleanupOldDestinationProperties()
	{
		// These key names must match the stored legacy keys exactly, including the leading "." and
		// the trailing ";".
		removeModelProperty("rootFolder");
		removeModelProperty(".destinationRoot");
		removeModelProperty("destinationFolder");
		removeModelProperty("routingFolder");
		removeModelProperty("moveFileFolder");
		removeModelProperty("copyFileFolder");
		removeModelProperty("unzippedFolder");
		removeModelProperty(".destinationDynamic");
		removeModelProperty("destinationRouting");
		removeModelProperty(".serverPath");
		removeModelProperty(".subDestination");
		removeModelProperty("nameChange");
		removeModelProperty("fileNameChange");
		removeModelProperty(".nameChange");
		removeModelProperty(".fileName");
		removeModelProperty("keepFolderStructure");
		removeModelProperty("keepFolderStructure;");
		removeModelProperty("overWrite");
	}

	@Override
	public WorkflowActionSourceModel getActionSource()
	{
		// Never returns null. The field is transient, so after deserialization an empty source
		// model is created here until P_SOURCE_XML is set again.
		if (mpropSource == null)
		{
			mpropSource = new WorkflowActionSourceModel();
		}
		return mpropSource;
	}

	@Override
	public List<WorkflowConnectorBase> getAdditionalOutputs()
	{
		// The field is transient, so additional outputs come back as an empty list after
		// deserialization.
		if (mlstOutputs == null)
		{
			mlstOutputs = new ArrayList<WorkflowConnectorBase>();
		}
		return mlstOutputs;
	}

	/**
	 * {@inheritDoc}
	 * </p>
	 * Result is {@link WorkflowComponentCategoryType#ACTION}
	 */
	@Override
	public WorkflowComponentCategoryType getCategory()
	{
		return WorkflowComponentCategoryType.ACTION;
	}

	/**
	 * {@inheritDoc}
	 * </p>
	 * Result is "input".
	 */
	@Override
	public String getConnectorInputUID()
	{
		return "input";
	}

	@Override
	public List<String> getConnectorOutputUIDs()
	{
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove outputs through
		// it.
		return Arrays.asList(getConnectorPassonUID());
	}

	/**
	 * {@inheritDoc}
	 * </p>
	 * Result is "passon".
	 */
	@Override
	public String getConnectorPassonUID()
	{
		return "passon";
	}

	/**
	 * Calculates the destination file item, without overridden file name
	 * change and expecting a file result.
	 * 
	 * @param mod
	 *            The action model
	 * @param handler
	 *            The handling model
	 * @param item
	 *            The handled item
	 * @param fileSource
	 *            The source file reference if available
	 * @param logger
	 *            The optional logger
	 * @return The resulting destination
	 * @throws ParseException
	 *             On parse problems
	 * @throws XPathExpressionException
	 *             On XPath problems
	 * @throws IllegalArgumentException
	 *             On argument problems
	 * @throws IOException
	 *             On parse IO problems
	 * @throws WorkflowRuntimeException
	 *             If the destination is not accessible
	 */
	public static final IFileItem getDestinationFile(AWorkflowActionModel mod,
			HandlingModel handler, IItemWrapper item, FTFile fileSource,
			TemporaryLogger logger) throws ParseException,
			XPathExpressionException, IllegalArgumentException, IOException,
			WorkflowRuntimeException
	{
		// A null override means the configured file name change is used. true means the name is
		// appended to the destination folder.
		return getDestinationFile(
				mod,
				handler,
				item,
				fileSource,
				null,
				true,
				logger);
	}

	/**
	 * Performs standard handling of action destination settings, and returns
	 * the resulting {@linkplain IFileItem file item}.
	 * </p>
	 * 
	 * <pre>
	 * If no root folder is configured and the parameter {@linkplain FTFile file source}
	 * is null, an empty root is used and the result is null.
	 * 
	 * If the parameter {@linkplain FTFile file source} is not null, but the 
	 * root folder is empty, the root folder is the file source parent folder.
	 * 
	 * The result is null if the destination file already exists and must not
	 * be overwritten.
	 * </pre>
	 * 
	 * @param mod
	 *            The action model
	 * @param handler
	 *            The handling model
	 * @param item
	 *            The handled item
	 * @param fileSource
	 *            The source file reference if available
	 * @param strOverriddenFileNameChange
	 *            An overridden filename change
	 * @param fFileResult
	 *            Is the result expected to be a file
	 * @param logger
	 *            The optional logger
	 * @return The resulting destination
	 * @throws ParseException
	 *             On parse problems
	 * @throws XPathExpressionException
	 *             On XPath problems
	 * @throws IllegalArgumentException
	 *             On argument problems
	 * @throws IOException
	 *             On parse IO problems
	 * @throws WorkflowRuntimeException
	 *             If the destination is not accessible
	 */
	public static final IFileItem getDestinationFile(AWorkflowActionModel mod,
			HandlingModel handler, IItemWrapper item, FTFile fileSource,
			String strOverriddenFileNameChange, boolean fFileResult,
			TemporaryLogger logger) throws ParseException,
			XPathExpressionException, IllegalArgumentException, IOException,
			WorkflowRuntimeException
	{
		IFileItem fileResult = null;
		DestinationModel dest = null;
		String strRoot = null, //
		strRoutingDest = null, //
		strNameChange = null, //
		strName = null;
		StringBuffer strLog = new StringBuffer();
		MacroContainer mc = null;
		boolean fOverwrite = false;
		boolean fKeepFolderStructure = false;
		// The ignore-if-same option only applies to models implementing IWithIgnoreOption.
		boolean fIgnoreIfSameFile = mod instanceof IWithIgnoreOption ? ((IWithIgnoreOption) mod)
				.isIgnoreIfSame() : false;
		try
		{
			// Exceptions from here on propagate, but the finally block still emits the collected
			// log.
			dest = DestinationModel.parseDestination(
					mod.getModelProperties(),
					null);
			strRoot = dest.getRootFolder();
			strLog.append(LogUtil.wrapDiv(
					Level.FINER,
					"Root (original): " + strRoot,
					null));
			if (strRoot != null && strRoot.length() > 0)
			{
				mc = CorbitMacroUtil.parseMacroText(strRoot.trim());
				// fileResult is still null here, so the root macro is rendered without a
				// destination reference.
				strRoot = CorbitMacroUtil.renderFilePathMacro(
						mc,
						handler,
						null,
						fileSource,
						null,
						fileResult,
						item instanceof LFtpFile ? (LFtpFile) item : null,
						item instanceof LEmailData ? (LEmailData) item : null,
						1,
						-1);
			}
			// This also catches a root that the macro rendered to an empty string.
			if (strRoot == null || strRoot.length() < 1)
			{
				// Use source parent folder if no root folder is specified
				if (fileSource == null)
				{
					// An empty root skips every step below, so the method returns null.
					strRoot = "";
					strLog.append(LogUtil.wrapDiv(
							Level.FINER,
							LUtil.logWrapCollapsible("Root: <empty>",
									"No root folder specified and no source item, using empty root folder<br />Root specification: "
											+ dest.getRootFolder()),
							null));
				}
				else
				{
					strRoot = fileSource.getParentFilePath();
					strLog.append(LogUtil.wrapDiv(
							Level.FINER,
							LUtil.logWrapCollapsible(
									"Root: <b>" + strRoot + "</b>",
									"No root folder specified, using source file parent.<br />Root specification: "
											+ dest.getRootFolder()),
							null));
				}
			}
			else
			{
				strLog.append(LogUtil.wrapDiv(
						Level.FINER,
						"Root: <b>" + strRoot + "</b>",
						null));
			}
			if (!strRoot.isEmpty())
			{
				// The root must already exist and is never created here. Only routing and
				// structure folders are created.
				fileResult = new FileItem(strRoot);
				if (!fileResult.fileExists())
				{
					strLog.append(LogUtil.wrapDiv(
							Level.WARNING,
							"Root folder <b>" + strRoot
									+ "</b> could not be found",
							null));
					throw new WorkflowRuntimeException(
							WorkflowRuntimeError.DESTINATION_NOT_FOUND,
							fileResult.getFilePath());
				}
				strRoutingDest = dest.getRoutingFolder();
				strLog.append(LogUtil.wrapDiv(
						Level.FINER,
						"Routing (original): " + strRoutingDest,
						null));
				if (strRoutingDest != null && strRoutingDest.length() > 0)
				{
					mc = CorbitMacroUtil.parseMacroText(strRoutingDest.trim());
					StringBuffer strT = new StringBuffer();
					for (AMacro m : mc.macros())
					{
						strT.append("<li>");
						strT.append(m.toLogString());
						strT.append("</li>");
					}
					strLog.append(LogUtil.wrapDiv(
							Level.INFO,
							LogUtil.wrapCollapsible("MACRO CONTAINER #"
									+ mc.macros().size(), "<ul>"
									+ strT.toString() + "</ul>"),
							null));
					// Routing macros are rendered with the root as the current destination.
					strRoutingDest = CorbitMacroUtil.renderFilePathMacro(
							mc,
							handler,
							null,
							fileSource,
							null,
							fileResult,
							item instanceof LFtpFile ? (LFtpFile) item : null,
							item instanceof LEmailData ? (LEmailData) item
									: null,
							1,
							-1);
				}
				strLog.append(LogUtil.wrapDiv(
						Level.FINER,
						"Routing: <b>" + strRoutingDest + "</b>",
						null));
				// A non-null override wins even when it is empty. An empty override then falls
				// through to keeping the source name at the name change step below.
				strNameChange = strOverriddenFileNameChange != null ? strOverriddenFileNameChange
						: dest.getFileName();
				fKeepFolderStructure = dest.getKeepFolderStructure();
				fOverwrite = dest.getOverwrite();
				//
				// 1. Apply routing
				//
				if (strRoutingDest != null && strRoutingDest.length() > 0)
				{
					// Folders are created immediately. They remain even if the method later throws
					// or returns null.
					fileResult = fileResult.appendFileName(strRoutingDest);
					fileResult.mkdirs();
				}
				//
				// 2. Apply folder structure if necessary
				//
				if (fKeepFolderStructure && fileSource != null)
				{
					strLog.append(LogUtil.wrapDiv(
							Level.FINER,
							"Keeps folder structure, the known structure is <b>"
									+ (fileSource.getPathFromRoot().isEmpty() ? "[empty]"
											: fileSource.getPathFromRoot())
									+ "</b>",
							null));
					if (fileSource.getPathFromRoot().length() > 0)
					{
						// The structure is appended after routing. Example: root "/out", routing
						// "A", path from root "x/y" and name "f.txt" give "/out/A/x/y/f.txt".
						fileResult = fileResult
								.appendFileName(fileSource.getPathFromRoot());
						fileResult.mkdirs();
					}
				}
				strLog.append(LogUtil.wrapDiv(
						Level.FINER,
						"Destination folder: " + fileResult.getFilePath(),
						null));
				//
				// 3. File name change handling
				//
				strLog.append(LogUtil.wrapDiv(
						Level.FINER,
						"Name change (original): " + strNameChange,
						null));
				if (strNameChange != null && strNameChange.length() > 0)
				{
					mc = CorbitMacroUtil.parseMacroText(strNameChange.trim());
					// The name macro is rendered with the destination folder as the current
					// destination.
					strName = CorbitMacroUtil.renderFilePathMacro(
							mc,
							handler,
							null,
							fileSource,
							null,
							fileResult,
							item instanceof LFtpFile ? (LFtpFile) item : null,
							item instanceof LEmailData ? (LEmailData) item
									: null,
							1,
							-1);
					strLog.append(LogUtil.wrapDiv(
							Level.FINER,
							"Name change: <b>" + strName + "</b>",
							null));
				}
				else if (fileSource != null)
				{
					// Maintain the file name without change
					strName = fileSource.getName();
				}
				// When a folder result is expected, the computed name is only logged and the
				// folder itself is returned.
				if (strName != null && fFileResult)
				{
					fileResult = fileResult.appendFileName(strName);
				}
				strLog.append(LogUtil.wrapDiv(
						Level.FINER,
						"Destination result: <b>" + fileResult.getFilePath()
								+ "</b>",
						null));
				//
				// Performs final checking and return result
				//
				if (!fileResult.copyWithParent().canWrite()
						|| (fileResult.fileExists() && !fileResult.canWrite()))
				{
					strLog.append(LogUtil
							.wrapDiv(
									Level.WARNING,
									"Destination file can not be written due to lack of file write permission",
									null));
					throw new WorkflowRuntimeException(
							WorkflowRuntimeError.DESTINATION_NOT_ACCESSIBLE,
							fileResult.getFilePath());
				}
				// Existence handling applies only to file results. An existing folder result is
				// returned as is.
				if (fileResult.fileExists() && fFileResult)
				{ // Check on previous file together with ignore handling
					// "Same" means equal length and modification time only. The contents are not
					// compared, and a source file is required.
					if (fIgnoreIfSameFile && fileSource != null
							&& fileSource.getLength() == fileResult.fileSize()
							&& fileSource.lastModified() == fileResult
									.lastModified())
					{
						strLog.append(LogUtil
								.wrapDiv(
										Level.FINE,
										"Ignoring result file, result already exists and is the same as source",
										null));
						fileResult = null;
					}
					else if (!fOverwrite)
					{ // Check only on overwrite
						fileResult = null;
						strLog.append(LogUtil
								.wrapDiv(
										Level.FINE,
										"Ignoring result file, result already exists and no overwrite",
										null));
					}
				}
			}
		}
		finally
		{
			// Only the container last assigned to mc is closed. Close errors are ignored so they
			// cannot hide the result or an exception.
			if (mc != null)
			{
				try
				{
					mc.close();
				} catch (Exception e)
				{
				}
			}
			if (strLog.length() > 0)
			{
				// With a logger the entry is written at INFO. Without one it goes to LUtil at
				// FINE.
				if (logger != null)
				{
					logger.log(
							Level.INFO,
							LogUtil.wrapCollapsible("Calculates destination",
									strLog.toString()));
				}
				else
				{
					LUtil.log(
							Level.FINE,
							LogUtil.wrapCollapsible("Calculates destination",
									strLog.toString()));
				}
			}
			strLog.setLength(0);
		}
		dest = null;
		strRoot = null;
		strRoutingDest = null;
		strNameChange = null;
		strName = null;
		strLog = null;
		return fileResult;
	}

	/**
	 * Returns the source model listener for property changes.
	 * 
	 * @return The listener
	 */
	private PropertyChangeListener getListenerSourceChange()
	{
		// One listener instance is kept so that removePropertyChangeListener in setActionSource
		// can detach the same object that was added.
		if (mlistenerSource == null)
		{
			mlistenerSource = new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					try
					{
						// Any change inside the source model re-serializes it into P_SOURCE_XML.
						setModelProperty(
								P_SOURCE_XML,
								getActionSource() == null ? null
										: getActionSource().toXML(),
								false);
					} catch (TransformerException | IOException e)
					{
						e.printStackTrace();
					}
				}
			};
		}
		return mlistenerSource;
	}

	/**
	 * Performs standard handling of action sources, and returns the resulting
	 * {@linkplain FTFile file reference}.
	 * </p>
	 * For an external file source, the configured
	 * {@linkplain WorkflowActionSourceModel#getExternalFilePath() external
	 * path} is rendered as a macro string. Otherwise the passed item is used
	 * directly when it is a local file, converted when it is an FTP file, or
	 * resolved to a local file when it is an email attachment.
	 * 
	 * @param mod
	 *            The action model
	 * @param handler
	 *            The handling model
	 * @param item
	 *            The handled item if available
	 * @return The source file, or null if none could be resolved
	 * @throws ParseException
	 *             On parse problems
	 * @throws MessagingException
	 *             On messages problems
	 * @throws IOException
	 *             On IO problems
	 * @throws InterruptedException
	 *             On execution interruption
	 */
	public static final FTFile getSourceFile(AWorkflowActionModel mod,
			HandlingModel handler, IItemWrapper item) throws ParseException,
			MessagingException, IOException, InterruptedException
	{
		FTFile fileResult = null;
		switch (mod.getActionSource().getSourceType())
		{
		case EXTERNAL_FILE:
			// External file is set directly
			String strExternalPath = null;
			strExternalPath = mod.getActionSource().getExternalFilePath();
			// An empty path is not rendered but still becomes an FTFile. Only a null path yields
			// no file.
			if (strExternalPath != null && strExternalPath.length() > 0)
			{
				strExternalPath = CorbitMacroUtil.renderMacroString(
						strExternalPath.trim(),
						handler,
						item);
			}
			fileResult = strExternalPath == null ? null : new FTFile(
					strExternalPath);
			strExternalPath = null;
			break;
		// Items of any other type, or a null item, give a null result.
		default:
			if (item != null)
			{ // Use out of passed argument
				if (item instanceof FTFile)
				{
					// The passed item itself is returned, not a copy.
					fileResult = (FTFile) item;
				}
				else if (item instanceof LFtpFile)
				{
					fileResult = new FTFile((LFtpFile) item);
				}
				else if (item instanceof LEmailAttachment)
				{
					fileResult = handler
							.getLocalAttachmentFile((LEmailAttachment) item);
				}
			}
			break;
		}
		return fileResult;
	}

	@Override
	protected void modelPropertySet(String strKey, String strValue,
			boolean fMoreUpdates)
	{
		super.modelPropertySet(
				strKey,
				strValue,
				fMoreUpdates);
		// The source model is rebuilt from the new XML each time. If parsing fails, an empty
		// default source is used.
		if (P_SOURCE_XML.equals(strKey))
		{ // Update the source model
			WorkflowActionSourceModel source = new WorkflowActionSourceModel();
			try
			{
				source.setXML(StringUtil.getXMLRootElement(strValue));
			} catch (Exception e)
			{
			}
			// false keeps the property that was just set from being written back.
			setActionSource(
					source,
					false);
		}
	}

	/**
	 * {@inheritDoc}
	 * </p>
	 * The property change listener is set to get changes in order to be able to
	 * store any change.
	 */
	@Override
	public void setActionSource(WorkflowActionSourceModel mod)
	{
		setActionSource(
				mod,
				true);
	}

	/**
	 * Sets the source model, in the same way as
	 * {@link #setActionSource(WorkflowActionSourceModel)}, but optionally
	 * without updating the model property.
	 * 
	 * @param mod
	 *            The model
	 * @param fUpdate
	 *            Should update the model property
	 */
	public void setActionSource(WorkflowActionSourceModel mod, boolean fUpdate)
	{
		// The listener is detached from the old model first, so later changes to that model no
		// longer rewrite P_SOURCE_XML.
		if (mpropSource != null)
		{
			mpropSource.removePropertyChangeListener(getListenerSourceChange());
		}
		mpropSource = mod;
		if (fUpdate)
		{
			try
			{
				// A null model stores a null P_SOURCE_XML value.
				setModelProperty(
						P_SOURCE_XML,
						mpropSource == null ? null : mpropSource.toXML(),
						false);
			} catch (TransformerException | IOException e)
			{
				e.printStackTrace();
			}
		}
		if (mpropSource != null)
		{
			// The listener is attached last, after any property write above.
			mpropSource.addPropertyChangeListener(getListenerSourceChange());
		}
	}

	/**
	 * Checks whether the current action should allow destination usage.
	 * 
	 * @return Should allow destination usage
	 */
	protected boolean shouldCalculateDestinationFile()
	{
		return true;
	}
}
