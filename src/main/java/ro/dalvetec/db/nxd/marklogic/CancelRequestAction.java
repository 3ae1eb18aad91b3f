package ro.dalvetec.db.nxd.marklogic;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import ro.dalvetec.db.action.basic.BasicAction;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.model.DatabaseController;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * Cancel request action or cancel all requests (i.e. cancel all requests of the server except the one running the cancel query)
 */
public class CancelRequestAction implements BasicAction {
  /**
   * Provide access to internationalized message.
   */
  protected final static MessageBundle messages = MessageBundleProvider.getMessageBundle();
  /**
   * The MarkLogic connection.
   */
  private final MarkLogicConnection connection;
  /**
   * The controller.
   */
  private final DatabaseController controller;
  
  /**
   * The request cancel query.
   */
  private static final String cancelRequestsQuery = 
    "xquery version \"1.0-ml\";\n" +
    "declare namespace ns = \"http://marklogic.com/xdmp/status/server\";\n" +
    "\n" +
    "declare variable $serverId as xs:unsignedLong external; \n" +
    "\n" +
    "let $status := xdmp:server-status(xdmp:host(), $serverId)\n" +
    "\n" +
    "for $requestStatus in $status//*:request-status\n" +
    "let $modules as xs:unsignedLong := xs:unsignedLong($requestStatus/*:modules/text())\n" +
    "where (xdmp:request() != xs:unsignedLong($requestStatus/*:request-id/text()))\n" +
    "  return xdmp:request-cancel(xdmp:host(), $serverId, $requestStatus/*:request-id/text()) \n";

  
  /**
   * The request Id to cancel.
   */
  private String requestId;
  
  /**
   * The server Id.
   */
  private final String serverId;
 
  /**
   * 
   * @param controller controller
   * @param requestId The request Id or null if all requests will be canceled.
   * @param serverId The server Id.
   * @param connection Server connection.
   */
  public CancelRequestAction(DatabaseController controller, String requestId, String serverId, MarkLogicConnection connection) {
    this.controller = controller;
    this.requestId = requestId;
    this.serverId = serverId;
    this.connection = connection;
  }

  @Override
  public String getDisplayName() {
    // A null request ID switches the action to "cancel all requests". The same test picks the
    // label, the ID and the behaviour in perform().
    return requestId != null ? messages.getString("Cancel") : messages.getString("Cancel_all_requests");
  }

  @Override
  public String getId() {
    return requestId != null ? "Cancel" : "Cancel_all_requests";
  }

  @Override
  public int getMnemonic() {
    // 6 is returned as the mnemonic value; its meaning is set by BasicAction, not here.
    return 6;
  }

  @Override
  public boolean perform() {
    try {
      if(requestId != null) {
        //Cancel request action
        if(controller.getDialogsProvider().showConfirmDialog(messages.getString("Are_you_sure_you_want_to_cancel_request")) == JOptionPane.YES_OPTION) {
          StringBuilder cancelRequestQuery = new StringBuilder();
          cancelRequestQuery.append("xdmp:request-cancel(");
          cancelRequestQuery.append("xdmp:host(), ");
          // The server ID and the request ID are inserted into the query text as raw literals, so
          // both must be numeric strings.
          cancelRequestQuery.append(serverId + ", ");
          cancelRequestQuery.append(requestId);
          cancelRequestQuery.append(")");
          QueryEvaluator evaluator = connection.createQueryEvaluator();
          evaluator.evaluateToString(cancelRequestQuery.toString(), null);
        }
      } else {
        //Cancel all requests but the current one
        int status = controller.getDialogsProvider().showConfirmDialog(messages.getString("Are_you_sure_you_want_to_cancel_requests"));
        if(status == JOptionPane.YES_OPTION) {
          Map variables = new HashMap(1);
          // The server ID is bound to $serverId. The query then skips its own request, so the
          // cancel-all query never cancels itself.
          variables.put(new ParamDescriptor("serverId"), serverId);
          
          QueryEvaluator evaluator = connection.createQueryEvaluator();
          evaluator.evaluateToString(cancelRequestsQuery, variables);
        }
      }
      
    } catch (Exception e) {
      // Any failure is shown to the user instead of being thrown. perform() returns true in every
      // case.
      controller.presentMessage(new ErrorMessage(e, null));
    }
    return true;
  }

  @Override
  public String getTooltip() {
    return null;
  }

}
