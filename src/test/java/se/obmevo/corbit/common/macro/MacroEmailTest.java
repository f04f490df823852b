/*
 * Loads an LEmailData from XML through ItemWrapperUtil, gives it to a HandlingTestHandler as its
 * item, and renders EMAIL_* macros with both. The handler derives its name and local attachments
 * from the e-mail. Writing and re-reading the XML must give identical text.
 */
package se.obmevo.corbit.common.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.HandlingTestHandler;
import se.obmevo.corbit.common.ItemWrapperUtil;
import se.obmevo.core.email.LEmailData;

/**
 * The EMAIL_* macros on an e-mail loaded from its XML form, as the source object of a handler.
 */
public class MacroEmailTest {

	@Test
	public void emailMacrosReadTheHandlersEmail() throws Exception {
		// Parsed in the local time zone. The received time is 3,600,000 ms (one hour) later.
		final long lSent = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 10:00").getTime();
		// The object id is XML-escaped in the attribute and comes back unescaped.
		final IItemWrapper item = ItemWrapperUtil.getItem("<lemailData object-id=\"&lt;m1@b.se&gt;\"><from personal=\"Ann B\">a@b.se</from><to>c@d.se, e@f.se</to>"
				+ "<subject>Order 42</subject><sent>" + lSent + "</sent><received>" + (lSent + 3600000) + "</received><body type=\"text/plain\">Hi,\nthanks</body>"
				+ "<body type=\"text/html\">&lt;p&gt;Hi&lt;/p&gt;</body><attachments><EmailAttachment object-id=\"a1\" name=\"o.pdf\">/tmp/o.pdf</EmailAttachment></attachments>"
				+ "</lemailData>");
		final HandlingTestHandler handler = new HandlingTestHandler(item);

		assertTrue(item instanceof LEmailData);
		assertEquals("<m1@b.se>", item.getObjectID());
		assertEquals(item, handler.getEmail());
		// EMAIL_SENT[+1,...] moves the date one day forward. No text/rtf body exists, so
		// EMAIL_BODY[text/rtf] gives the plain text body.
		assertEquals("Order 42 from a@b.se (Ann B) to c@d.se, e@f.se|2024-03-05 10:00|2024-03-05 11:00|2024-03-06|Hi,\nthanks|<p>Hi</p>|Hi,\nthanks",
				CorbitMacroUtil.renderMacroString("%EMAIL_SUBJECT% from %EMAIL_SENDER_ADDRESS% (%EMAIL_SENDER_NAME%) to %EMAIL_TO%|%EMAIL_SENT[yyyy-MM-dd HH:mm]%|"
						+ "%EMAIL_RECEIVED[yyyy-MM-dd HH:mm]%|%EMAIL_SENT[+1,yyyy-MM-dd]%|%EMAIL_BODY%|%EMAIL_BODY[text/html]%|%EMAIL_BODY[text/rtf]%", handler, item));
		// The handler's name is the sender address, " - ", then the subject.
		assertEquals("a@b.se - Order 42", handler.getName());
		// The attachment path is the element's text.
		assertEquals("/tmp/o.pdf", handler.getLocalAttachments().get(0).getPath());
		// the XML form keeps every field
		assertEquals(se.obmevo.util.StringUtil.formatXML(item.toXML()), se.obmevo.util.StringUtil.formatXML(ItemWrapperUtil.getItem(item.toXML()).toXML()));
	}
}
