/*
 * Loads users and, when enabled, roles from the umap.dat XML file in the configuration directory
 * into in-memory lists, once, when the shared instance is first requested. loadUsers reads the
 * file through the inherited XmlConfigStore helpers. It keeps user nodes that have all required
 * attributes, lower-cases and trims their names, and drops later duplicates. reset replaces the
 * shared instance with a freshly loaded one, so edits to the file take effect only after that
 * call.
 */
package config;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.CommonUtils;

import auth.UserSource;

import app.config.XmlConfigStore;

public class UserRegistry extends XmlConfigStore {

  /**
   * Computed once when the class is initialised, so a later change of the configuration path is
   * not seen here.
   */
  private static final String userMapPath = AppConfig.getInstance().getConfigPath() + "umap.dat";
  private static UserRegistry instance = null;

  /**
   * Set from the rolesEnabled node; roles are parsed only when that value is exactly "true".
   */
  private boolean rolesEnabled = false;
  private List<UserEntry> users;
  private List<RoleEntry> roles;
  private List<Object> extras;

  private UserSource userSource = null;

  /**
   * Pairs a role name with its numeric level; toString gives, for example, "admin - 3".
   */
  public class RoleEntry {
    private String roleName;
    private int level;

    @Override
    public String toString() {
      return this.roleName + " - " + this.level;
    }
  }

  /**
   * One user as read from the file. allowedIp is empty when the allowedIP attribute is absent, and
   * lastModified is 0 when the lmd attribute is absent.
   */
  public class UserEntry {
    private String name;
    private String password;
    private String allowedIp;
    private int level;
    private boolean encrypted;
    private long lastModified;
  }

  /**
   * The lists are created before loadUsers so it can append to them. Its return value is ignored,
   * so a missing or unreadable file simply leaves the lists empty.
   */
  private UserRegistry() {
    users = new Vector<UserEntry>(10);
    roles = new Vector<RoleEntry>(10);
    extras = new Vector<Object>(10);
    loadUsers();
  }

  public static UserRegistry getInstance() {
    if (instance == null) {
      instance = new UserRegistry();
    }
    return instance;
  }

  /**
   * Returns false when the file is missing or cannot be read, or when any later step throws. In
   * that last case, users added before the failure stay in the list.
   */
  private boolean loadUsers() {

    // If the configuration file does not exist, then exit with an
    // appropriate return code.
    if (!new File(userMapPath).exists()) {
      return false;
    }

    // Read the XML
    if (!readConfigFile(userMapPath)) {
      return false;
    }

    // Global setting: whether roles are enabled.
    rolesEnabled = getEmbeddedNodeValue("rolesEnabled", "false").equals("true");

    try {
      
      // First we should have the users to load
      Node parameters = goDeepAndGetElementNode("users", 2);
      NodeList children = parameters.getChildNodes();

      // Holds normalised names, so duplicates are caught regardless of case or surrounding spaces:
      // "Bob" and " bob" both become "bob", and only the first is kept.
      Set<String> existingUserNames = new HashSet<String>();

      for (int i = 0; i < children.getLength(); i++) {
        Node candidate = children.item(i);
        if (candidate.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        Element oneParameter = (Element) candidate;

        // These four attributes are required; allowedIP and lmd are optional.
        if (!oneParameter.hasAttribute("name")
            || !oneParameter.hasAttribute("password")
            || !oneParameter.hasAttribute("encrypted")
            || !oneParameter.hasAttribute("level")) {

          LoggingFW.log(30000, this, "Incomplete parameter node found in XML. Will skip it");
          continue;

        }

        // We have the entire node. Create the entry and add it to our collection. Duplicate user names are skipped; the first one wins.
        UserEntry oneHolder = new UserEntry();
        oneHolder.name = oneParameter.getAttribute("name");
        oneHolder.password = oneParameter.getAttribute("password");
        // A non-numeric level throws NumberFormatException. The outer catch turns this into a
        // false return and stops reading any further users and roles.
        oneHolder.level = Integer.parseInt(oneParameter.getAttribute("level"));
        oneHolder.encrypted = oneParameter.getAttribute("encrypted").equalsIgnoreCase("true");
        if (oneHolder.name != null) {
          oneHolder.name = oneHolder.name.toLowerCase().trim();
        }

        if (oneParameter.hasAttribute("allowedIP")) {
          oneHolder.allowedIp = oneParameter.getAttribute("allowedIP");
        } else {
          oneHolder.allowedIp = "";
        }

        if (oneParameter.hasAttribute("lmd")) {
          oneHolder.lastModified = CommonUtils.parseLongOrDefault(oneParameter.getAttribute("lmd"), 0L);
        } else {
          oneHolder.lastModified = 0L;
        }

        if (!existingUserNames.contains(oneHolder.name)) {
          existingUserNames.add(oneHolder.name);
          users.add(oneHolder);
        } else {
          LoggingFW.log(20000, this, "Skipping " + oneHolder.name + ". It is a duplicate.");

        }
      }

      // Roles are only loaded when enabled
      if (rolesEnabled) {
        parameters = goDeepAndGetElementNode("roles", 2);
        // A missing roles section still counts as a successful load.
        if (parameters == null) {
          return true;
        }
        children = parameters.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
          Node candidate = children.item(i);
          if (candidate.getNodeType() != Node.ELEMENT_NODE) {
            continue;
          }
          Element oneParameter = (Element) candidate;

          if (!oneParameter.hasAttribute("roleName")
              || !oneParameter.hasAttribute("level")) {

            LoggingFW.log(30000, this, "Incomplete parameter node found in XML. Will skip it");
            continue;

          }

          // We have the entire node. Create the entry and add it to our collection.
          RoleEntry oneHolder = new RoleEntry();
          oneHolder.roleName = oneParameter.getAttribute("roleName");
          oneHolder.level = Integer.parseInt(oneParameter.getAttribute("level"));
          // Unlike users, roles are added without any duplicate check.
          this.roles.add(oneHolder);
        }
      }
      return true;

    } catch (Exception e) {
      LoggingFW.log(40000, this, e.getMessage());
      return false;
    }
  }

  /**
   * Replaces the shared instance rather than this object, so callers still holding the old
   * reference keep its data.
   */
  public void reset() {
    instance = new UserRegistry();
  }
}
