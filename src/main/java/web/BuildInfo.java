/*
 * Keeps major and minor version strings and a build number in one shared instance, which is
 * created on first use. Setters fill the values, and getVersionString joins them as "major.minor -
 * build N".
 */
package web;

public class BuildInfo {

private String majorVersion;
private String minorVersion;

/**
 * Stays -1 until setBuildNumber is called.
 */
private int buildNumber = -1;

private int placeholderBuild = -2;

private static BuildInfo instance = null;
  
private BuildInfo () {
}

public static BuildInfo getInstance() {
if (instance == null) {
instance = new BuildInfo();
}
return instance;
}

public int getBuildNumber() {
return buildNumber;
}

public String getVersionString() {
// Unset parts print literally, e.g. "null.null - build -1".
return majorVersion + "." + minorVersion + " - build " + buildNumber;
}

public void setBuildNumber(int buildNumber) {
this.buildNumber = buildNumber;
}

public void setMajorVersion(String majorVersion) {
this.majorVersion = majorVersion;
}

public void setMinorVersion(String minorVersion) {
this.minorVersion = minorVersion;
}

}
