/*
 * Three connection states, declared in order: disconnected, connecting, connected.
 */
package com.ixvitia.googleplaybilling;

public enum ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
