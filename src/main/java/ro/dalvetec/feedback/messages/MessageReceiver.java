package ro.dalvetec.feedback.messages;

/**
 * Receives the messages a database sends while it runs a query.
 */
public interface MessageReceiver {

  void receive(String message);
}
