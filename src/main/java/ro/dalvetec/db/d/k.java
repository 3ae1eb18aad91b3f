package ro.dalvetec.db.d;

import ro.dalvetec.db.dialogs.DialogsProvider;

/**
 * {@link DialogsProvider} under the name the obfuscated sessions use.
 */
public interface k extends DialogsProvider {
}
