/*
 * Leaf tree node for one namespace component inside a SQL Server XML schema collection. It has no
 * children and shows its namespace as its name. Opening it, which is also the double-click action,
 * builds a URL from the database, schema, collection and namespace and opens it as text/xsd. Open
 * failures are shown to the user.
 */
package ro.dalvetec.db.sqlserver;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.actions.OpenAction;
import ro.dalvetec.db.actions.OpenNodeAction;
import ro.dalvetec.db.core.DatabaseException;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.model.DbNode;
import ro.dalvetec.db.model.NodeException;
import ro.dalvetec.db.model.Session;
import ro.dalvetec.db.nxd.XmlSchemaCollection;
import ro.dalvetec.db.nxd.XmlSchemaComponent;

/**
 * Represents a XML Schema namespace.
 *
 */
public class XmlSchemaNamespace extends DbNode {

	/**
	 * The namespace component this node shows and opens.
	 */
	private XmlSchemaComponent component = null;
	/**
	 * Supplies the schema name and collection name for the URL path.
	 */
	private XmlSchemaCollection collection = null;
	/**
	 * Database name that forms the first URL path segment.
	 */
	private String databaseName = null;

	/**
	 * 
	 * @param component the Namespace
	 * @param databaseName Current database
	 */
	public XmlSchemaNamespace(
		Session session,
		String databaseName,
		XmlSchemaCollection collection,
		XmlSchemaComponent component) {
		super(session);
		this.component = component;
		this.collection = collection;
		this.databaseName = databaseName;
	}

	@Override
	public List getInternalList(boolean refresh)
		throws NodeException, DatabaseException {
		// Always returns an empty list, consistent with allowsChildren returning false.
		return new ArrayList();
	}

	@Override
	public String getIconID() {
		return "xmlSchemaComp";
	}

	/**
	* Returns the namespace name.
	*/
	@Override
	public String getName() {
		String namespace = this.component.getNamespace();

		// A null or empty namespace is shown as NO_NAMESPACE. The open URL still uses the raw
		// namespace, not this label.
		if (namespace == null || namespace.length() == 0) {
			namespace = "NO_NAMESPACE";
		}

		return namespace;
	}

	@Override
	public Action getDoubleClickAction() {
		// Double-click takes the same path as an explicit open request.
		return getAction(OpenAction.class);
	}


	@Override
	public Action getAction(Class actionId) {
		if (OpenAction.class.equals(actionId)) {
			return new OpenNodeAction(
				this,
				true) {
					@Override
					public Boolean perform() {
						try {

							// Builds database/schema/collection/namespace, each segment encoded.
							// For example, "Sales", "dbo", "Orders" and "urn:x" give
							// "Sales/dbo/Orders/" followed by the encoded "urn:x".
							String schemaObjectPath = DbUtil.encodePathSegment(databaseName)
								+ "/"
								+ DbUtil.encodePathSegment(collection.getSchemaName())
								+ "/"
								+ DbUtil.encodePathSegment(collection.getName())
								+ "/"
								+ DbUtil.encodePathSegment(component.getNamespace()); 

							// Combines the session's connection info with the encoded path. The
							// result is passed to urlOpener with the text/xsd content type.
							URL url =
								DbUtil.createUrl(XmlSchemaNamespace.this.getSession().getSessionInfo(), schemaObjectPath, false);
							urlOpener.open(url, "text/xsd");
						} catch (IOException e) {
							// An IOException is shown under this action's display name, and the
							// action reports false.
							XmlSchemaNamespace.this.presentMessage(
								new ErrorMessage(e, getDisplayName()));
							return false;
						}
						return true;
					}
				};
		}
		// Any action other than open falls back to DbNode.
		return super.getAction(actionId);
	}

	@Override
	public boolean allowsChildren() {
		return false;
	}
}
