package com.dalritec.core.im;

import io.rong.imlib.model.MessageContent;

/**
 * Gives each outgoing message its extra (the conversation's context).
 */
public interface IMCreateMessageExtraListener {
    String onCreateIMMessageExtra(MessageContent messageContent);
}
