/*
 * Contract for the server-message exchange: fetching pending server messages and posting back the
 * list of resolved ones, both reported through callbacks.
 */
package com.solmeto.thormobile.coreservice.servermessages;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.domain.servermessages.ServerMessage;

import java.util.List;

public interface IServerMessagesClient
{
    void getPendingMessages(final ResultCallbackTyped<List<ServerMessage>> callback);
    void sendResolvedMessages(List<ServerMessage> resolvedMessages, final ResultCallback callback);
}
