/*
 * Parses an XML string into a list of ExclusionEntry objects when the reader is constructed, using
 * the inherited XmlConfigStore helpers. Each element child of the DynamicExclusions node becomes
 * one entry, which callers read through getExclusions.
 */
package com.velronia.syncrify.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.CommonUtils;
import app.config.XmlConfigStore;

/**
 * Reads dynamic exclusions from an XML string.
 */
public class DynamicExclusionsReader extends XmlConfigStore {

	
	private List<ExclusionEntry> exclusions;
	
	public DynamicExclusionsReader(String xml) {
		super();
		loadExclusions(xml);
	}
	
	/**
	 * Returns the exclusions read from the XML.
	 */
	public List<ExclusionEntry> getExclusions(){
		// Callers get the stored list itself, not a copy, so changes they make show up in later
		// calls.
		if (exclusions == null) {
			exclusions = new ArrayList<ExclusionEntry>();
		}
		return exclusions;
	}
	
	/**
	 * Loads exclusions from the supplied XML
	 * @param xml
	 */
	private void loadExclusions(String xml){
		InputStream input = CommonUtils.stringStream(xml);
		// The list is created before parsing, so XML that cannot be read, or that has no
		// DynamicExclusions node, leaves an empty list.
		exclusions = new ArrayList<ExclusionEntry>();		
		if (readConfig(input)){
			Node holdersNodes = goDeepAndGetElementNode("DynamicExclusions", 4);
			if (holdersNodes != null){
				NodeList children = holdersNodes.getChildNodes();
				for (int i=0; i<children.getLength(); i++) { 
					Node candidate = children.item(i); 
					// Whitespace text and comment nodes between entries are skipped.
					if (candidate.getNodeType() != Node.ELEMENT_NODE){
						continue;
					}
					ExclusionEntry oneHolder = new ExclusionEntry();
					oneHolder.setTriggerFolder(getEmbeddedNodeValue(candidate, "Tlf", ""));
					// A missing Tlf gives an empty trigger folder, and a missing AdditionalDepth
					// gives a depth of 1.
					oneHolder.setRelativeDepth(getEmbeddedNodeValueInt(candidate, "AdditionalDepth", 1));
					oneHolder.setExcludePattern(getEmbeddedNodeValue(candidate, "SelFilter"));
					exclusions.add(oneHolder);
				}
			}
			
		}
		try {
			input.close();
		} catch (IOException e) {
		}
	}
}
