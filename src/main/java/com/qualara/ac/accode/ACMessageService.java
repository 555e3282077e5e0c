package com.qualara.ac.accode;

import com.qualara.analyticframework.api.Message;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Sends the components' warnings through the framework's message service. With removeDuplicate
 * set, a message with the same id and arguments is sent only once.
 */
public class ACMessageService {

  private static final Logger log = Logger.getLogger(ACMessageService.class);

  private MessageService messageService;
  private boolean removeDuplicate;
  private Set<LocMsg> sent = new HashSet<LocMsg>();

  public ACMessageService(MessageService messageService) {
    this(messageService, false);
  }

  public ACMessageService(MessageService messageService, boolean removeDuplicate) {
    this.messageService = messageService;
    this.removeDuplicate = removeDuplicate;
  }

  /**
   * Send a warning message
   * @param msgId message id
   * @param params message arguments
   */
  public synchronized void sendWarningMessage(LocMsgId msgId, Object... params) {
    LocMsg locMsg = new LocMsg(msgId, params);
    if (removeDuplicate && !sent.add(locMsg)) {
      return;
    }
    if (messageService != null) {
      messageService.sendMessage(new Message(Message.MsgType.WARN, locMsg));
    } else {
      // no message service in this context: the warning goes to the log only
      log.warn(locMsg.getLocalizedMessage(Locale.getDefault()));
    }
  }
}
