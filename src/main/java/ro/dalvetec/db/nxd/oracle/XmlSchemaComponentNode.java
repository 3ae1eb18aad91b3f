package ro.dalvetec.db.nxd.oracle;

import java.io.IOException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.c.t;
import ro.dalvetec.db.c.w;
import ro.dalvetec.db.g.cb;
import ro.dalvetec.db.g.nb;
import ro.dalvetec.db.g.tb;
import ro.dalvetec.db.g.v;
import ro.dalvetec.db.g.vb;
import ro.dalvetec.db.g.y;
import ro.dalvetec.db.u;

/**
 * Node for XML Schema component.
 */
public class XmlSchemaComponentNode extends ro.dalvetec.db.c.i {

	/**
	 * Schema node info.
	 */
	private ro.dalvetec.db.nxd.l xmlSchema = null;
	
	/**
	 * Constructor
	 * @param parent
	 * 			Parent node.
	 * @param xmlSchema
	 * 			Schema node info.
	 */
    public XmlSchemaComponentNode(w parent, ro.dalvetec.db.nxd.l xmlSchema)
    {
      super(parent);
      this.xmlSchema = xmlSchema;
    }

	/**
	 * @see ro.dalvetec.db.c.i#getInternalList(boolean)
	 */
	public List getInternalList(boolean useCache)
		throws ro.dalvetec.db.c.l, ro.dalvetec.db.core.d {
		// Schema component nodes have no children, so the list is always empty.
		return new ArrayList();
	}

	/**
	 * Deletes a registered XML Schema, cascading to its dependent objects.
	 * 
	 * @param connection The connection to use in order to perform the action.
	 * @param schemaURL The schema to delete.
	 * 
	 * @throws SQLException Thrown in case of database access errors.
	 */
	static void deleteSchema(Connection connection, String schemaURL) throws SQLException {
		CallableStatement st = connection
            .prepareCall("BEGIN\n"
            	+ "DBMS_XMLSchema.deleteSchema(?, DBMS_XMLSchema.delete_cascade);\n"
            	+ "END;");
		try {
			st.setString(1, schemaURL);
			st.execute();
		} finally {
			ro.dalvetec.db.JdbcUtil.close(st);
		}
	}

	/**
	 * @see ro.dalvetec.db.c.i#getIconID()
	 */
	public String getIconID() {
		return "xmlSchemaComp";
	}
	
    /**
     * @see ro.dalvetec.db.c.i#getName()
     */
    public String getName() {
      return xmlSchema.f() + 
    		  " (" + (xmlSchema.j() ? zb.getString("Local") 
					  : zb.getString("Global")) + ")";
    }
    
	/**
	 * @see ro.dalvetec.db.c.i#getDoubleClickAction()
	 */
	public ro.dalvetec.db.g.c getDoubleClickAction() {
		return getAction(vb.class);
	}

	/**
	 * @see ro.dalvetec.db.c.i#getAction(java.lang.Class)
	 */
	public ro.dalvetec.db.g.c getAction(Class actionType) {
		// Paste, cut and rename return null, so these actions are not available for this node.
		if (tb.class.equals(actionType)
				|| cb.class.equals(actionType)
				|| nb.class.equals(actionType)) {
			//Paste/cut/rename are not supported for now
			return null;
		}
		if (vb.class.equals(actionType)) {
			return new v(this, true) {
				public boolean qtr() {
					try {
						// The URL reference is the local flag ("true" or "false"), a slash, and
						// then the schema URL run through u.ob, for example "true/<processed
						// URL>".
						String ref = (xmlSchema.j() ? "true" : "false")
						  + "/" + u.ob(xmlSchema.f());
						URL u = ro.dalvetec.db.u.ab(XmlSchemaComponentNode.this.pd().getSessionInfo(),
				      		ref, false);
						// Opens the schema in the editor as XSD content.
						cxab.c(u, "text/xsd");
						return true;
					} catch (IOException e) {
						XmlSchemaComponentNode.this.presentMessage(new ro.dalvetec.db.core.b(e, rtr()));
						return false;
					}     		
				}
			};
		}
		if (ro.dalvetec.db.g.y.class.equals(actionType)) {
			return new UnregisterAction();
		}
		return super.getAction(actionType);
	}
	
	/**
	 * Deletes the XML Schema component.
	 */
	private class UnregisterAction implements y  {


		/**
		 * @see ro.dalvetec.db.g.c#otr()
		 */
		public int otr() {
			return 6;
		}

		/**
		 * @see ro.dalvetec.db.g.c#rtr()
		 */
		public String rtr() {
			return zb.getString("Unregister");
		}
		
		public String ptr() {
			return "Unregister";
		}
		
		/**
		 * @see ro.dalvetec.db.g.c#str()
		 */
		public String str() {			
			return null;
		}
		
		/**
		 * @see ro.dalvetec.db.g.c#qtr()
		 */
		public boolean qtr() {
			// The schema is deleted only when the confirmation dialog returns 0; any other answer
			// does nothing and returns false.
			if (pd()
					.getDialogsProvider()
					.r(
						zb.getString("Are_you_sure_you_want_to_delete")) == 0) {
				// The cast goes through Object because the declared type of pd() is not directly
				// castable to t.
				t session = (t) (Object) pd();
				Connection conn = session.getJdbcConnection();
				try {
					deleteSchema(conn, xmlSchema.f());
					return true;
				} catch (SQLException e) {
					presentMessage(new ro.dalvetec.db.core.b(e, rtr()));
					return false;
				}
			}
			return false;
		}
	}

    /**
     * Always returns <code>false</code>, as schema component nodes have no
     * children.
     */
    public boolean allowsChildren() {
      return false;
    }

}
