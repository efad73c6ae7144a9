package com.altavan.edbot.client;

import com.altavan.util.Json;

// A callback interface for websocket response data
public interface EdbotClientHandler {
    /**
     * Runs on the socket thread per raw message; throwing closes the connection.
     */
    public void handle(Json json);
}
