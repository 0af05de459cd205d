package agent;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton holding a set of browser agent strings.
 */

public class AgentRegistry {
	
	// the single shared instance
	private static AgentRegistry instance;
	
	// the known agent names, stored in lower case
	private Set<String> agentNames;
	
	/**
	 * Starts with an empty set, so containsAgent returns false for every string until names are
	 * added.
	 */
	public AgentRegistry() {
		
		// initialize the variable
		agentNames = new HashSet<String>();
	}

	// returns a unique instance
	public static AgentRegistry getInstance() {
		
		// check
		if (instance == null)
			instance = new AgentRegistry();
		
		// Created on the first call; every later call returns that same object.
		return instance;
	}
	
	// given one agent-string, check if it is present in the set or not
	public boolean containsAgent(String oneAgent) {
		// check for null
		if (oneAgent == null)
			return false;
		else {
			// convert it to lower case and check
			return agentNames.contains(oneAgent.toLowerCase());
		}
	}
	
}
