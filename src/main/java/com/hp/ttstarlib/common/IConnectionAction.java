package com.hp.ttstarlib.common;

/**
 * The interface for the connection action. The caller needs to provide an implementation for this. On an established connection, do not call device
 * class APIs. Instead, use this interface and pass it to the connection transceiver. Everything inside the IConnectionAction.doAction method must be
 * executed in the thread of the method - no sub-threading.
 * @param <Result>       A caller specific return parameter.
 * @param <ActionParam>  A single caller specific input parameter.
 * @param <HttpClientType> The HttpClient on which the specific action is executed
 */
public interface IConnectionAction<Result, ActionParam, HttpClientType>
{
    /**
     * The connection action to perform, executing within the same thread context that this method was called.
     * @param actionParam The action parameter for the specific action.
     * @param httpClient  The client on which the action is executed.
     * @return abstracted result
     */
    public Result doAction(ActionParam actionParam, HttpClientType httpClient);

}
