/*
 * A named tree folder with the folder icon; the name is fixed at creation and subclasses supply
 * the children.
 */
package ro.dalvetec.db.tree;

/**
 * The root folder of a session's tree.
 */
public abstract class FolderNode extends AbstractNode {

  private final String name;

  public FolderNode(TreeNode parent, String name) {
    super(parent);
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getIconID() {
    return "folder";
  }
}
