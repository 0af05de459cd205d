package com.velronia.sradef.servlet.helper;

import app.config.XmlConfigStore;

import config.AppSettings;
import config.AppConfig;

import app.clientapp.ClientAppLoader;
import app.clientapp.CustomAppLoader;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.GenericError;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.AttackerIpBlocker;
import app.regex.RegexUtils;
import model.ServiceDefinition;

/**
 * Maps operation names to service definitions read from WorkerMappings.xml and the plugin loaders,
 * and builds a handler for each request.
 */
public class WorkerFactory extends XmlConfigStore {
	/**
	 * Log string
	 */
	private static final String LOG_STR = "WorkerFactory";
	/**
	 * Name of the config file
	 */
	private static final String CONFIG_FILE_NAME = "WorkerMappings.xml";

	private static WorkerFactory singleton = null;

	/**
	 * HashMap is used for holding the values
	 */
	private HashMap<String, ServiceDefinition> workerList;

	public static final String INVALID_OPERATION = "Invalid Operation";

	/**
	 * Constructor that reads the config file
	 */
	private WorkerFactory() {
		super();
		workerList = new HashMap<String, ServiceDefinition>(100);
		// Runs once, on the first getInstance call. If the config file is missing or unreadable,
		// the map stays empty and the plugin loaders are not run.
		readConfig();
	}

	/**
	 * Adds an operation that is not listed in the config file.
	 * 
	 * @param hiddenHolder
	 */
	public void addHiddenOperation(ServiceDefinition hiddenHolder) {
		// Replaces any definition already held under the same operation name.
		workerList.put(hiddenHolder.getOperation(), hiddenHolder);
	}

	/**
	 * Returns the singleton
	 */
	public static WorkerFactory getInstance() {
		if (singleton == null) {
			singleton = new WorkerFactory();
		}
		return singleton;
	}
	
	/**
	 * Checks if we want to block the invalid operation.
	 */
	public boolean blockInvalidOperations() {
		return System.getProperty("block.ip.for.too.many.invalid.operations", "false").equalsIgnoreCase("true");
	}

