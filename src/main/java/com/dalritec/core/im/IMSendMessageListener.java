package com.dalritec.core.im;

import io.rong.imlib.model.Message;

/**
 * Hears of each message the conversation sends, before and after the server takes it.
 */
public interface IMSendMessageListener {
    void onIMSendMessage(Message message);

    void onIMSendMessageSuccess(Message message);
}
