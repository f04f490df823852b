package se.obmevo.corbit.common.wcomponent.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.EmailAttachmentModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.LUtil;
import se.obmevo.core.ReadonlyList;
import se.obmevo.util.StringUtil;

/**
 * This workflow action sends out an email with specified attachments.
 */
public class ActionEmailModel extends AWorkflowActionModel {

	/**
	 * Serialization version; models of this class are Serializable through the superclass.
	 */
	private static final long	serialVersionUID				= 1;

	/**
	 * Key for the list of attachments.
	 * Content: List of EmailAttachmentModel objects.
	 */
	public static final String	P_ATTACHMENT_LIST				= "attachmentList";

	/**
	 * Key for flag, if current file should be attached to email.
	 * Content: "true" or "false".
	 */
	public static final String	P_ATTACH_CURRENT_FILE			= "attachCurrentFile";

	/**
	 * Key for flag, which stores, if and how the current file should be renamed, before attaching it.
	 * This is useful if you want to change the file type of the current file.
	 * Content: Rename syntax.
	 */
	public static final String	P_CURRENT_FILE_NAME_CHANGE		= "currentFileNameChange";

	/**
	 * Key for email mesage subject. Content: Text string.
	 */
	public static final String	P_EMAIL_SUBJECT					= "emailSubject";

	/**
	 * Key for email message body. Content: Text string.
	 */
	public static final String	P_EMAIL_BODY					= "emailBody";

	/**
	 * Key for BCC addressees list.
	 * Content: String with comma-separated email addresses.
	 */
	public static final String	P_SEND_BCC						= "sendBCC";

	/**
	 * Key for CC/Carbon Copy addressees list.
	 * Content: String with comma-separated email addresses.
	 */
	public static final String	P_SEND_CC						= "sendCC";

	/**
	 * Key for receipient email address.
	 * Content: String with comma-separated email addresses.
	 */
	public static final String	P_SEND_TO						= "sendTo";

	/**
	 * Key for SMTP server Virtual Client ID (object pool).
	 * Content: Reference to VC ID.
	 */
	public static final String	P_SMTP_VCID						= "smtpVCID";

	/**
	 * Migrates settings stored under older keys. The XML in "emailSetup" is split into the
	 * separate properties, and ".smtpID" moves to P_SMTP_VCID. Each old key is removed after
	 * conversion, so a later check finds it empty and does not convert it again.
	 */
	@Override
	protected void checkModelPropertiesImpl()
	{
		super.checkModelPropertiesImpl();
		String strOld = null;
		//old email setup
		strOld = getModelProperty("emailSetup", "");
		// An empty or absent old value means there is nothing to migrate.
		if (strOld.length() > 0)
		{
			// Kept when the XML could not be parsed, so a failed parse does not lose the old setup.
			if (parseOldEmailSetup(strOld))
				removeModelProperty("emailSetup");
		}
		//smtp vcid
		strOld = getModelProperty(".smtpID", "");
		if (strOld.length() > 0)
		{
			setSMTPVCID(strOld);
			removeModelProperty(".smtpID");
		}
		strOld = null;
	}

	/**
	 * Items of the attachment list are built as EmailAttachmentModel. All other keys fall back to
	 * the superclass.
	 */
	@Override
	protected Object createListItem(final String strKey, final String strIdentifier)
	{
		if (P_ATTACHMENT_LIST.equals(strKey)) { return new EmailAttachmentModel(); }
		return super.createListItem(strKey, strIdentifier);
	}