	/**
	 * Creates the appropriate handler. An error handler is instantiated in
	 * case the specified operation is not found. The caller should not rely upon
	 * a NULL value in case of the operation type being not defined. An error
	 * handler is always instantiated in its place
	 * 
	 * Note that we validate each incoming parameter here. Operations can disable
	 * it in the config file by setting the skipValidation value to true.
	 * 
	 * @param operation
	 * @param request
	 * @param response
	 */
	public WorkerHandler createHandler(AdminWorker worker, String operation, HttpServletRequest request, HttpServletResponse response) {
		ServiceDefinition holder = workerList.get(operation);
		if (holder == null) {
			// When configured, a "NoOperationFound" mapping handles unknown operations in place of
			// the generic error, and no attempt is recorded then.
			holder = workerList.get("NoOperationFound");
		}
		if (holder == null) {
			// Operation is still not found? Create generic error
			WorkerHandler candidate = new GenericError(worker, INVALID_OPERATION, "An invalid operation was specified");
			candidate.setAuthorizationLevel(0);
			candidate.setWorker(worker);
			candidate.setRequest(request);
			candidate.setResponse(response);

			// An invalid operation may come from someone crawling the system or
			// an attack. Record it as an attempt, with the operation as the
			// attempt string, if the property asks for it.
			if (blockInvalidOperations()) {
				// Reached only when neither the operation nor "NoOperationFound" is mapped and the
				// property is "true", with case ignored.
				AttackerIpBlocker.getInstance().recordAttempt(request.getRemoteAddr(), AttackerIpBlocker.AttackType.atInvalidOperation, "Operation: " + operation);
			}
			return candidate;
		}

		WorkerHandler candidate = null;
		try {
			if (holder.getCustomClassLoader() == null) {
				// Handler classes need a public no-argument constructor. Any failure here falls
				// into the catch blocks below, which return a GenericError.
				candidate = (WorkerHandler) Class.forName(holder.getClassName()).newInstance();
			} else {
				// Load through the holder's own class loader
				Class<?> c = holder.getCustomClassLoader().loadClass(holder.getClassName(), true);
				candidate = (WorkerHandler) c.newInstance();
			}
			candidate.setAuthorizationLevel(holder.getSecLevel());
			candidate.setWorker(worker);
			candidate.setRequest(request);
			candidate.setResponse(response);

			// The binding check comes after instantiation, so a request on the wrong port still
			// creates the mapped class before being refused.
			if (!isOperatingBindedCorrectly(holder, request)) {
				candidate = new GenericError(worker, INVALID_OPERATION, "An invalid operation was specified");
				candidate.setAuthorizationLevel(0);
				candidate.setWorker(worker);
				candidate.setRequest(request);
				candidate.setResponse(response);
				return candidate;
			}

			// Should we skip our regular field validation?
			if (!holder.isSkipValidation()) {
				// Check if the incoming parameters are valid or not.
				if (!candidate.validateRequestParameters(holder.isStrictValidation())) {
					candidate = new GenericError(worker, "Bad request", "You sent a request that the server could not understand.");
					candidate.setAuthorizationLevel(0);
					candidate.setWorker(worker);
					candidate.setRequest(request);
					candidate.setResponse(response);
					return candidate;
				} else {
					// all OK; Validation passed; So let's get the HTTP request
					// object as a protected
					// (i.e. filtered) object
					candidate.setRequest(new FilteredHttpRequest(request));
				}
			} else {
				// Skip validation is on; log it at debug level
				if (LoggingFW.isDebugEnabled(LOG_STR)) {
					LoggingFW.log(10000, LOG_STR, "Skipping validation for " + candidate.getClass().getName());
				}
			}
		} catch (ClassNotFoundException ex) {
			String errMsg = "Handler class not found. " + holder.getClassName();
			candidate = new GenericError(worker, "Internal application error", errMsg);
			candidate.setAuthorizationLevel(0);
			candidate.setWorker(worker);
			candidate.setRequest(request);
			candidate.setResponse(response);
		} catch (IllegalAccessException ex) {
			String errMsg = "Illegal access exception. " + ex.getMessage();
			candidate = new GenericError(worker, "Internal application error", errMsg);
			candidate.setAuthorizationLevel(0);
			candidate.setWorker(worker);
			candidate.setRequest(request);
			candidate.setResponse(response);
		} catch (InstantiationException ex) {
			String errMsg = "Instantiation exception. " + ex.getMessage();
			candidate = new GenericError(worker, "Internal application error", errMsg);
			candidate.setAuthorizationLevel(0);
			candidate.setWorker(worker);
			candidate.setRequest(request);
			candidate.setResponse(response);
		} catch (Exception ex) {
			String errMsg = "Generic error: " + ex.getMessage();
			candidate = new GenericError(worker, "Internal application error", errMsg);
			candidate.setAuthorizationLevel(0);
			candidate.setWorker(worker);
			candidate.setRequest(request);
			candidate.setResponse(response);
		} catch (Throwable t) {
			// Similar treatment as in the case of exceptions.
			String errMsg = "Generic exception " + t.getClass().getName() + ". error: " + t.getMessage();
			candidate = new GenericError(worker, "Internal application error", errMsg);
			candidate.setAuthorizationLevel(0);
			candidate.setWorker(worker);
			candidate.setRequest(request);
			candidate.setResponse(response);
		}

		// Never null. Every path above assigns either the mapped handler or a GenericError.
		return candidate;
	}

