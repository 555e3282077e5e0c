package com.qualara.ac.accode;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * Exception of the analytic components: carries a localized message id with its arguments, and
 * optionally the cause and a detail text for the log.
 */
public class ACException extends LocException {

  private static final long serialVersionUID = 1L;

  private String detail = null;

  public ACException(LocMsgId msgId, Object... params) {
    super(new LocMsg(msgId, params));
  }

  public ACException(Throwable cause, LocMsgId msgId, Object... params) {
    super(new LocMsg(msgId, params), cause);
  }

  public ACException(String detail, LocMsgId msgId, Object... params) {
    super(new LocMsg(msgId, params));
    this.detail = detail;
  }

  @Override
  public String getMessage() {
    String msg = super.getMessage();
    return detail == null ? msg : msg + " (" + detail + ")";
  }
}
