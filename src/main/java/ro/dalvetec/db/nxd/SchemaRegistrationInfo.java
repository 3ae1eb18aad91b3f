package ro.dalvetec.db.nxd;

import java.util.List;

/**
 * What the user gave to register an XML schema: its name and its files.
 */
public class SchemaRegistrationInfo {

  private final String name;

  private final List files;

  /**
   * @param name The name to register under.
   * @param files The paths of the schema files (Strings).
   */
  public SchemaRegistrationInfo(String name, List files) {
    this.name = name;
    // The list is stored as given, not copied, so the caller's later changes show through
    // getFiles.
    this.files = files;
  }

  public String getName() {
    return name;
  }

  public List getFiles() {
    return files;
  }
}