	/**
	 * Checks whether we need to limit the operating only at certain server
	 * ports.
	 * 
	 * @param holder
	 * 
	 * @param request
	 * 
	 */
	private boolean isOperatingBindedCorrectly(ServiceDefinition holder, HttpServletRequest request) {
		// Binding type 0 means the operation is not bound to a port. A setting such as
		// "1=portA,portB" is read as rules separated by ";": operations with binding type 1 must
		// arrive on the port stored under one of the named settings.
		String operationBinding = AppSettings.getInstance().getString("operatingBinding");
		if (operationBinding == null || operationBinding.isEmpty() || holder.getBindingType() == 0) {
			return true;
		}
		try {
			// operatingBinding contains multiple rules, separated by semicolon
			DelimitedTokens rules = new DelimitedTokens(operationBinding, ";");
			for (int i = 0; i < rules.countTokens(); i++) {
				String oneRule = rules.getToken(i);
				// Each rule holds a binding type, then '=' and the names of port settings
				int equalPos = oneRule.indexOf('=');
				if (equalPos != -1) {
					// Extract the binding type this rule applies to
					int bindingType = Integer.parseInt(RegexUtils.extract(oneRule, "[\\d]*"));
					String[] paramNames = oneRule.substring(equalPos + 1).split(",");
					// Starts at the number of names, and each configured port that the request did
					// not use lowers it. With portA=8443 and portB=9443, a request on 8080 counts
					// down to 0 and is refused, while one on 9443 stays at 1. A name whose port is
					// unset never counts down, so a rule containing it never refuses.
					int successCount = paramNames.length;
					for (String oneParam : paramNames) {
						int desiredPort = AppSettings.getInstance().getInt(oneParam.trim(), -1);
						if (desiredPort > 0) {
							// Unset ports are not checked
							if (bindingType == holder.getBindingType() && request.getServerPort() != desiredPort) {
								successCount -= 1;
							}
						}
					}
					if (successCount == 0) {
						// The first rule that refuses decides, and later rules are not checked.
						return false;
					}
				} else {
					LoggingFW.log(40000, this, "Binding rule: " + oneRule + " is incorrect. Will ignore it");
				}
			}
		} catch (Throwable t) {
			// Any failure while reading the rules lets the request through.
			LoggingFW.log(40000, this, "Unable to check operation binding: " + t.getMessage());
			// Something took place. We want the operation to be handled.
		}
		return true;
	}

	/**
	 * Returns whether the given operation should validate incoming request
	 * parameter or not. -1 means operation was not found; 0 means we need to do
	 * validation; 1 means we should skip validation.
	 * 
	 * @param operation
	 */
	public int isSkipValidation(String operation) {
		ServiceDefinition holder = workerList.get(operation);
		if (holder == null) {
			// Well, we should always return a value. Let's return -1
			return -1;
		} else {
			if (holder.isSkipValidation()) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Returns whether the given request mentioned in the operating parameter is
	 * strictly validated. Note that a value of false is returned in case of
	 * operation being not found. A true value is returned only if it is found to
	 * be true for the holder.
	 * 
	 * This value is set in the WorkerMappings.xml file
	 * 
	 * @param operation
	 */
	public boolean isStrictValidation(String operation) {
		if (operation == null) {
			return false;
		}
		ServiceDefinition holder = workerList.get(operation);
		if (holder == null) {
			return false;
		} else {
			return holder.isStrictValidation();
		}
	}

	/**
	 * Reads the configuration and loads up the map.
	 */
	private boolean readConfig() {
		File theConfigFile = new File(AppConfig.getInstance().getConfigPath(), CONFIG_FILE_NAME);
		if (!theConfigFile.exists()) {
			return false;
		}
		if (!readConfigFile(theConfigFile)) {
			return false;
		}

		try {
			NodeList children = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node candidate = children.item(i);
				if (candidate.getNodeType() == Node.ELEMENT_NODE) {
					Element aRequest = (Element) candidate;
					// Other element names are ignored. A later requestMap with the same operation
					// replaces an earlier one.
					if (candidate.getNodeName().equals("requestMap")) {
						ServiceDefinition aHolder = new ServiceDefinition();
						aHolder.setClassName(aRequest.getAttribute("class"));
						aHolder.setOperation(aRequest.getAttribute("operation"));
						aHolder.setSecLevel(aRequest.getAttribute("secLevel"));
						// A default of 0 leaves the operation unbound to any port.
						aHolder.setBindingType(CommonUtils.parseIntOrDefault2(aRequest.getAttribute("bindingType"), 0));

						// A missing attribute gives false, and so does any value other than
						// "true", with case ignored.
						aHolder.setSkipValidation((aRequest.getAttribute("skipValidation") == null ? false : aRequest.getAttribute("skipValidation")
								.equalsIgnoreCase("true")));
						aHolder.setStrictValidation((aRequest.getAttribute("strict") == null ? false : aRequest.getAttribute("strict").equalsIgnoreCase(
								"true")));

						workerList.put(aHolder.getOperation(), aHolder);
					}
				}
			}
		} catch (Exception e) {
			// A failure here keeps the entries added so far but skips the plugin loaders.
			LoggingFW.log(40000, LOG_STR, e.getMessage());
			return false;
		}

		// Let the plugin loaders add their operations
		CustomAppLoader.getInstance().loadCustomApps(workerList);
		ClientAppLoader.getInstance().loadClientApps(workerList);

		return true;
	}
}
