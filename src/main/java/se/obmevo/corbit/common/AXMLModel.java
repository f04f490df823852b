package se.obmevo.corbit.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.UUID;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.ALModel;
import se.obmevo.core.IComparableSetupModel;

/**
 * This is the base class for all models that rely on XML data.
 */
public abstract class AXMLModel extends ALModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String P_UID = "localUID";

	private String mpropUID;
	private String mstrHTML;

	/**
	 * Creates a copy of this model for editing purposes.
	 * 
	 * @return The editable copy.
	 */
	public AXMLModel createEditableCopy() {
		AXMLModel mod = null;

		try {
			// The copy is rebuilt from this model's XML, so it starts with the same content; a new
			// random UID is set right after so the two models can be told apart.
			mod = (AXMLModel) ALModel.fromXMLElement(toXMLElement());

			// Change the new UID.
			mod.setUID(UUID.randomUUID().toString());
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | ClassNotFoundException e) {
			// Failures are only printed, and the method then returns null, so callers must handle
			// a null copy.
			e.printStackTrace();
		}

		return mod;
	}

	/**
	 * Create the HTML representation of the model.<br/>
	 * Override to create the HTML representation.
	 * 
	 * @return The HTML representation.
	 */
	protected abstract String createHTMLText();

	/**
	 * Clears the cached HTML representation and signals the property change.
	 */
	@Override
	protected void firePropertyChange(String strPropertyName, Object objOld, Object objNew) {
		// Any property change drops the cached HTML, so the next toHTML call rebuilds it from the
		// current state.
		mstrHTML = null;
		super.firePropertyChange(strPropertyName, objOld, objNew);
	}

	/**
	 * Get the current unique ID of this model.
	 * 
	 * @return The unique ID.
	 */
	public String getUID() {
		// setUID stores the UID as a property; until one is set, the random object ID is used.
		return getProperty(P_UID) == null ? uidProperty() : getProperty(P_UID);
	}

	/**
	 * Merges the model with this one and take over it's value.<br/>
	 * The UID of the current model is kept.
	 * 
	 * @param mod The model to merge in to this one.
	 */
	public void mergeEdited(IComparableSetupModel<?> mod) {
		// The UID is taken before the merge so it can be restored after the other model's XML has
		// replaced this model's content.
		final String strUID = getUID();

		try {
			// mod must be an AXMLModel; any other type makes the cast throw ClassCastException,
			// which is not caught here.
			fromXML(((AXMLModel) mod).toXML());
		} catch (XPathExpressionException | IllegalArgumentException | IOException | InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			// Failures keep the old UID and are passed on to the caller.
			setUID(strUID);
			throw new IllegalStateException("Could not merge", e);
		}

		setUID(strUID);
	}

	/**
	 * The serialized form is this model's XML as one UTF string, so this must stay the mirror of
	 * writeObject.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			fromXML(in.readUTF());
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException e) {
			throw new IOException("Could not read", e);
		}
	}

	private void readObjectNoData() throws ObjectStreamException {
	}

	/**
	 * Set the current unique ID to use.<br/>
	 * If the passed ID is empty, a new unique ID is set.
	 * 
	 * @param strUID The unique ID to use. If empty, a new unique ID is created.
	 */
	public void setUID(String strUID) {
		// A null ID throws NullPointerException here; only an empty string gets a fresh UUID.
		setProperty(P_UID, strUID.length() == 0 ? UUID.randomUUID().toString() : strUID);
	}

	/**
	 * Get an HTML representation of the model's XML content.
	 * 
	 * @return The HTML representation.
	 */
	public String toHTML() {
		// Built once and reused until firePropertyChange clears the cache.
		if (mstrHTML == null) {
			mstrHTML = createHTMLText();
		}

		return mstrHTML.toString();
	}

	/**
	 * Get the random unique identifier of this model.<br/>
	 * The ID remains the same during the whole life-cycle of this object.
	 * 
	 * @return The random, never-changing, unique ID.
	 */
	public String uidProperty() {
		// Created on the first call, so the ID exists only once something asks for it.
		if (mpropUID == null) {
			mpropUID = new String(UUID.randomUUID().toString());
		}

		return mpropUID;
	}

	private void writeObject(ObjectOutputStream out) throws IOException, TransformerException {
		// writeUTF allows at most 65535 encoded bytes, and longer XML throws
		// UTFDataFormatException.
		out.writeUTF(toXML());
	}
}
