package com.lenovo.mi.plato.comm;

/**
 * Callbacks raised by MoTransport; only onPacket and onNetError are invoked from the shown
 * transport code.
 */
public interface ITransportCallback {
    public void              onPacket(MoTransport trans, MoPacket pack);
	public void              onDestroy(MoTransport trans);
	public void              onConnected(MoTransport trans);
	public void              onDisconnecte(MoTransport trans);
	public void              onNetError(MoTransport trans, String info);
}
