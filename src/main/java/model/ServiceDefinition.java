/*
 * Describes one service operation: the class implementing it, the operation name, a binding type,
 * a security level, validation flags and an optional class loader for loading that class from a
 * jar. All values are set through plain setters, and toString returns the operation name.
 */
package model;

import jarloader.JarClassLoader;

public class ServiceDefinition extends LauncherBase {
	private boolean strictValidation;
	private boolean skipValidation;
	private String operation;
	private int bindingType;
	private int secLevel;
	/**
	 * Stays null unless a jar-specific loader is set.
	 */
	private JarClassLoader customClassLoader = null;

	public int getBindingType() {
		return bindingType;
	}

	@Override
	public String getClassName() {
		return className;
	}

	public JarClassLoader getCustomClassLoader() {
		return customClassLoader;
	}

	public String getOperation() {
		return operation;
	}

	public int getSecLevel() {
		return secLevel;
	}

	public boolean isSkipValidation() {
		return skipValidation;
	}

	public boolean isStrictValidation() {
		return strictValidation;
	}

	public void setBindingType(int bindingType) {
		this.bindingType = bindingType;
	}

	@Override
	public void setClassName(String className) {
		this.className = className;
	}

	public void setCustomClassLoader(JarClassLoader customClassLoader) {
		this.customClassLoader = customClassLoader;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setSecLevel(int secLevel) {
		this.secLevel = secLevel;
	}

	/**
	 * Parses the level from text. A non-numeric value such as "high", or null, makes
	 * Integer.parseInt throw and sets the level to 0.
	 */
	public void setSecLevel(String secLevel) {
		try {
			this.secLevel = Integer.parseInt(secLevel);
		} catch (NumberFormatException ex) {
			this.secLevel = 0;
		}
	}

	public void setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
	}

	public void setStrictValidation(boolean strictValidation) {
		this.strictValidation = strictValidation;
	}

	@Override
	public String toString() {
		return operation;
	}

}
