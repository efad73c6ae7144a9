package com.altavan.edbot.client;

import mjson.Json;

// A callback interface for websocket response data
public interface EdbotClientHandler {
    /**
     * Runs on the socket thread per raw message; throwing closes the connection.
     */
    public void handle(Json json);
}
