package app.config;

import com.velronia.commons.util.logging.LoggingFW;

import app.file.FileMover;
import app.file.FileOperations;
import buffer.ChunkedByteStream;
import app.util.CommonUtils;
import app.util.TextCodec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * The base class for those classes that rely on XML as the persistent storage
 * for configuration values.
 */
public class XmlConfigStore implements ErrorListener
{
	/**
	 * Set only by failures in readConfig and never cleared by a later success.
	 */
	protected String	lastError;
	protected Throwable	lastException;

	private static final String	PARAMETERS_NODE					= "parameters";
	/**
	 * Name of a system property; when set, its value becomes the encoding DefaultEncoding uses in
	 * saveDocument.
	 */
	public static final String	GLOBAL_XML_ENCODING				= "velronia.xml.encoding";
	private static final String	PARAMETER_NODE					= "parameter";
	private static final String	PARAM_NAME_ATTR					= "name";

	public static void main(String[] arg)
	{
	}

	/**
	 * Line-mode telnet console to a status/monitoring server: args = {host, port}. Server output goes to stdout,
	 * lines typed on stdin go to the server. With telnet.client.quit.terminates=true the process ends when the
	 * server closes the connection.
	 */
	public static void runTelnetClient(String[] args) throws IOException
	{
		final java.net.Socket socket = new java.net.Socket(args[0], Integer.parseInt(args[1]));
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[4096];
			try {
				// read returns -1 at end of stream, ending the loop; the message below prints
				// after a normal close and after an IOException alike.
				for (int n; (n = in.read(buf)) > 0; ) {
					System.out.write(buf, 0, n);
					System.out.flush();
				}
			} catch (IOException e) {
				// connection closed
			}
			System.out.println("\r\nConnection closed.");
			// Boolean.getBoolean reads the system property; without it the process keeps reading
			// stdin after the server has gone.
			if (Boolean.getBoolean("telnet.client.quit.terminates")) {
				System.exit(0);
			}
		});
		// A daemon thread never keeps the JVM alive once stdin ends and the method returns.
		reader.setDaemon(true);
		reader.start();
		java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		OutputStream out = socket.getOutputStream();
		for (String line; (line = console.readLine()) != null && !socket.isClosed(); ) {
			// Each typed line is sent with CRLF, as telnet expects, encoded as UTF-8.
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		// Reached at end of stdin. Closing the socket makes the reader's read fail, so it prints
		// the closing message unless the JVM has already exited.
		socket.close();
	}

	protected static void objectToXml(org.w3c.dom.Document parent, Object candidate)
	{
		Method[] methods = candidate.getClass().getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			String methodName = (methods[i].getName());
			if (methodName.startsWith("setAge"))
			{
				try
				{
					Class<?>[] params = methods[i].getParameterTypes();

					Object[] o = { "40" };
					String name = methodName.substring(3);
					methods[i].invoke(candidate, o);
					System.out.println("New value set for " + name);
				}
				catch (Exception e)
				{
					System.out.println("Error: " + e.getMessage());
				}
			}
		}

		for (int i = 0; i < methods.length; i++)
		{
			String methodName = (methods[i].getName());
			if (methodName.startsWith("get"))
			{
				try
				{
					Object[] o = null;
					String name = methodName.substring(3);
					String value = methods[i].invoke(candidate, o).toString();
					System.out.println(name + " = " + value);
				}
				catch (Exception e)
				{
					System.out.println("Error: " + e.getMessage());
				}
			}
		}

	}

	/**
	 * When true, readConfig accepts documents with a DOCTYPE whatever prevent.external.dtd says.
	 */
	protected boolean		allowExternalDtd	= false;

	/** The DOM object of the XML document */
	protected org.w3c.dom.Document				document;

	/**
	 * Parameterless constructor
	 */
	protected XmlConfigStore()
	{
	}

	/**
	 * Adds an element to the <code>parent</code> node with the given
	 * <code>elementName</code>. The <code>value</code> is saved inside a CDATA
	 * section.
	 * 
	 * @return The newly created element.
	 */
	public Element addCDATAElementWithValue(Element parent, String elementName, String value)
	{
		// null is stored as an empty element. The public overloads never add padding.
		if (value == null) { value = ""; }
		return addCDATAElementWithValue(parent, elementName, value, 0);
	}

	/**
	 * This method creates an xml node with the given <code>elementName</code>
	 * and value and appends it as a chiled of the <code>parent</code> node. The
	 * new node is returned.
	 * 
	 * @return The newly created element.
	 */
	protected Element addCDATAElementWithValue(Element parent, String elementName, String value, int tabs)
	{
		Element child = document.createElement(elementName);
		child.appendChild(document.createCDATASection(value));
		// The padding text node goes before the child, so the child starts on a new line indented
		// by tabs.
		if (tabs > 0) parent.appendChild(extraPadding(tabs));
		parent.appendChild(child);
		return child;
	}

	/**
	 * Adds an element to the <code>parent</code> node with the given
	 * <code>elementName</code> and <code>value</code>.
	 * 
	 * @return The newly created element.
	 */
	public Element addElementWithValue(Element parent, String elementName, String value)
	{
		if (value == null) { value = ""; }
		return addElementWithValue(parent, elementName, value, 0);
	}

	/**
	 * This method creates an xml node with the given <code>elementName</code>
	 * and value and appends it as a child of the <code>parent</code> node. The
	 * new node is returned.
	 * 
	 * @return The newly created element.
	 */
	protected Element addElementWithValue(Element parent, String elementName, String value, int tabs)
	{
		Element child = document.createElement(elementName);
		child.appendChild(document.createTextNode(value));
		if (tabs > 0) parent.appendChild(extraPadding(tabs));
		parent.appendChild(child);
		return child;
	}

	protected Element addParameters(Element parent, List<ConfigParameter> params)
	{
		// Each call creates a new parameters element under parent, so calling twice yields two of
		// them.
		Element aNode = document.createElement(PARAMETERS_NODE);
		for (ConfigParameter oneParam : params)
		{
			Element child;
			if (oneParam.isEncrypted())
			{
				child = addPasswordElement(aNode, PARAMETER_NODE, oneParam.getValue());
			}
			else if (oneParam.getValue().indexOf('\n') > 0)
			{
				child = addCDATAElementWithValue(aNode, PARAMETER_NODE, oneParam.getValue());
			}
			else
			{
				child = addElementWithValue(aNode, PARAMETER_NODE, oneParam.getValue());
			}
			child.setAttribute(PARAM_NAME_ATTR, oneParam.getName());
			// addElementWithValue and addCDATAElementWithValue already appended the child to
			// aNode, so this call only moves it to the end of aNode, where it already is; each
			// parameter appears exactly once.
			aNode.appendChild(child);
		}
		parent.appendChild(aNode);
		return aNode;

	}

	/**
	 * This method encrypts the <code>value</code> first and then inserts it in
	 * a node with the given <code>elementName</code>. An attribute called
	 * 'encrypted' is added and is set to value 'true'.
	 * 
	 * @return The newly created element.
	 */
	public Element addPasswordElement(Element parent, String elementName, String value)
	{
		if (value == null) { value = ""; }
		// getEmbeddedPassword decrypts with the same padding size 16; both must change together.
		value = new TextCodec().encryptPadded(value, 16);

		Element answer;
		if (value.indexOf('\n') > 0)
		{
			answer = addCDATAElementWithValue(parent, elementName, value);
		}
		else
		{
			answer = addElementWithValue(parent, elementName, value);
		}
		answer.setAttribute("encrypted", "true");
		return answer;
	}

	/**
	 * Creates a file with the same path and name as the <code>originalFileName</code>
	 * and appends the string <b>_TempBackup</b> to the end. For example, if the
	 * <code>originalFileName</code> was <blockquote>C:/config/UserConfig.xml</blockquote>
	 * then the new file will be named
	 * <blockquote>C:/config/UserConfig.xml_TempBackup</blockquote>
	 * 
	 * Only the names are renamed to make sure the same path and same file system
	 * is used. This ensures <code>File.renameTo</code> returns a success.
	 * Otherwise if a file is renamed under a different file system, the rename
	 * fails but it's unclear as to why.
	 * 
	 * @return This method returns the File object associated with the backup
	 *         file, or null if an existing file could not be backed up.
	 */
	protected File backupOriginal(String originalFileName)
	{
		File tempFile = new File(originalFileName);
		// The absolute path keeps the backup in the same directory, so the rename stays on one
		// file system.
		File backupFile = new File(tempFile.getAbsolutePath() + "_TempBackup");
		if (backupFile.exists())
		{
			// Removed first because File.renameTo does not replace an existing target on every
			// platform.
			backupFile.delete(); // This backup of the backup is deleted here.
		}

		if (!tempFile.renameTo(backupFile))
		{
			// A failed rename counts as an error only when the original still exists. With no file
			// to back up, the backup File is returned although it does not exist.
			if (new File(originalFileName).exists())
			{
				LoggingFW.log(40000, this, "Could not backup the original UserConfig file " + tempFile.getAbsolutePath() + ".");
				return null;
			}
		}
		return backupFile;
	}

	/**
	 * Creates and returns a new DOM Document object.
	 */
	protected org.w3c.dom.Document createNewDocument()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.newDocument();
		}
		catch (ParserConfigurationException pce)
		{
		}
		// Reached only when the builder cannot be configured; callers then get no document.
		return null;
	}

	public void error(TransformerException exception) throws TransformerException
	{
		// Logged and not rethrown, so the transformer decides whether to carry on.
		LoggingFW.log(40000, this, "ERROR - " + exception.getMessageAndLocation());
	}

	/**
	 * This method creates an xml node with white spaces and characters to beautify
	 * printing of nodes. Depending on the <code>tabCount</code>, a new line is
	 * added to the text node followed by tabs. This text node may then be added
	 * to the document at desired nodes. The Node object is returned.
	 */
	protected Node extraPadding(int tabCount)
	{
		// Returns null without a document. The add methods call document.createElement before
		// this, so they need a document anyway.
		if (document == null) { return null; }
		StringBuffer textNode = new StringBuffer(512);
		textNode.append(CommonUtils.lineSeparator);
		// tabCount 2 gives the line separator followed by two tabs, "\n\t\t" on Unix; 0 gives only
		// the line separator.
		for (int i = 0; i < tabCount; i++)
		{
			textNode.append("\t");
		}
		return document.createTextNode(textNode.toString());
	}

	public void fatalError(TransformerException exception) throws TransformerException
	{
		LoggingFW.log(40000, this, "FATAL ERROR - " + exception.getMessageAndLocation());
	}

	public boolean getAttributeValue(Node candidateNode, String attrName, StringBuffer value)
	{
		if (candidateNode == null) { return false; }
		// candidateNode must be an Element; other node types raise ClassCastException. The value
		// is appended, so the buffer should start empty.
		Element oneParameter = (Element) candidateNode;
		if (oneParameter.hasAttribute(attrName))
		{
			value.append(oneParameter.getAttribute(attrName));
			return true;
		}
		return false;
	}

	/**
	 * Returns the attribute value of the specified attribute (<code>attrName</code>)
	 * of the given <code>candidate</code>.
	 * 
	 * @param candidate
	 *            The node under consideration.
	 * @param attrName
	 *            The attribute name whose value may be found inside the given
	 *            node.
	 */
	public String getAttributeValue(Node candidate, String attrName)
	{
		StringBuffer buffer = new StringBuffer();
		// null means the attribute is absent; an attribute that is present but empty returns "".
		if (getAttributeValue(candidate, attrName, buffer))
		{
			return buffer.toString();
		}
		else
		{
			return null;
		}
	}

	public String getDeeperXml(Node startingNode, String nodeName, boolean omitXmlDeclaration)
	{
		if (startingNode == null) { return ""; }
		// "" covers both a missing node and a null start. savePretty can still return null if the
		// transform fails.
		Node node = goDeepAndGetElementNode(startingNode, nodeName, 10);
		if (node == null) return "";
		return savePretty(node, omitXmlDeclaration);
	}

	/**
	 * This method goes inside the current document and searches for the node
	 * with the given <code>nodeName</code>. If found, an XML representation is
	 * returned.
	 */
	public String getDeeperXml(String nodeName, boolean omitXmlDeclaration)
	{
		if (document == null) { return ""; }
		return getDeeperXml(document, nodeName, omitXmlDeclaration);
	}

	/**
	 * This method returns the DOM document
	 */
	public org.w3c.dom.Document getDocument()
	{
		return document;
	}

	/**
	 * Goes into the document and finds a a node with the given
	 * <code>nodeName</code>. The elements of node found inside, are copied and
	 * returned in a list.
	 * 
	 * @param parentNodeName
	 *            The parent node under which children must be found.
	 */
	public List<Node> getChildrenNode(String parentNodeName)
	{
		List<Node> children = new ArrayList<Node>();
		// Depth 20 reaches deeper than the other lookups here. Only element children are
		// collected, and an unknown name yields an empty list, never null.
		Node candidateNode = goDeepAndGetElementNode(parentNodeName, 20);
		if (candidateNode != null)
		{
			NodeList filterNodes = candidateNode.getChildNodes();
			for (int i = 0; i < filterNodes.getLength(); i++)
			{
				candidateNode = filterNodes.item(i);
				if (candidateNode.getNodeType() == Node.ELEMENT_NODE)
				{
					children.add(candidateNode);
				}
			}
			return children; // Return Nodes
		}
		return children; // Return Nodes
	}

	/**
	 * Returns the text value of the embedded TEXT_NODE of the object passed, if
	 * any. It is assumed that the node has only one TEXT_NODE embedded.
	 * 
	 * @param node
	 *            The node under consideration.
	 */
	protected String getEmbeddedNodeValue(Node node)
	{
		NodeList children = node.getChildNodes();
		Node child;
		for (int i = 0; i < children.getLength(); i++)
		{
			child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				// Whitespace-only text, such as indentation from pretty printing, is skipped so a
				// value in a later CDATA section is still found; "" when there is none.
				if (child.getNodeValue() != null && child.getNodeValue().trim().length() != 0)
				{
					return child.getNodeValue();
				}

			}
		}
		return "";
	}

	/**
	 * This method is similar to the method with two parameters. It also searches
	 * for the given <code>nodeName</code> in the given <code>startingNode</code>.
	 * The difference here is that it allows checking if a node name is present
	 * or an alternative is present by using a vertical bar '|'. For example, if
	 * the &lt;userId&gt; tag must be read from the end user UserConfig file. But,
	 * if not found, this tag may have been downloaded as &lt;userName&gt;
	 * from the server config file. In this case, this method can be called with
	 * the nodeName parameter as:
	 * 
	 * <pre>
	 * <blockquote>userId|userName</blockquote>
	 * </pre>
	 * 
	 */
	public String getEmbeddedNodeValue(Node startingNode, String nodeName)
	{
		if (nodeName == null || nodeName.trim().length() == 0) { return ""; }
		// A bar at position 0 does not trigger splitting; the whole name is then searched as is.
		// Alternatives are tried left to right and blank results skipped, so "userId|userName"
		// gives the userName value when userId is missing or blank.
		if (nodeName.indexOf('|') > 0)
		{
			String[] parts = nodeName.split("\\|");
			for (String onePart : parts)
			{
				String answer = getEmbeddedNodeValueSingle(startingNode, onePart);
				if (answer != null && answer.trim().length() > 0)
				{
					return answer;
				}
			}
			return "";
		}
		else
		{
			return getEmbeddedNodeValueSingle(startingNode, nodeName);
		}

	}

	private String getEmbeddedNodeValueSingle(Node startingNode, String nodeName)
	{
		Node node = goDeepAndGetElementNode(startingNode, nodeName, 10);
		if (node == null) return "";
		NodeList children = node.getChildNodes();
		Node child;
		for (int i = 0; i < children.getLength(); i++)
		{
			child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				// Unlike getEmbeddedNodeValue(Node), the first text or CDATA child is returned
				// even when it holds only whitespace.
				return child.getNodeValue();
			}
		}
		return "";
	}

	protected String getEmbeddedNodeValue(Node startingNode, String nodeName, String defaultValue)
	{
		String answer = getEmbeddedNodeValue(startingNode, nodeName);
		if (answer == null || answer.trim().length() == 0) return defaultValue;
		return answer;
	}

	/**
	 * This method goes inside the document and finds a node with the given
	 * <code>nodeName</code>. If found, the text value of the embedded TEXT_NODE
	 * of the object passed, if any is returned. It is assumed that the node has
	 * only one TEXT_NODE embedded as its children node.
	 * 
	 */
	protected String getEmbeddedNodeValue(String nodeName)
	{
		Node node = goDeepAndGetElementNode(nodeName, 10);
		if (node == null) return "";
		NodeList children = node.getChildNodes();
		Node child;
		for (int i = 0; i < children.getLength(); i++)
		{
			child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				return child.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * This method goes inside the document and finds a node with the given
	 * <code>nodeName</code> and returns its embedded node value. If the value
	 * cannot be determined, the default value is returned.
	 * 
	 * @param nodeName
	 *            The name of the node under consideration.
	 * @param defaultValue
	 *            A value to be returned in case the value cannot be determined.
	 */
	protected String getEmbeddedNodeValue(String nodeName, String defaultValue)
	{
		String answer = getEmbeddedNodeValue(nodeName);
		if (answer == null || answer.trim().length() == 0) return defaultValue;
		return answer;
	}

	/**
	 * This method searches the document for the specified node and returns its
	 * embedded node value as a double. If the value cannot be determined, the
	 * default value is returned.
	 * 
	 * @param nodeName
	 *            The name of the node under consideration.
	 * @param defaultValue
	 *            A value to be returned in case the value cannot be determined.
	 */
	protected double getEmbeddedNodeValueDouble(Node startingNode, String nodeName, double defaultValue)
	{
		try
		{
			// Double.parseDouble ignores surrounding whitespace, so " 4.5" parses; an empty value
			// yields defaultValue.
			return Double.parseDouble(getEmbeddedNodeValue(startingNode, nodeName));
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * This method searches the document for the specified node and returns its
	 * embedded node value as an integer. If the value cannot be determined, the
	 * default value is returned.
	 * 
	 * @param nodeName
	 *            The name of the node under consideration.
	 * @param defaultValue
	 *            A value to be returned in case the value cannot be determined.
	 */
	protected int getEmbeddedNodeValueInt(Node startingNode, String nodeName, int defaultValue)
	{
		try
		{
			// Integer.parseInt does not trim, so " 42", an empty value or a number beyond int
			// range yields defaultValue.
			return Integer.parseInt(getEmbeddedNodeValue(startingNode, nodeName));
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * This method goes inside the document and finds a node with the given
	 * <code>nodeName</code> and returns its embedded node value as an integer.
	 * If the value cannot be determined, the default value is returned.
	 * 
	 * @param nodeName
	 *            The name of the node under consideration.
	 * @param defaultValue
	 *            A value to be returned in case the value cannot be determined.
	 */
	protected int getEmbeddedNodeValueInt(String nodeName, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getEmbeddedNodeValue(nodeName));
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * This method searches the document for the specified node and returns its
	 * embedded node value as a long. If the value cannot be determined, the
	 * default value is returned.
	 * 
	 * @param nodeName
	 *            The name of the node under consideration.
	 * @param defaultValue
	 *            A value to be returned in case the value cannot be determined.
	 */
	protected long getEmbeddedNodeValueLong(Node startingNode, String nodeName, int defaultValue)
	{
		// The int default is widened to long.
		try
		{
			return Long.parseLong(getEmbeddedNodeValue(startingNode, nodeName));
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * This method goes inside the document and finds a node with the given
	 * <code>nodeName</code> and returns its embedded node value as a long If
	 * the value cannot be determined, the default value is returned.
	 * 
	 * @param nodeName
	 *            The name of the node under consideration.
	 * @param defaultValue
	 *            A value to be returned in case the value cannot be determined.
	 */
	protected long getEmbeddedNodeValueLong(String nodeName, int defaultValue)
	{
		try
		{
			return Long.parseLong(getEmbeddedNodeValue(nodeName));
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * This method goes through the TEXT_NODEs of the <code>startingNode</code>
	 * and decrypts it using the password key.
	 */
	protected String getEmbeddedPassword(Node startingNode)
	{
		String password = getEmbeddedNodeValue(startingNode);
		if (password == null) return "";
		// Decrypts whatever text is present without checking the encrypted attribute. The padding
		// size 16 matches the one addPasswordElement encrypts with.
		return new TextCodec().decryptPadded(password, 16);
	}

	/**
	 * Goes into the document and gets the embedded value of the node with the
	 * given <code>nodeName</code>. If the 'encrypted' attribute of that node is
	 * set to 'true', the value is decrypted using the password key before it is
	 * returned.
	 */
	public String getEmbeddedPassword(Node startingNode, String nodeName)
	{
		Node pwdNode = goDeepAndGetElementNode(startingNode, nodeName, 10);
		if (pwdNode == null) return "";
		String password = getEmbeddedNodeValue(startingNode, nodeName);
		// getAttribute returns "" when the attribute is absent, so only "true" in any case leads
		// to decryption.
		String encrypted = ((Element) pwdNode).getAttribute("encrypted");
		if (encrypted != null && encrypted.equalsIgnoreCase("true"))
		{
			try
			{
				return new TextCodec().decryptPadded(password, 16);
			}
			catch (Throwable t)
			{
				// A value that fails to decrypt is logged and returned as "", not as the stored
				// text.
				LoggingFW.log(30000,
						this,
						"Unable to decrypt " + nodeName + " from XML file.");
				return "";
			}
		}
		else
		{
			return password;
		}
	}

	/**
	 * Returns the last error message. If an error occurs during
	 * <code>readConfig</code> or <code>readConfigFile</code>, these methods
	 * set an internal variable with the error message. The caller can later
	 * retrieve the message to take the appropriate action.
	 */
	public String getLastError()
	{
		return lastError;
	}

	/**
	 * Returns the last error exception. If an error occurs during
	 * <code>readConfig</code> or <code>readConfigFile</code>, these methods
	 * set an internal variable with the error object. The caller can later
	 * retrieve the object to take the appropriate action.
	 */
	public Throwable getLastException()
	{
		return lastException;
	}

	protected List<ConfigParameter> getParameters(Node startingNode)
	{
		// Depth 2 finds the parameters element only as a child or grandchild of startingNode.
		Node params = goDeepAndGetElementNode(startingNode, PARAMETERS_NODE, 2);
		List<ConfigParameter> paramList = new ArrayList<ConfigParameter>();
		if (params == null) { return paramList; }
		NodeList children = params.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node candidate = children.item(i);
			if (candidate.getNodeType() == Node.ELEMENT_NODE)
			{
				String name = ((Element) candidate).getAttribute(PARAM_NAME_ATTR);
				// Only the exact lowercase "true" counts here, while getEmbeddedPassword(Node,
				// String) accepts any case.
				boolean encrypted = (((Element) candidate).getAttribute("encrypted").equals("true"));
				boolean needEncryption = (((Element) candidate).getAttribute("needEncryption").equals("true"));

				String value = (encrypted) ? getEmbeddedPassword(candidate) : getEmbeddedNodeValue(candidate);
				if (needEncryption)
				{
					// A value marked needEncryption is read as plain text but flagged encrypted,
					// so the next addParameters writes it through addPasswordElement.
					encrypted = true;
				}
				paramList.add(new ConfigParameter(name, value, encrypted));
			}
		}

		return paramList;
	}

	/**
	 * Returns the first root node of the document
	 */
	public Node getTopMostNode()
	{
		// The first child of a document can be a comment or processing instruction before the root
		// element; getDocumentElement, used by the searches, returns the root element itself.
		return document.getFirstChild();
	}

	/**
	 * This is a recursive method. It tries to go deep inside the
	 * <code>startingNode</code> to find the node with the specified
	 * <code>nodeName</code>. If the node is found it is returned, else this
	 * method calls itself with a reduced <code>depth</code> value.
	 * 
	 * @param startingNode
	 *            Node to begin searching from
	 * @param nodeName
	 *            The node name to look for
	 * @param depth
	 *            The number of times to recurse into this method. If 10 is
	 *            passed, the method will look 10 levels down but no deeper.
	 * @return The node found (if not, null)
	 */
	protected Node goDeepAndGetElementNode(Node startingNode, String nodeName, int depth)
	{
		if (startingNode == null) { return null; }
		// depth 1 examines only the direct children of startingNode; each recursion spends one
		// level, so depth 10 reaches ten levels below it.
		if (depth <= 0) { return null; }
		NodeList children = startingNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node candidate = children.item(i);
			if (candidate.getNodeType() == Node.ELEMENT_NODE)
			{
				// The search is depth first in document order, so a match deep inside an earlier
				// child wins over a shallower one that comes later.
				if (candidate.getNodeName().equals(nodeName))
					return candidate;
				candidate = goDeepAndGetElementNode(candidate, nodeName, depth - 1);
				if (candidate != null)
				{
					return candidate;
				}
			}
		}
		return null;
	}

	/**
	 * This is a helper method. It just searches the document for the specified
	 * node name by calling the overloaded method.
	 */
	protected Node goDeepAndGetElementNode(String nodeName, int depth)
	{
		// Requires a loaded or created document. The search starts at the root element's children,
		// so the root element's own name never matches.
		return goDeepAndGetElementNode(document.getDocumentElement(), nodeName, depth);
	}

	/**
	 * Searches the embedded document for the given <code>nodeName</code>.
	 * Returns true if the node is found and has an embedded text value.
	 * Surprisingly, <code>doc.getElementById</code> does not work unless a DTD
	 * file is defined.
	 */
	protected boolean isNodeFound(String nodeName)
	{
		if (document == null) { return false; }
		return isNodeFound(document.getDocumentElement(), nodeName);
	}

	protected boolean isNodeFound(Node startingNode, String nodeName)
	{
		Node node = goDeepAndGetElementNode(startingNode, nodeName, 10);
		if (node == null) return false;
		NodeList children = node.getChildNodes();
		Node child;
		for (int i = 0; i < children.getLength(); i++)
		{
			child = children.item(i);
			// Any text or CDATA child counts, including whitespace only, so true does not promise
			// a non-blank value.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) { return true; }
		}
		return false;
	}

	/**
	 * This method writes the complete document into a string and returns it.
	 */
	public String printDocument()
	{
		StringWriter sWriter = new StringWriter();

		PrintWriter printWriter = new PrintWriter(sWriter);
		DefaultEncoding domWriter = new DefaultEncoding(printWriter);
		domWriter.write(document);
		printWriter.close();

		return sWriter.toString();

	}

	/**
	 * Reads in the XML from the input stream. Sets the <code>document</code>
	 * attribute to the new DOM document.
	 * 
	 * @param input
	 *            input stream.
	 * @return A boolean indicating if the file was original read into
	 *         <code>document</code>
	 */
	protected boolean readConfig(InputStream input)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			boolean preventExternalDtd = System.getProperty("prevent.external.dtd","true").equalsIgnoreCase("true");
			if (!allowExternalDtd && preventExternalDtd)
			{
				String feature = "http://apache.org/xml/features/disallow-doctype-decl";
				// With this feature the parser rejects any DOCTYPE, internal or external. It
				// applies unless setAllowExternalDtd(true) was called or the system property
				// prevent.external.dtd holds something other than "true"; the property defaults to
				// "true". A parser lacking the feature throws ParserConfigurationException, which
				// the Throwable branch turns into a false return.
				factory.setFeature(feature, true);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// document is replaced only after a successful parse. On failure the previous document
			// stays, and lastError and lastException describe the cause.
			document = builder.parse(input);
			return true;
		}
		catch (SAXParseException ex)
		{
			final String message = ex.getMessage();
			String extra = "";
			if (message != null && message.toLowerCase().contains("doctype"))
			{
				extra = "Consider setting prevent.external.dtd to true if necessary.";
			}
			LoggingFW.log(40000, this, "Error reading XML input. " + extra + message, ex);
			lastError = ex.getMessage();
			lastException = ex;
		}
		catch (Throwable ex)
		{
			LoggingFW.log(40000, this, "Error reading XML input. " + ex.getMessage(), ex);
			lastError = ex.getMessage();
			lastException = ex;
		}
		return false;
	}

	/**
	 * Reads in the XML from the specified file. Sets the <code>document</code>
	 * attribute to the new DOM document.
	 * 
	 * @param configFile
	 *            File name to read
	 * @return A boolean indicating if the file was original read into
	 *         <code>document</code>
	 */
	protected boolean readConfigFile(File configFile)
	{
		if (configFile == null)
		{
			LoggingFW.log(30000, this, "Config file name is null. Cannot continue reading.");
			return false;
		}
		try
		{
			InputStream fInput = new BufferedInputStream(new FileInputStream(configFile));
			boolean answer = readConfig(fInput);
			try
			{
				// The stream is closed whether or not parsing succeeded; a close failure is logged
				// but does not change the result.
				fInput.close();
			}
			catch (IOException e)
			{
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			return answer;
		}
		catch (FileNotFoundException ex)
		{
			// Returns false without setting lastError or lastException.
			LoggingFW.log(30000, this, "Config file " + configFile.getPath() + " not found. Cannot continue reading.");
			return false;
		}
	}

	/**
	 * Reads in the XML from the specified file. Sets the <code>document</code>
	 * attribute to the new DOM document.
	 * 
	 * @param fileName
	 *            File name to read
	 * @return A boolean indicating if the file was original read into
	 *         <code>document</code>
	 */
	protected boolean readConfigFile(String fileName)
	{
		if (fileName == null)
		{
			LoggingFW.log(30000, this, "Config file name is null. Cannot continue reading.");
			return false;
		}
		File configFile = new File(fileName);
		return readConfigFile(configFile);
	}

	/**
	 * This method searches for a file with the name
	 * <blockquote>current_file_name+"_TempBackup"</blockquote> and if found,
	 * the file is renamed to current user config.
	 */
	protected void restoreLastBackup(String userConfigFileName)
	{
		File backupFile = new File(userConfigFileName + "_TempBackup");
		File pFile = new File(userConfigFileName);
		if (backupFile.exists())
		{
			LoggingFW.log(10000, this, "Backup file exists for User Config " + userConfigFileName);
			if (pFile.exists())
			{
				// File.renameTo does not replace an existing target on every platform, so the
				// damaged file is deleted first. If that fails, nothing is renamed and the backup
				// stays for a later attempt.
				boolean deleted = pFile.delete();
				if (!deleted)
				{
					LoggingFW.log(40000, this, "Unable to delete the corrupted UserConfig file. Cannot recover from a previous crash");
					return;
				}
			}
			boolean success = backupFile.renameTo(pFile);
			if (success)
			{
				LoggingFW.log(20000, this, "Successfully recovered from a previous UserConfig crash");
			}
			else
			{
				LoggingFW.log(40000, this, "Unable to rename the backup to corrupted UserConfig file. Cannot recover from a previous crash");
			}

		}
	}

	/**
	 * Saves the document to the specified file. Note that the saved content has
	 * no new line characters except for those quoted.
	 * 
	 * @param xmlFileName
	 *            The file name to save the document into
	 */
	public boolean saveDocument(String xmlFileName)
	{
		File lastGoodFile = new File(xmlFileName);
		// Written beside the file and moved over it once complete: another process reading it meanwhile (the jobs
		// the service starts side by side) finds the last good file, never a missing or half-written one
		File savedFile = new File(xmlFileName + "_B" + CommonUtils.randomInt(1000, 10000));

		boolean errorOccurred = false;
		try
		{
			if(System.getProperty(GLOBAL_XML_ENCODING) != null)
			{
				String customEncoding = System.getProperty(GLOBAL_XML_ENCODING);
				// The encoding is set on DefaultEncoding itself, so it also applies to later saves
				// and string conversions in this process, not only to this file.
				DefaultEncoding.setEncoding(customEncoding);
			}
			// Creates the temporary file, e.g. UserConfig.xml_B4821 for UserConfig.xml. An unknown
			// encoding name raises UnsupportedEncodingException, an IOException, so the save
			// returns false.
			PrintWriter printWriter = new PrintWriter(savedFile, DefaultEncoding.getEncoding());
			try
			{
				DefaultEncoding domWriter = new DefaultEncoding(printWriter);
				domWriter.write(document);
			}
			catch (Exception e)
			{
				LoggingFW.log(40000, this, e.getMessage(), e);
				errorOccurred = true;
			}
			printWriter.close();
			setFilePermissions(savedFile);
			if (!errorOccurred)
			{
				// Permissions were set on the temporary file first, so the file appears under its
				// final name already readable by all and writable by its owner only. The temporary
				// file sits in the same directory, which an atomic move needs; if the file system
				// cannot move atomically, the IOException branch returns false and the temporary
				// file is deleted.
				Files.move(savedFile.toPath(), lastGoodFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
		}
		catch (FileNotFoundException fnfe)
		{
			LoggingFW.log(40000, this, fnfe.getMessage(), fnfe);
			errorOccurred = true;
			return false;
		}
		catch (IOException ioe)
		{
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			errorOccurred = true;
			return false;
		}
		catch (Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			errorOccurred = true;
			return false;
		}
		finally
		{
			if (errorOccurred)
			{
				savedFile.delete();
			}
		}

		return true;
	}

	/**
	 * Returns the document as a string. Note that the saved content has
	 * no new line characters except for those quoted.
	 */

	public String saveDocumentToString()
	{
		StringWriter fStream;
		try
		{
			fStream = new StringWriter();
			PrintWriter printWriter = new PrintWriter(fStream);
			try
			{
				DefaultEncoding domWriter = new DefaultEncoding(printWriter);
				domWriter.write(document);
			}
			catch (Exception e)
			{
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			printWriter.close();
			fStream.close();
			return fStream.toString();
		}
		catch (FileNotFoundException fnfe)
		{
			LoggingFW.log(40000, this, fnfe.getMessage(), fnfe);
			return "";
		}
		catch (IOException ioe)
		{
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			return "";
		}
		catch (Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			return "";
		}

	}

	/**
	 * Tries to execute the <code>savePretty</code> method. If successful,
	 * it removes the backup.
	 * 
	 * @param xmlFileName
	 *            XML file name to be saved
	 * @return A boolean indicating if the file was saved
	 */
	public boolean saveDocumentWithBackupPretty(String xmlFileName)
	{
		// backupOriginal renames the file away, so until savePretty finishes the file is absent.
		// If savePretty fails, the backup is kept for restoreLastBackup.
		File backupFile = backupOriginal(xmlFileName);

		if (savePretty(new File(xmlFileName)))
		{
			if (backupFile != null)
			{
				backupFile.delete(); // When everything goes well, remove the appended
										// text
			}
			LoggingFW.log(10000, this, "Successfully deleted the backup of " + xmlFileName);
			return true;
		}
		else
		{
			LoggingFW.log(10000, this, "Could not save a UserConfig.");
			return false;
		}
	}

	/**
	 * Tries to execute the <code>saveDocument</code> method. If successful, it
	 * removes the backup.
	 * 
	 * @param xmlFileName
	 *            XML file name to be saved
	 * @return A boolean indicating if the file was saved
	 */
	public boolean saveDocumentWithBackup(String xmlFileName)
	{
		File backupFile = new File(new File(xmlFileName).getAbsolutePath() + "_TempBackup");
		try
		{
			// Copying rather than renaming keeps the original in place while saveDocument writes
			// its temporary file, so readers never find the file missing.
			Files.copy(new File(xmlFileName).toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			// Without an original to copy, a stale backup from an earlier run is removed so
			// restoreLastBackup cannot bring back older content.
			backupFile.delete();
		}
		if (saveDocument(xmlFileName))
		{
			if (backupFile != null)
			{
				backupFile.delete(); // When everything goes well, remove the appended
										// text
			}
			LoggingFW.log(10000, this, "Successfully deleted the backup of " + xmlFileName);
			return true;
		}
		else
		{
			LoggingFW.log(10000, this, "Could not save a UserConfig.");
			return false;
		}
	}

	/**
	 * This method saves the document. If the owner information of an existing
	 * xmlFileName could be captured before saving, the owner is restored after
	 * a successful save. A typical use case is when current user is running
	 * under root (administrator level) privilege, saving to an existing file or
	 * place which is owned by another non-root user on Linux. This method will
	 * make sure the file ownership is not altered due to this root action.
	 */
	public boolean saveDocumentWithBackup(String xmlFileName, boolean preserveOwner)
	{
		File actualFile = new File(xmlFileName);
		FileOperations fio = FileMover.getInstance();
		boolean needToRestoreOwner = false;
		try
		{
			if (actualFile.exists())
			{
				// The owner is read before saving because saveDocument replaces the file with one
				// this process created, which belongs to the current user.
				needToRestoreOwner = fio.saveOwner(actualFile);
			}
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, "Unable to read owner information for " + xmlFileName + ". Error: " + e.getMessage());
		}
		boolean answer = saveDocument(xmlFileName);
		if (answer && needToRestoreOwner)
		{
			try
			{
				fio.restoreOwner(actualFile);
			}
			catch (IOException e)
			{
				LoggingFW.log(30000, this, "Unable to save owner information due to " + e.getClass().getName() + " for " + xmlFileName + ". Error: "
						+ e.getMessage());
			}
		}
		return answer;
	}

	/**
	 * Writes the document to the file with pretty print settings. That is,
	 * indents are introduced to make it readable.
	 * 
	 * @param theFile
	 *            The file object where the contents should go
	 * @return A boolean value indicating if the file has been saved or not
	 */
	public boolean savePretty(File theFile)
	{
		// Opening the stream truncates theFile at once, so a failed transform leaves it empty or
		// partial; saveDocumentWithBackupPretty pairs this with backupOriginal for that reason.
		try (FileOutputStream fOutput = new FileOutputStream(theFile);)
		{
			return savePretty(fOutput);
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, "Unable to save XML file " + theFile.getAbsolutePath() + ". " +e.getMessage());
			return false;
		}
	}

	/**
	 * Writes the document to the provided output stream with pretty print settings. 
	 * That is, indents are introduced to make it readable.
	 * 
	 * @param outputStream The stream object where the contents should go
	 * @return A boolean value indicating if the file has been saved or not
	 */
	public boolean savePretty(OutputStream outputStream)
	{

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		try
		{
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			// Transformer warnings and errors go to warning, error and fatalError below, which log
			// but do not rethrow.
			transformer.setErrorListener(this);
			try
			{
				// This output key is recognised only by the JDK's built-in and Apache
				// transformers. Others throw IllegalArgumentException, which is logged so the save
				// still goes ahead with the default indent.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			}
			catch (IllegalArgumentException ex)
			{
				LoggingFW.log(30000, this, "Unable to set indent-amount for saving XML. " + ex.getMessage());
			}

			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(outputStream);
			transformer.transform(source, result);
			return true;
		}
		catch (TransformerConfigurationException e)
		{
			LoggingFW.log(40000, this, "Unable to transform configuration XML. " + e.getMessage());
		}
		catch (TransformerException e)
		{
			LoggingFW.log(40000, this, "Unable to transform XML. " + e.getMessage());
		}
		return false;

	}
	
	public String toPrettyString()
	{
		ChunkedByteStream output = new ChunkedByteStream();
		if(savePretty(output))
		{
			// No encoding is set on the transformer, so the XML output is UTF-8, which is why the
			// bytes are decoded as UTF-8.
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		}
		return "";
	}
	
	/**
	 * Creates and returns a pretty print version of the specified node as XML
	 * for saving. That is, indents are introduced to make it readable.
	 */
	public String savePretty(Node oneNode)
	{
		return savePretty(oneNode, false);
	}
	/**
	 * Creates and returns a pretty print version of the specified node as XML
	 * for saving. That is, indents are introduced to make it readable.
	 */
	public String savePretty(Node oneNode, boolean omitXmlDeclaration)
	{
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		try
		{
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			if(omitXmlDeclaration)
			{
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			transformer.setErrorListener(this);
			try
			{
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			}
			catch (IllegalArgumentException ex)
			{
				LoggingFW.log(30000, this, "Unable to set indent-amount for saving XML. " + ex.getMessage());
			}
			
			ChunkedByteStream output = new ChunkedByteStream();
			DOMSource source = new DOMSource(oneNode);
			StreamResult result = new StreamResult(output);
			transformer.transform(source, result);
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (TransformerConfigurationException e)
		{
			LoggingFW.log(40000, this, "Unable to transform configuration XML. " + e.getMessage());
		}
		catch (TransformerException e)
		{
			LoggingFW.log(40000, this, "Unable to transform XML. " + e.getMessage());
		}
		// Failure returns null, unlike the other string getters here, which return "".
		return null;
	}	

	public void setAllowExternalDtd(boolean value)
	{
		allowExternalDtd = value;
	}

	protected boolean setAttributeValue(Node candidateNode, String attrName, String value)
	{
		if (candidateNode instanceof Element)
		{
			((Element) candidateNode).setAttribute(attrName, value);
			return true;
		}
		return false;
	}

	protected void setFilePermissions(File savedFile)
	{
		savedFile.setReadable(true, false); // Everyone should be able to read this file
		// Write access is first removed for everyone and then given back to the owner alone;
		// swapping the two calls would leave the owner without write access. On POSIX the result
		// is read for all and write for the owner only, with execute unchanged. Return values are
		// ignored, so where the change is refused the file keeps its old permissions.
		savedFile.setWritable(false, false);
		savedFile.setWritable(true, true); // Only the owner should be able to write this file
	}

	public void warning(TransformerException exception) throws TransformerException
	{
		LoggingFW.log(40000, this, "WARNING - " + exception.getMessageAndLocation());
	}

}
