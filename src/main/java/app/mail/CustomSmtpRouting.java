package app.mail;

import com.velronia.commons.util.logging.LoggingFW;

import app.config.XmlConfigStore;
import dnsresolver.AddressUtil;
import app.regex.RegexUtils;
import app.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * A class used to read the CustomSmtpRouting.xml file and decide whether an email's destination should be overriden or not.
 * 
 * Sample return values:
 * 	null if no rule found
 * 	IP of server where to route the email is rule found
 * </pre>
 */
public class CustomSmtpRouting extends XmlConfigStore {
  
  class RouteRule {
    String ip;
    String sender;
    String recipient;
    String recipientExceptions;
    String subject;
    String subjectOperator = "cn";

    /**
     * @param to
     * @param from
     * @param headers
     * @return matched route or null otherwise
     */
    public String matchRoute( String to, String from, String headers ) {
      // No rule can match without both addresses.
      if( to == null || from == null ) {
        return null;
      }
    	
      // The headers are parsed only when this rule filters on subject; otherwise matchesSubject
      // returns true without looking at this value.
      String actualSubject = "does not matter"; 
      if( subject != null && subject.trim().length() > 0) {
        try {
				// Several Subject headers are joined with ",", and a missing Subject becomes "" so
				// the operators compare against an empty string.
				actualSubject = new InternetHeaders(CommonUtils.stringStream(headers)).getHeader("Subject", ",");
				if (actualSubject == null) {
					actualSubject = "";
				}
			} catch (MessagingException e) {}
      }
      
      String toDomain = EmailSender.extractDomain( to );
      String fromDomain =  EmailSender.extractDomain( from ); 
      
      //Mail between addresses of the same domain is never rerouted
      if ( fromDomain.equalsIgnoreCase( toDomain ) ) {
      	return null;
      }
      
      // "ANY" is matched case-sensitively. "@x.com" compares only the sender's domain, and
      // anything else must equal the whole address; both ignore case.
      if( !sender.equals( "ANY" ) ) {
				if (sender.startsWith("@")) {
					String actualSenderDomain = new StringBuilder("@").append(fromDomain).toString();
					if (!actualSenderDomain.equalsIgnoreCase(sender)) {
						return null;
					}
				} else if (!from.equalsIgnoreCase(sender)) {
					return null;
				}
      }
			
      // With recipient "ANY", recipientExceptions is a pipe-separated list of "@domain" or full
      // addresses. A hit only makes this rule decline, so route() still tries the rules after it.
      if( recipient.equals( "ANY" ) ) {
      	List<String> exceptions = CommonUtils.parseDelimited( recipientExceptions, "|");
				for ( String oneException: exceptions ) {
					if ( oneException.startsWith("@") ) {
							String actualRecipientDomain = new StringBuilder("@").append(toDomain).toString();
							if (actualRecipientDomain.equalsIgnoreCase(oneException)) {
								return null;
							}
					} else if (to.equalsIgnoreCase(oneException)) {
						return null;
					}
				}
				if (matchesSubject(actualSubject)) {
					return getRouteHost();
				}
				return null;
      } else if( recipient.startsWith("@")) {
      	String actualRecipientDomain = new StringBuilder("@").append(EmailSender.extractDomain(to)).toString();
        if (actualRecipientDomain.equalsIgnoreCase(recipient)) {					        
        	if( matchesSubject( actualSubject ) ) {
        		return getRouteHost();
        	}
				} 
      } else if (to.equalsIgnoreCase(recipient)) {
      	if (matchesSubject(actualSubject)) {
      		return getRouteHost();
      	}
      }		
      return null;
    }  
    
    /**
     * An empty subject matches every message. "ew", "sw" and "cn" ignore case, while "rg" hands
     * the pattern to RegexUtils.search unchanged.
     */
    boolean matchesSubject( String actualSubject ) {
      if( subject == null || subject.isEmpty() ) {
      	return true; //same as ANY
      } 
      
      if( subjectOperator.equals( "ew" ) && actualSubject.toLowerCase().endsWith( subject.toLowerCase() ) ) {
        return true;
      } else if( subjectOperator.equals( "sw" ) && actualSubject.toLowerCase().startsWith( subject.toLowerCase() ) ) {
        return true;
      } else if( subjectOperator.equals( "rg" ) && RegexUtils.search( actualSubject, subject ) ) {
        return true;
      } else if( subjectOperator.equals( "cn" ) && actualSubject.toLowerCase().contains( subject.toLowerCase() ) ) {
        return true;
      }
      
      return false;
    }
    
    /**
     * The ip is normalized on every match rather than once at load.
     */
    private String getRouteHost() {
    	return new AddressUtil().normalizeAddress( ip );
    }

