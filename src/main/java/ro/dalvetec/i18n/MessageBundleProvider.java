package ro.dalvetec.i18n;

import java.util.ResourceBundle;

/**
 * Hands out the program's message bundle.
 */
public final class MessageBundleProvider {

  /**
   * The bundle is loaded once, when the class initializes. If it is missing, that initialization
   * fails.
   */
  private static final MessageBundle BUNDLE = new MessageBundle(ResourceBundle.getBundle("ro.dalvetec.i18n.messages"));

  private MessageBundleProvider() {
  }

  /**
   * @return The message bundle.
   */
  public static MessageBundle getMessageBundle() {
    return BUNDLE;
  }
}
