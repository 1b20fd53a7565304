package com.lenovo.mi.plato.comm;

/**
 * Callbacks raised by MoTransport; onDestroy has no event in the transport and is never raised.
 */
public interface ITransportCallback {
    public void              onPacket(MoTransport trans, MoPacket pack);
	public void              onDestroy(MoTransport trans);
	public void              onConnected(MoTransport trans);
	public void              onDisconnecte(MoTransport trans);
	public void              onNetError(MoTransport trans, String info);
}