	/**
	 * Error kinds this action can report, including connection failures.
	 */
	@Override
	public void createPossibleErrors(final List<WorkflowRuntimeError> lst)
	{
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	/**
	 * Getter for flag, if current file should be attached to email.
	 * Content: <code>true</code> or <code>false</code>.
	 * 
	 * @return boolean
	 */
	public boolean getAttachCurrentFile()
	{
		// Only the exact text "true" reads as true. An absent property, or any other value, reads
		// as false.
		return "true".equals(getModelProperty(P_ATTACH_CURRENT_FILE, ""));
	}

	/**
	 * Getter for list of file attachments.
	 * 
	 * @return ReadonlyList
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ReadonlyList<EmailAttachmentModel> getAttachments()
	{
		// Raw cast because getList is untyped. Items for this key are created as
		// EmailAttachmentModel by createListItem and getPropertyListClass.
		return (ReadonlyList)getList(P_ATTACHMENT_LIST);
	}

	@Override
	public String getClassID()
	{
		return "system.action.email";
	}

	/**
	 * Getter for flag, which stores, if and how the current file should be renamed, before attaching it.
	 * This is useful if you want to change the file type of the current file.
	 * Content: Rename syntax.
	 * 
	 * @return String
	 */
	public String getCurrentFileNameChange()
	{
		return getModelProperty(P_CURRENT_FILE_NAME_CHANGE, "");
	}

	/**
	 * Getter for email message body. Content: Text string.
	 * 
	 * @return String
	 */
	public String getEmailBody()
	{
		return getModelProperty(P_EMAIL_BODY, "");
	}

	/**
	 * Getter for email message subject. Content: Text string.
	 * 
	 * @return String
	 */
	public String getEmailSubject()
	{
		return getModelProperty(P_EMAIL_SUBJECT, "");
	}

	@Override
	protected String getListItemIdentifier(final String strKey, final Object item)
	{
		// Attachments carry no identifier. Every entry gets the empty string.
		if (P_ATTACHMENT_LIST.equals(strKey)) { return ""; }
		return super.getListItemIdentifier(strKey, item);
	}

	@Override
	protected Class<?> getPropertyListClass(final String strKey)
	{
		// Must name the same class that createListItem builds for this key.
		if (P_ATTACHMENT_LIST.equals(strKey)) { return EmailAttachmentModel.class; }
		return super.getPropertyListClass(strKey);
	}

	/**
	 * Getter for BCC addressees list.
	 * Content: String with comma-separated email addresses.
	 * 
	 * @return String
	 */
	public String getSendBCC()
	{
		return getModelProperty(P_SEND_BCC, "");
	}

	/**
	 * Getter for CC/Carbon Copy list.
	 * Content: String with comma-separated email addresses.
	 * 
	 * @return String
	 */
	public String getSendCC()
	{
		return getModelProperty(P_SEND_CC, "");
	}

	/**
	 * Getter for directly addressed top receipients.
	 * Content: String with comma-separated email addresses.
	 * 
	 * @return String
	 */
	public String getSendTo()
	{
		return getModelProperty(P_SEND_TO, "");
	}

	/**
	 * Getter for SMTP server Virtual Client ID (object pool).
	 * Content: Reference to VC ID.
	 * 
	 * @return String
	 */
	public String getSMTPVCID()
	{
		return getModelProperty(P_SMTP_VCID, "");
	}

	/**
	 * Helper function for parsing older email setup.
	 * 
	 * @param str XML string with old email setup.
	 * @return false if the XML could not be parsed
	 */
	private boolean parseOldEmailSetup(final String str)
	{
		// Expected layout: a root holding emailToList, emailCCList and emailBCCList with
		// emailAddress children, plus emailSubject and emailBody. It also holds
		// emailAttachmentList, which contains emailAttachment (path as text) or emailAttachmentV2
		// (path and rename children) and has the attributes attachCurrentFile and
		// attachCurrentFileRename.
		Document doc = null;
		Element elRoot = null;
		NodeList lstTmp = null;
		Node elTmp = null;
		StringBuffer strTmp = null;
		List<EmailAttachmentModel> lstAtt = new ArrayList<>();
		EmailAttachmentModel att = null;
		try
		{
			doc = LUtil.getXMLDocument(str);
			// A null document leaves elRoot null, and then no property is set at all.
			elRoot = (doc == null ? null : doc.getDocumentElement());
		}
		catch (IOException e)
		{
			// The raw setup is HTML-escaped because the log message is built as HTML.
			log(Level.SEVERE, "Could not parse old email setup<br />" + StringUtil.htmlEscape(str), e);
		}
		if (elRoot != null)
		{
			//receipients
			strTmp = new StringBuffer("");
			try
			{
				// Only the first emailToList is read. If it is missing, item(0) is null, the
				// exception is swallowed, and the To list ends up empty.
				lstTmp = ((Element)elRoot.getElementsByTagName("emailToList").item(0)).getElementsByTagName("emailAddress");
				int iM = lstTmp.getLength();
				for (int i = 0; i < iM; i++)
				{
					elTmp = lstTmp.item(i);
					// Commas go only between entries. For example, addresses a and b become "a,b".
					if (strTmp.length() > 0)
					{
						strTmp.append(",");
					}
					strTmp.append(LUtil.getNodeValue(elTmp));
				}
			}
			catch (Exception e1)
			{
			}
			// Always written, so a missing list still sets the property to an empty string.
			setSendTo(strTmp.toString());
			//cc
			strTmp = new StringBuffer("");
			try
			{
				// Same scheme as the To list, read from emailCCList.
				lstTmp = ((Element)elRoot.getElementsByTagName("emailCCList").item(0)).getElementsByTagName("emailAddress");
				int iM = lstTmp.getLength();
				for (int i = 0; i < iM; i++)
				{
					elTmp = lstTmp.item(i);
					if (strTmp.length() > 0)
					{
						strTmp.append(",");
					}
					strTmp.append(LUtil.getNodeValue(elTmp));
				}
			}
			catch (Exception e1)
			{
			}
			setSendCC(strTmp.toString());
			//bcc
			strTmp = new StringBuffer("");
			try
			{
				// Same scheme as the To list, read from emailBCCList.
				lstTmp = ((Element)elRoot.getElementsByTagName("emailBCCList").item(0)).getElementsByTagName("emailAddress");
				int iM = lstTmp.getLength();
				for (int i = 0; i < iM; i++)
				{
					elTmp = lstTmp.item(i);
					if (strTmp.length() > 0)
					{
						strTmp.append(",");
					}
					strTmp.append(LUtil.getNodeValue(elTmp));
				}
			}
			catch (Exception e1)
			{
			}
			setSendBCC(strTmp.toString());
			//subject
			strTmp = new StringBuffer("");
			try
			{
				strTmp.append(LUtil.getNodeValue(elRoot.getElementsByTagName("emailSubject").item(0)));
			}
			catch (Exception e1)
			{
			}
			setEmailSubject(strTmp.toString());
			//body
			strTmp = new StringBuffer("");
			try
			{
				strTmp.append(LUtil.getNodeValue(elRoot.getElementsByTagName("emailBody").item(0)));
			}
			catch (Exception e1)
			{
			}
			setEmailBody(strTmp.toString());
			//attachments
			try
			{
				// Old-style entries hold the path as their text and have no rename.
				lstTmp = ((Element)elRoot.getElementsByTagName("emailAttachmentList").item(0)).getElementsByTagName("emailAttachment");
				int iM = lstTmp.getLength();
				for (int i = 0; i < iM; i++)
				{
					elTmp = lstTmp.item(i);
					att = new EmailAttachmentModel();
					att.setPath(LUtil.getNodeValue(elTmp));
					att.setRename("");
					lstAtt.add(att);
				}
				// V2 entries hold path and rename as child elements. Both loops share one try
				// block: a failure here keeps the old-style entries already collected, while a
				// missing emailAttachmentList leaves the list empty.
				lstTmp = ((Element)elRoot.getElementsByTagName("emailAttachmentList").item(0)).getElementsByTagName("emailAttachmentV2");
				int iM1 = lstTmp.getLength();
				for (int i = 0; i < iM1; i++)
				{
					elTmp = lstTmp.item(i);
					att = new EmailAttachmentModel();
					att.setPath(LUtil.getNodeValue(((Element)elTmp).getElementsByTagName("path").item(0)));
					att.setRename(LUtil.getNodeValue(((Element)elTmp).getElementsByTagName("rename").item(0)));
					lstAtt.add(att);
				}
			}
			catch (Exception e1)
			{
			}
			// Replaces the attachment list, even with an empty one.
			setList(P_ATTACHMENT_LIST, lstAtt);
			//attach current file
			strTmp = new StringBuffer("");
			try
			{
				strTmp.append(LUtil.getNodeAttribute(elRoot.getElementsByTagName("emailAttachmentList").item(0), "attachCurrentFile"));
			}
			catch (Exception e1)
			{
			}
			// Only an attribute value of exactly "true" turns the flag on.
			setAttachCurrentFile("true".equals(strTmp.toString()));
			//rename current file
			strTmp = new StringBuffer("");
			try
			{
				strTmp.append(LUtil.getNodeAttribute(elRoot.getElementsByTagName("emailAttachmentList").item(0), "attachCurrentFileRename"));
			}
			catch (Exception e1)
			{
			}
			// StringBuffer.append writes the text "null" for a null String, so an absent rename
			// value is mapped back to empty here.
			setCurrentFileNameChange("null".equals(strTmp.toString()) ? "" : strTmp.toString());
		}
		final boolean fParsed = elRoot != null;
		doc = null;
		elRoot = null;
		lstTmp = null;
		elTmp = null;
		strTmp = null;
		att = null;
		return fParsed;
	}

	/**
	 * Setter for flag, if current file should be attached to email.
	 * 
	 * @param f Flag
	 */
	public void setAttachCurrentFile(final boolean f)
	{
		// Stored as "true" or "false". The getter compares against "true" exactly.
		setModelProperty(P_ATTACH_CURRENT_FILE, (f ? "true" : "false"), false);
	}

	/**
	 * Setter for flag, which stores, if and how the current file should be renamed, before attaching it.
	 * This is useful if you want to change the file type of the current file.
	 * 
	 * @param str Rename syntax
	 */
	public void setCurrentFileNameChange(final String str)
	{
		setModelProperty(P_CURRENT_FILE_NAME_CHANGE, str, false);
	}

	/**
	 * Setter for email message body. Content: Text string.
	 * 
	 * @param str Body
	 */
	public void setEmailBody(final String str)
	{
		setModelProperty(P_EMAIL_BODY, str, false);
	}

	/**
	 * Setter for email message subject. Content: Text string.
	 * 
	 * @param str Subject
	 */
	public void setEmailSubject(final String str)
	{
		setModelProperty(P_EMAIL_SUBJECT, str, false);
	}

	/**
	 * Setter for BCC addressees list.
	 * Content: String with comma-separated email addresses.
	 * 
	 * @param str List of BCC email addresses.
	 */
	public void setSendBCC(final String str)
	{
		setModelProperty(P_SEND_BCC, str, false);
	}

	/**
	 * Setter for CC/Carbon Copy list.
	 * Content: String with comma-separated email addresses.
	 * 
	 * @param str List of email addresses.
	 */
	public void setSendCC(final String str)
	{
		setModelProperty(P_SEND_CC, str, false);
	}

	/**
	 * Setter for directly addressed top receipients.
	 * Content: String with comma-separated email addresses.
	 * 
	 * @param str List of email addresses.
	 */
	public void setSendTo(final String str)
	{
		setModelProperty(P_SEND_TO, str, false);
	}

	/**
	 * Setter for SMTP server Virtual Client ID (object pool).
	 * Content: Reference to VC ID.
	 * 
	 * @param str Virtual Client ID
	 */
	public void setSMTPVCID(final String str)
	{
		setModelProperty(P_SMTP_VCID, str, false);
	}

	/**
	 * This action does not remove the original item.
	 */
	@Override
	public boolean willRemoveOriginalItem()
	{
		return false;
	}
}