    void setSubjectOperator( String value ) {
      if( value == null || value.isEmpty() ) {
        subjectOperator = "cn";
      }
      // Stored in lower case because matchesSubject compares with equals; any unrecognized value
      // becomes "cn".
      if( value.equalsIgnoreCase( "sw" ) || value.equalsIgnoreCase( "ew" ) || value.equalsIgnoreCase( "rg" )  ) {
        subjectOperator = value.toLowerCase();
      } else {
        subjectOperator = "cn";
      }
    }

    @Override
    public String toString() {
    	return new StringBuilder( "Recipient: " ).append( recipient ).append( ", sender: " )
    	.append( sender ).append( ", ip: " ).append( ip ).toString();
    }

  }
 
  /**
   * Created on first use. The file is read only then, so later edits are not seen by this
   * instance.
   */
  private static CustomSmtpRouting instance = null;
  /**
   * Stays false when the file is missing or unreadable, and route() then returns null for every
   * message.
   */
  private boolean loaded = false;
  
  private List<RouteRule> routes;
  
  private CustomSmtpRouting() {
    loadConfig();
  }
  
  private File getConfigFile() {
  	// The folder comes from the custom.smtp.routing.folder property, otherwise "config" relative
  	// to the working directory.
  	return new File( System.getProperty( "custom.smtp.routing.folder", "config" ), "CustomSmtpRouting.xml"  ); 
  }
  
  private void loadConfig() {
    File theFile = getConfigFile();
    if( !theFile.exists() ) {
      return;
    }
    if( !readConfigFile( theFile ) ){
      LoggingFW.log( 40000, this, new StringBuilder( "Unable to read " ).append( theFile.getAbsolutePath() )
      .append( ". Will not be able to apply custom smtp routing." ).toString() );
      return;
    }
    
    RouteRule aHolder; 
    routes = new ArrayList<RouteRule>();
    
    Node configs = goDeepAndGetElementNode( "Routes", 2 );
    NodeList children = configs.getChildNodes();
    
    for( int i = 0; i < children.getLength(); i++ ) {
      Node oneConfig = children.item( i );
      
      if( oneConfig.getNodeType() == Node.ELEMENT_NODE ) {
        aHolder = new RouteRule();  
        aHolder.ip = getEmbeddedNodeValue( oneConfig, "ip" );
        aHolder.sender = getEmbeddedNodeValue( oneConfig, "sender" );
        aHolder.recipient = getEmbeddedNodeValue( oneConfig, "recipient" );
        aHolder.recipientExceptions = getEmbeddedNodeValue( oneConfig, "recipientExceptions" );
        aHolder.subject = getEmbeddedNodeValue( oneConfig, "subject" );
        Node subjectNode = goDeepAndGetElementNode( oneConfig, "subject", 2 );
        if( subjectNode != null ) {
          StringBuffer attValue = new StringBuffer();
          // The operator comes from the subject element's "operand" attribute; without it the rule
          // keeps "cn".
          if(getAttributeValue(subjectNode, "operand", attValue )  ) {
            aHolder.setSubjectOperator( attValue.toString() );
          }
        }
        
        // Rules without ip, sender or recipient are dropped silently, so matchRoute can rely on
        // those three being non-null.
        if( aHolder.ip == null || aHolder.ip.length() <= 0 || aHolder.sender == null || aHolder.sender.length() <= 0
        		|| aHolder.recipient == null || aHolder.recipient.length() <= 0 ) {
        	//This is invalid. Must have a sender, recipient and ip.
        	continue;
        }
        
        routes.add( aHolder );
      }  
    }
    
    loaded = true;
  }
  
  public static CustomSmtpRouting getInstance() {
    if( instance == null ) {
      instance = new CustomSmtpRouting();
    }
    return instance;
  }
  
  /**
   * <pre>
   * Routes emails based on the following order and parameters:
   * 	recipient
   * 	sender
   * 	subject
   * 
   * Possible values:
   * 	recipient - ANY, a domain starting with @ or full exact email address to match
   * 	recipientException - pipe separated list of addresses that will be ignored. Only used when recipient is set to "ANY"
   * 	sender - specific domain starting with @, full exact email address or "ANY"
   * 	subject - a wild card or text. The actual matching is done using the subject operator. Defaults to "cn"
   * 	subject operator - one of "ew" - ends with, "sw" - starts with, "rg" - matches regular expression or "cn" - contains
   * 
   * @param to
   * @param from
   * @return "null" if no routing rule is found and the destination otherwise. "from" is a required parameter
   * </pre>
   */
  public String route( String to, String from, String headers ) {
    if( !loaded ) {
      return null;
    }
    
    // Rules are tried in file order and the first one that yields a host wins, so a broad rule
    // placed early hides more specific rules after it.
    for ( RouteRule routeHolder: routes ) {

      String candidate = routeHolder.matchRoute( to, from, headers );
      if( candidate != null ) {
        return candidate;
      }
    }
    return null;
  }
}
