package se.obmevo.xmp;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * One XMP property, read out of an XMP packet.
 */
public interface IXMPModel
{
   /**
    * The value of the property in an XMP packet ("" when absent).
    *
    * @throws TransformerException when the packet cannot be read as XMP
    */
   String getXMPValueAsString( Document docXMP ) throws TransformerException;
}
