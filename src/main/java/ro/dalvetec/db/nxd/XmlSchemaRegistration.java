/*
 * Exposes a schema registration under the names the DB2 repository calls, each delegating to a
 * SchemaRegisterData getter; allowReparse is stored as failDefaults, so both read one value.
 */
package ro.dalvetec.db.nxd;

import java.io.File;
import java.util.List;

/**
 * {@link SchemaRegisterData} under the names the DB2 schema repository of <code>ro.dalvetec.db.xsr.db2</code> uses.
 */
public class XmlSchemaRegistration extends SchemaRegisterData {

  public XmlSchemaRegistration(String objectName, String schemaLocation, File mainSchemaFile,
      List<XmlSchemaComponent> components, String comment, boolean allowReparse) {
    super(objectName, schemaLocation, mainSchemaFile, components, comment, allowReparse);
  }

  public String getName() {
    return getObjectName();
  }

  public XmlSchemaComponentInfo getPrimaryDocument() {
    // Builds a new primary document on each call, with no target namespace, marked P so isPrimary
    // is true.
    return new XmlSchemaComponent(null, getSchemaLocation(), getMainSchemaFile().getPath(), "P");
  }

  public List getDocuments() {
    return getComponents();
  }

  public boolean isAllowReparse() {
    return isFailDefaults();
  }
}
