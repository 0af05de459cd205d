package config;

/**
 * Representation of a named configuration parameter whose value is kept as
 * text. The type is 1 for string, 2 for long, 3 for double and 4 for boolean.
 * 
 * <p>
 * 
 * Name of the parameter must be unique and is case insensitive.
 */
public class ParamHolder {
  
  /**
   * Stored exactly as given. Case folding only happens in the AppSettings key.
   */
  private String name;
  /**
   * Not range-checked here. AppSettings.addParam enforces 1 to 4.
   */
  private short type;
  private String value;

  public void setName(String name) {
    this.name=name;
  }
  public void setType(short type) {
    this.type=type;
  }
  public void setValue(String value) {
    this.value=value;
  }
  
  public String getName() {
     return name;
  }
  
  public short getType() {
     return type;
  }
  
  public String getValue() {
     return value;
  }
}
