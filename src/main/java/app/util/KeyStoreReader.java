package app.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Reads SAN data from keystore file.
 */
public class KeyStoreReader {

  /**
   * Represents the details fetched from a certificate that is stored in a keystore
   */
  public static class CertificateInfo {
    public final String alias;
    public final String subjectDN;
    public final Date expirationDate;
    public final List<String> sanDomains;
    public final boolean trusted;
    public final String issuer;
    public final String keystoreType;
    public final boolean keyFound;
    /**
     * Holds 0x1 when the certificate allows server auth and 0x2 for client auth, so 3 means both.
     * It is 0 when the certificate has no extended key usage.
     */
    public final int keyBitMap;
    // Bitmap: 0x1 = Server Auth present, 0x2 = Client Auth present

    public CertificateInfo(String alias, String subjectDN, Date expirationDate,
                           List<String> sanDomains, boolean trusted, String issuer,
                           String keystoreType, boolean keyFound, int keyBitMap ) {
      this.alias = alias;
      this.subjectDN = subjectDN;
      this.expirationDate = expirationDate;
      this.sanDomains = sanDomains;
      this.trusted = trusted;
      this.issuer = issuer;
      this.keystoreType = keystoreType;
      this.keyFound = keyFound;
      this.keyBitMap = keyBitMap;
    }

    private int countDots(String domain) {
      int count = 0;
      for (char c : domain.toCharArray()) {
        if (c == '.') count++;
      }
      return count;
    }

    /**
     * Returns true if a private key was found and verified for this certificate.
     */
    public boolean isKeyFound() {
      return keyFound;
    }

    /**
     * Either matches a SAN exactly (ignoring case) or matches a wildcard for exactly one extra
     * label. For example, "*.example.com" matches "a.example.com" but neither "example.com" nor
     * "b.a.example.com". The suffix test for wildcards is case-sensitive.
     */
    public boolean matchesDomain(String domain) {
      for (String san : sanDomains) {
        if (san.equalsIgnoreCase(domain)) {
          return true;
        }
        if (san.startsWith("*.")) {
          String sanRoot = san.substring(2);
          // Ensure the requested domain ends with the sanRoot, on a label boundary
          if (domain.endsWith("." + sanRoot)) {
            // sanRoot "dummy.sample.example" has 2 dots.
            // matching "abcd.dummy.sample.example" has 3 dots.
            // Difference must be exactly 1.
           if (countDots(domain) == countDots(sanRoot) + 1) {
                return true;
            }
          }
        }
      }
      return false;
    }
  }

