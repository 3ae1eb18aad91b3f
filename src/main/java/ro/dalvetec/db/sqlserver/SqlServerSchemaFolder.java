/*
 * Folder node whose children are DatabaseFolder nodes, one per object name, each built with this
 * folder's session and folder name and parented to this folder.
 */
package ro.dalvetec.db.sqlserver;

import java.util.List;

import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.model.ObjectsFolderNode;
import ro.dalvetec.db.model.Session;
import ro.dalvetec.db.model.TreeNode;

public class SqlServerSchemaFolder extends ObjectsFolderNode {

	public SqlServerSchemaFolder(JdbcSession session, String name) {
		super(session, name);
	}

	@Override
	protected TreeNode createNode(
		Session session,
		String objectName) {

		DatabaseFolder databaseFolder = new DatabaseFolder(getSession(),
			getFolderName(),
			objectName);
		databaseFolder.setParent(this);

		return databaseFolder;
	}

	@Override
	protected List sortNames(List namesList) {
		// Names keep the order in which they were fetched.
		return namesList; // no sorting
	}

}
