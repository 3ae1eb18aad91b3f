/*
 * Represents one namespace of an XML schema collection as a leaf tree node. The node is labelled
 * with its namespace, or with the fixed text NO_NAMESPACE when the namespace is null or empty. A
 * double-click runs the Open action. That action builds a path from the database, schema,
 * collection and namespace, each URL-encoded, turns it into a URL through the session info, and
 * opens that URL as text/xsd.
 */
package ro.dalvetec.db.xmlschema.sqlserver;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.actions.AbstractOpenAction;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.actions.OpenNodeAction;
import ro.dalvetec.db.core.DatabaseException;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.model.NodeException;
import ro.dalvetec.db.model.Session;
import ro.dalvetec.db.model.TreeNode;
import ro.dalvetec.db.nxd.XmlSchemaCollection;
import ro.dalvetec.db.nxd.XmlSchemaComponent;

public class XmlSchemaNamespaceNode extends TreeNode{

	/**
	 * The XML schema component
	 */
	private XmlSchemaComponent component   = null;
	
	/**
	 * The XML Schema collection
	 */
	private XmlSchemaCollection collection = null;
	
	/**
	 * Database name
	 */
	private String databaseName = null;
	
	/**
	 * Constructor
	 * @param connection
	 */
	public XmlSchemaNamespaceNode(Session connection, String databaseName, 
	        XmlSchemaCollection collection, XmlSchemaComponent component) {
		super(connection);
		this.component = component;
		this.collection = collection;
		this.databaseName = databaseName;
	}
	
	@Override
	public List getInternalList(boolean reloadAll) throws NodeException,DatabaseException {
		// A new empty list is returned on every call because namespaces have no children;
		// allowsChildren agrees by returning false.
		return new ArrayList();
	}

	@Override
	public String getIconID() {
		return "xmlSchemaComp";
	}
	
	@Override
	public String getName() {
		String ns = component.getNamespace();
		
		// The placeholder applies only to the displayed name; the Open action encodes the
		// component's raw namespace.
		if(ns == null || ns.length() == 0){
			ns = "NO_NAMESPACE";
		}
		return ns; 
	}
	
	@Override
	public NodeAction getDoubleClickAction() {
		// A double-click resolves to the same action that getAction builds for OpenNodeAction.
		return getAction(OpenNodeAction.class);
	}
	
	@Override
	public NodeAction getAction(Class actionClass) {
		if(OpenNodeAction.class.equals(actionClass)){
			// An anonymous open action is created on each request and captures this node's
			// database name, collection and component.
			return new AbstractOpenAction(
					this, true) {
				
				@Override
				public boolean performAction() {
					
					try {
						// The path is database/schema/collection/namespace, each part URL-encoded.
						String xsdLoc =  DbUtil.encodeUrlComponent(databaseName) + "/"  + 
						  DbUtil.encodeUrlComponent(collection.getSchemaName()) + "/" +
							   DbUtil.encodeUrlComponent(collection.getName()) + "/" + 
							   DbUtil.encodeUrlComponent(component.getNamespace());
						// The encoded relative path is combined with the session's connection info
						// to form the URL handed to urlOpener.
						URL openXSD = DbUtil.buildUrl(getSession().getSessionInfo(), xsdLoc, false); 
						urlOpener.open(openXSD, "text/xsd");
						return true;
					} catch (IOException e) {
						presentMessage(new ErrorMessage(e, this.getDisplayName()));
					}

					return false;
				};
				
			};
		}
		return super.getAction(actionClass);
	}

	@Override
	public boolean allowsChildren() {
		return false;
	}

}
