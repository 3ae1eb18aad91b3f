/*
 * Shows one document of a registered XML schema as a leaf in the database tree, labelled with its
 * schema location and whether it is the primary document. Double-clicking runs the view action.
 * That action builds a path from the SQL schema name, the schema's name and the component
 * location, and resolves it against the session into a URL. It then hands the URL and the type
 * "text/xsd" to UrlOpener.
 */
package ro.dalvetec.db.xsr.db2;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.DatabaseSession;
import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.actions.AbstractDbAction;
import ro.dalvetec.db.actions.DbAction;
import ro.dalvetec.db.actions.DbViewAction;
import ro.dalvetec.db.core.DbCoreException;
import ro.dalvetec.db.core.DbMessage;
import ro.dalvetec.db.nxd.XmlSchemaComponentInfo;
import ro.dalvetec.db.nxd.XmlSchemaInfo;

public class XmlSchemaComponentNode extends DatabaseNode {

	private XmlSchemaComponentInfo m_schemaComponent = null;
	
	private XmlSchemaInfo m_schema = null;

	
	public XmlSchemaComponentNode(DatabaseSession ds, XmlSchemaInfo schema, XmlSchemaComponentInfo schemaComponent) {
		super(ds);
		m_schemaComponent = schemaComponent; 
		m_schema = schema;
	}

	/**
	 * Always empty, in line with allowsChildren returning false.
	 */
	public List getInternalList(boolean markedAction) throws DatabaseException, DbCoreException {
	 	return new ArrayList();
	}

	 public String getIconID() {
		return "xmlSchemaComp";
	 }

	 /**
	  * For example, location a.xsd of a primary document gives "a.xsd [Primary]", and any other
	  * document gives "a.xsd [Dep]".
	  */
	 public String getName(){
		return m_schemaComponent.getSchemaLocation() + " [" + (m_schemaComponent.isPrimary() ?"Primary":"Dep") +  "]";
	 }

	 public DbAction getDoubleClickAction() {
		return getAction(DbViewAction.class);
	 }
	 
	 @Override
	 public DbAction getAction(Class actionClass) {
		 if(DbViewAction.class.equals(actionClass) )
			 return new AbstractDbAction( this, true ) {
		 		/**
		 		 * @return true if the action was completed successfully.
		 		 */	
		 		public boolean execute(){
		 			try{
		 				// Each of the three parts goes through DbUtil.encode on its own before the
		 				// parts are joined with slashes.
		 				String xsdPath = DbUtil.encode( m_schema.getSchemaName() ) + "/" + 
		 					DbUtil.encode( m_schema.getName() );
		 				xsdPath += "/" + DbUtil.encode( m_schemaComponent.getSchemaLocation() );
		 				URL ref = DbUtil.resolveUrl( XmlSchemaComponentNode.this.getSession().getSessionInfo(), xsdPath, false );
		 				UrlOpener.open(
		 					ref, "text/xsd" );
		 			} catch (IOException ex){
		 				// An IOException while resolving or opening is shown to the user, and the
		 				// action reports false.
		 				XmlSchemaComponentNode.this.presentMessage( new DbMessage( ex, getDisplayName() ));
		 				return false;
		 			}
	 				return true;
		 		}
			 };
		 else
		     return super.getAction(actionClass);
	 }
	 
	 public boolean allowsChildren() {
		return false;
	 }
}
