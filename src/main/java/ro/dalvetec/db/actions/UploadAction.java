package ro.dalvetec.db.actions;

/**
 * Key of the action that uploads local files into a collection.
 */
public interface UploadAction extends Action {
}
