/*
 * Gives the XPATH macros a namespace context of their own type, with all lookup behaviour
 * inherited unchanged from NamespaceContextMap.
 */
package se.obmevo.corbit.common.macro;

import java.util.Map;

import se.obmevo.xml.common.NamespaceContextMap;

/**
 * The namespace context of the XPATH macros: the prefixes given as macro parameters, every other
 * prefix resolving to no namespace ("") instead of failing. It is the same as
 * {@link NamespaceContextMap}.
 */
public class EmptyNamespaceContextMap extends NamespaceContextMap {

	/**
	 * @param mapPrefixToUri prefix to namespace URI; may be null or empty
	 */
	public EmptyNamespaceContextMap(final Map<String, String> mapPrefixToUri) {
		// The prefix map is passed through exactly as given.
		super(mapPrefixToUri);
	}
}