  /**
   * Checks if the given certificate is trusted by the provided trust store.
   | 1. If the certificate is a self-signed certificate (i.e., subject DN equals issuer DN), it checks if the certificate itself is present in the trust store.
   | 2. If it is not a self-signed certificate, it tries to find a Certificate Authority (CA) certificate in the trust store that matches the certificate's issuer name by iterating through all aliases in the trust store.
   * @param cert The X509Certificate to check.
   * @param trustStore The KeyStore containing trusted certificates (e.g., cacerts).
   * @return true if the certificate is trusted, false otherwise.
   */
  private boolean isTrustedByStore(X509Certificate cert, KeyStore trustStore) {
    // Without a trust store every certificate is reported as untrusted. This includes the case
    // where cacerts could not be loaded.
    if (trustStore == null) return false;
    try {
      // Check if a self-signed certificate is directly trusted
      if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
        // A self-signed certificate counts only if the trust store has an alias spelled exactly
        // like the subject's RFC 2253 name.
        return trustStore.getCertificate(cert.getSubjectX500Principal().getName()) != null;
      }

      // Check if the issuer (CA) is in the trust store
      Enumeration<String> aliases = trustStore.aliases();
      // Only the direct issuer is looked for, and chains through intermediates are not followed.
      // Several CAs may share a name, so each one is tried.
      while (aliases.hasMoreElements()) {
        Certificate trustedCert = trustStore.getCertificate(aliases.nextElement());
        if (trustedCert instanceof X509Certificate) {
          X509Certificate trustedX509 = (X509Certificate) trustedCert;
          if (cert.getIssuerX500Principal().equals(trustedX509.getSubjectX500Principal())) {
            try {
              // verify throws when this CA did not sign the certificate, and the loop then moves
              // on to the next alias.
              cert.verify(trustedX509.getPublicKey());
              return true;
            } catch (Exception e) {
              // Signature does not match this CA; continue with the next one
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure is treated as not trusted
    }
    return false;
  }

  /**
   * Detects keystore type from file extension
   */
  private String detectKeystoreType(String filename) {
    // Every extension other than .jks and .keystore is read as PKCS12, including unknown ones.
    String lowerCaseFilename = filename.toLowerCase();
    if (lowerCaseFilename.endsWith(".jks") || lowerCaseFilename.endsWith(".keystore")) {
      return "JKS";
    } else {
      return "PKCS12";
    }
  }

  /**
   * Loads a KeyStore from the file located at the given path and returns the details
   * of the certificates stored in it.
   *
   * | 1. Checks if the keystore file exists.
   * | 2. Detects the keystore type (e.g., JKS, PKCS12) based on the file extension.
   * | 3. Loads the keystore using the specified type.
   * | 4. Loads the JVM default trust store (`cacerts`) for validation.
   * | 5. Iterates through all aliases in the keystore. For each alias that represents a certificate entry or key entry:
   * | - Retrieves the certificate.
   * | - Checks if a private key exists and can be retrieved using the provided password.
   * | - Checks if the certificate is trusted by the trust store.
   * | - Extracts the Subject Alternative Names (SANs).
   * | - Extracts the expiration date and subject details.
   * | - Determines if the certificate is used for server or client authentication.
   * | 6. Creates a `CertificateInfo` object to store the certificate's information and adds it to a list.
   * | 7. Returns the list of `CertificateInfo` objects.
   *
   * @param keystoreFilePath The path to the keystore file.
   * @param password The password for the keystore.
   * @return A List of CertificateInfo objects.
   * @throws ClientException if there are issues loading the keystore or extracting SAN data.
   */
  public List<CertificateInfo> readCertificates(String keystoreFilePath, char[] password) throws ClientException {

    // Check if the file exists before attempting to load
    if (!new File(keystoreFilePath).exists()) {
      // This early check gives a clear message. The FileNotFoundException below still covers a
      // file that disappears or cannot be opened.
      throw new ClientException("Keystore file not found: " + keystoreFilePath);
    }

    List<CertificateInfo> allCertInfo = new ArrayList<>();
    KeyStore fileStore = null;
    KeyStore trustStore = null; // For checking if cert is trusted
    String keystoreType = detectKeystoreType(keystoreFilePath);

    try {
      fileStore = KeyStore.getInstance(keystoreType);
    } catch (KeyStoreException e) {
      throw new ClientException("Unsupported keystore type: " + keystoreType, e);
    }

    // Load the keystore from the provided file path
    try (InputStream fis = new FileInputStream(keystoreFilePath)) {
      // The same password is used for the store integrity check and later for each private key. A
      // wrong store password fails here.
      fileStore.load(fis, password);

    } catch (FileNotFoundException e) {
      throw new ClientException("Keystore file not found: " + keystoreFilePath, e);
    } catch (IOException e) {
      throw new ClientException("I/O error loading keystore file: " + keystoreFilePath + " - " + e.getMessage(), e);
    } catch (NoSuchAlgorithmException e) {
      throw new ClientException("Algorithm for keystore integrity check not found. - " + e.getMessage(), e);
    } catch (CertificateException e) {
      throw new ClientException("Certificate error loading keystore file: " + keystoreFilePath + " - " + e.getMessage(), e);
    }

    // Load the default JRE trust store (cacerts) for trust validation
    // This default password "changeit" for cacerts may need adjustment based on your environment.
    String cacertsPath = System.getProperty("java.home") + "/lib/security/cacerts";
    try (InputStream trustStream = new FileInputStream(cacertsPath)) {
      trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // "changeit" is the JDK's default cacerts password. Any failure leaves trustStore null
      // rather than stopping the read.
      trustStore.load(trustStream, "changeit".toCharArray());
    } catch (Exception e) {
      // If default trust store cannot be loaded, we'll log a warning but continue.
      // The trusted check will simply be skipped or return false.
      LoggingFW.log( 20000, this, "Warning: Could not load default JRE trust store (" + cacertsPath + "). Trust check will be skipped." );
    }

    try {
      // Iterate through the aliases and extract certs
      Enumeration<String> aliases = fileStore.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();

        // Only certificate entries and key entries are processed.
        if (fileStore.isCertificateEntry(alias) || fileStore.isKeyEntry(alias)) {
          // For a key entry, this is the first certificate of the key's chain.
          Certificate cert = fileStore.getCertificate(alias);

          boolean keyFound = false;

          // Check if a private key exists and can be retrieved to prove ownership.
          if (fileStore.isKeyEntry(alias)) {
            try {
              // Attempt to retrieve the key. This is the "proof" of ownership.
              Key theKey = fileStore.getKey(alias, password);
              if (theKey == null) {
                LoggingFW.log( 30000, this, "Warning: Unable to retrieve private key for alias '" + alias + "'. The provided password may be incorrect." );
              } else {
                keyFound = true;
              }

            } catch (UnrecoverableKeyException e) {
              // Catch the specific exception for a wrong password on the private key.
              LoggingFW.log( 30000, this, "Warning: Unable to retrieve private key for alias '" + alias + "'. The provided password may be incorrect." );
            } catch (NoSuchAlgorithmException e) {
              LoggingFW.log( 30000, this, "Warning: Unable to retrieve private key for alias '" + alias + "'. Algorithm not found: " + e.getMessage() );
            } catch (KeyStoreException e) {
              LoggingFW.log( 30000, this, "Warning: Unable to retrieve private key for alias '" + alias + "'. KeyStore error: " + e.getMessage() );
            }
          }

          // Check if the cert is of type X509Cert. If that is the case, we can perform
          // SAN check and other checks in a straight forward way.

          // Process each certificate found in the keystore.
          if (cert instanceof X509Certificate) {
            // Certificates that are not X.509 are skipped, even when their private key was found.
            X509Certificate x509Cert = (X509Certificate) cert;
            
            Date expirationDate = x509Cert.getNotAfter();
            String subjectDN = x509Cert.getSubjectX500Principal().getName();
            List<String> sanDomains = new ArrayList<>();

            // Get the SubjectAlternativeNames from the certificate.
            Collection<List<?>> sanNames = x509Cert.getSubjectAlternativeNames();

            // A null value means the certificate does not have a SAN extension.
            if (sanNames != null) {
              // Iterate through each SAN entry and add DNS names to the list.
              for (List<?> nameEntry : sanNames) {
                // The first element of the list is the type of name (e.g., 2 for DNS name).
                // The second element is the actual value.
                if (nameEntry.size() >= 2 && nameEntry.get(0).equals(2)) {
                  // Only dNSName entries (type 2) are kept. IP address and other SAN types never
                  // reach matchesDomain.
                  sanDomains.add((String) nameEntry.get(1));
                }
              }
            }

            X500Principal issuer = x509Cert.getIssuerX500Principal();
            String issuerName = issuer.getName();
            boolean isTrusted = isTrustedByStore(x509Cert, trustStore);

            int keyBitMap = 0;
            // 1.3.6.1.5.5.7.3.1 = Server Auth, 1.3.6.1.5.5.7.3.2 = Client Auth
            List<String> extendedKeyUsage = x509Cert.getExtendedKeyUsage();
            // A certificate without the extended key usage extension gets null here, which leaves
            // keyBitMap at 0.
            if (extendedKeyUsage != null && extendedKeyUsage.contains("1.3.6.1.5.5.7.3.1")) {
              keyBitMap |= 0x1;
            }
            if (extendedKeyUsage != null && extendedKeyUsage.contains("1.3.6.1.5.5.7.3.2")) {
              keyBitMap |= 0x2;
            }

            allCertInfo.add(new CertificateInfo(alias, subjectDN, expirationDate, sanDomains, isTrusted, issuerName, keystoreType, keyFound, keyBitMap ));
          }

        }

      }
    } catch (KeyStoreException e) {
      // One unreadable entry or unparsable SAN aborts the whole read, and no partial list is
      // returned.
      throw new ClientException("Error accessing keystore entries. " + e.getMessage(), e);
    } catch (CertificateParsingException e) {
      throw new ClientException("Error parsing certificate information. " + e.getMessage(), e);
    }

    return allCertInfo;
  }

}
