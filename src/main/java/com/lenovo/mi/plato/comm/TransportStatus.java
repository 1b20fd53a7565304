/*
 * Connection states returned by MoTransport.getStatus.
 */
package com.lenovo.mi.plato.comm;

public enum TransportStatus {
    CONNECTED,
    DISCONNECTED,
    ERROR
}
