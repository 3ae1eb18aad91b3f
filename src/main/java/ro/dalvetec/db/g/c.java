package ro.dalvetec.db.g;

import ro.dalvetec.db.f.DatabaseAction;

/**
 * {@link DatabaseAction} under the names the obfuscated nodes use: order, title, name, icon and perform.
 */
public interface c extends DatabaseAction {

  int otr();

  String rtr();

  String ptr();

  String str();

  boolean qtr();

  default int getOrder() {
    return otr();
  }

  default String getTitle() {
    return rtr();
  }

  default String getName() {
    return ptr();
  }

  default String getIconId() {
    return str();
  }

  default Boolean perform() {
    return qtr();
  }
}
