/*
 * Sends and receives MoPacket payloads over one TCP socket, wrapping each in a 12-byte header: the
 * bytes M*P^, a CRC32 of the length field, and the length. Incoming bytes are read only as far as
 * available() reports and appended to datas, and getFullPacket cuts complete frames off its front,
 * so a frame split across reads is assembled over several calls. Outcomes are reported through an
 * optional ITransportCallback. sendAndRecv pairs one send with polling until a frame arrives or 15
 * seconds pass.
 */
package com.lenovo.mi.plato.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class MoTransport {

    private Socket sock = null;
    private String _ip = null;
	private int _port = 9014;
	
	private int ver  = 0;
	private int type = 0;
	
	/**
	 * Bytes received but not yet taken as a complete frame, null when empty; it persists across
	 * reads and is cleared by reConnect.
	 */
	byte[] datas = null;
	InputStream inputstream = null;
	OutputStream outputstream = null;

    /**
     * Scratch buffer for one read, so each read adds at most 2018 bytes to datas.
     */
    byte[] buf = new byte[2018];

    private long lastActiveTime   = 0;
    private long MaxPerSendPacketSize = 2048;
    
    private ITransportCallback cb = null;
    /**
     * Written at the start of every outgoing frame.
     */
    private byte[] packet_head = {'M','*','P','^'};

    public TransportStatus getStatus()
    {
        // Once connected, a socket's isConnected stays true even after closing, so DISCONNECTED
        // after close() comes from this null check, since close sets sock to null.
        if(sock==null)
        {
            return TransportStatus.DISCONNECTED;
        }

        if(sock != null && sock.isConnected() == false) {
        	return TransportStatus.DISCONNECTED;
        }
        if(sock != null && sock.isConnected())
        {
            return TransportStatus.CONNECTED;
        }

        return TransportStatus.ERROR;
    }
    public void setCallBack(ITransportCallback cb)
    {
    	// A null argument is ignored, so an existing callback cannot be cleared this way.
    	if(cb!=null)
    	{
    		this.cb = cb;
    	}
    }

    public boolean connect(String ip,int port)
    {
        boolean isConn = false;
        try {            
            _ip = ip;
    		_port = port;

    		// Only a connected socket is closed here, and onDisconnecte is not raised for it.
    		if((sock != null)&&(sock.isConnected()))
            {
                sock.close();
            }

            SocketAddress address = new InetSocketAddress(_ip,port);
            sock = new Socket();
            sock.connect(address,15000);
    		
        } catch (IOException e) {
            onNetError(e.getMessage());
            e.printStackTrace();
        }

		// After a failed connect the new socket is not connected, so false is returned and
		// onConnected is not raised; onNetError was already raised in the catch.
		if(sock != null)
		{
			isConn = sock.isConnected();
		}      
		if(isConn && cb != null)
		{
			cb.onConnected(this);
		}
        
        return isConn;
    }

    public boolean sendPacket(MoPacket pack)
    {
    	boolean isSend = false;
    	
    	try {

            
            int pack_size = pack == null ? 0 : pack.getSize();
            // A null or empty packet is not sent.
            if(pack == null || pack_size<=0){
            	return false;
            }

            if(sock != null && sock.isConnected()) {
                outputstream = sock.getOutputStream();
            }

            // frame: head(4) + crc32 of length(4) + length(4) + payload
            byte[] frame = new byte[pack_size+12];
            byte[] len_buf = TypeTransfer.intToByteArray(pack_size);

            // The CRC is computed over a byte-swapped copy of the length bytes; getFullPacket
            // repeats the same swap before comparing.
            byte[] crc1_temp = TypeTransfer.intToByteArray(pack_size);

            TypeTransfer.swapByte(crc1_temp, 4);

            int len_crc = TypeTransfer.Calc_crc32(crc1_temp);

            byte[] crc_buf = TypeTransfer.intToByteArray(len_crc);

            // Example: a 9-byte packet gives a 21-byte frame with the head at 0..3, CRC at 4..7,
            // length 9 at 8..11 and payload at 12..20.
            System.arraycopy(packet_head,0,frame,0,packet_head.length);
            System.arraycopy(crc_buf,0,frame,4,crc_buf.length);
            System.arraycopy(len_buf,0,frame,8,len_buf.length);
            System.arraycopy(pack.data,0, frame, 12,pack_size);



            // With no connected socket nothing is written and false is returned.
            if (outputstream!=null){
            	outputstream.write(frame, 0, frame.length);
                outputstream.flush();
                isSend = true;
            }
    		
        } catch (IOException e) {
        	onNetError(e.getMessage());        	
            e.printStackTrace();
        }

        return isSend;
    }

    private void onNetError(String info)
    {
    	if(cb != null)
    	{
    		cb.onNetError(this,info);
    	}
    }

    public void close()
    {
    	 try {
	        	// onDisconnecte is raised only when a connected socket was closed; sock is set to
	        	// null either way unless close throws.
	        	if((sock!=null)&&(sock.isConnected()))
	            {
	                sock.close();
	                if(cb != null)
	                {
	                	cb.onDisconnecte(this);
	                }
	            }
	         sock = null;
         
	        	
	          } catch (IOException e) {
	        	  e.printStackTrace();
	          }
    }

    /**
     * Moves one whole buffered frame into the caller's pack; returns false when none is buffered.
     */
    public boolean pullOneFullPacket(MoPacket pack)
    {
    	boolean  res = false;
    	// No read is made here, only bytes already buffered by pullPacket are examined; pack must
    	// not be null and its data and size are replaced.
    	MoPacket full = getFullPacket();
    	if(full!=null)
    	{
    		pack.data = full.data;
    		pack.size = full.size;
    		res = true;
    	}
    	return res;
    }

    /**
     * Appends whatever the socket has ready, then tries to cut one frame from the buffer, so a
     * frame already buffered is returned even when nothing new was read.
     */
    private MoPacket pullPacket()
    {
    	
        int read_size = 0;
		try {
			if( sock!=null && sock.isConnected()) {
		        inputstream = sock.getInputStream();
			}
			else {
				System.out.println("network error!");
			}
	        // Checking available() first keeps the read from blocking; with nothing ready
	        // read_size stays 0.
	        if(inputstream != null && inputstream.available()>0)
	        {	        	
	        	read_size = inputstream.read(buf);	            
		
	        }
       
			
			if(read_size>0){

	        	if(datas==null){
	        		datas = new byte[read_size];
	        		System.arraycopy(buf, 0, datas, 0, read_size);
	        	}else{
	        		byte[] temp = new byte[datas.length+read_size];
		        	System.arraycopy(datas, 0, temp, 0, datas.length);
		        	System.arraycopy(buf, 0, temp, datas.length, read_size);
		        	datas = null;
		        	datas = temp;
		        	temp  =null;
		        }
	        	
	        }

		} catch (IOException e) {
        	onNetError(e.getMessage());
			e.printStackTrace();
		}
		return getFullPacket();
    	    
    }
    
    public boolean recvPacket()
    {
    	// Returns true only when a frame was extracted and a callback received it; without a
    	// callback the frame is still removed from the buffer and dropped.
    	boolean isRev = false;
    	MoPacket packet = pullPacket();
    	if(packet!=null)
    	{
    		if(cb!=null)
    		{
    			isRev = true;
    			cb.onPacket(this,packet);
    		}
    	}
    	return isRev;
    }
    
 // get an full entire packet
    private MoPacket getFullPacket()
    {
    	MoPacket res = null;
    	// Twelve bytes are needed before the header can be read.
    	if(datas==null || datas.length<12)
    	{
    		return res;
    	}
 	    byte[] crc_array = new byte[4];
 	    byte[] size_array = new byte[4];
 	   
        System.arraycopy(datas,4,crc_array,0,4);
        System.arraycopy(datas,8,size_array,0,4);       
       
        int remoteCRC = TypeTransfer.byteToInt(crc_array);
        int data_size = TypeTransfer.byteToInt(size_array);
    
        // 重新计算size部分的crc32，并核对
        TypeTransfer.swapByte(size_array,4);
        int localCRC = TypeTransfer.Calc_crc32(size_array);
        
    	// Only a non-negative length whose CRC matches and whose payload is fully buffered yields
    	// a packet; otherwise null is returned and datas is left as is for a later call.
    	if(data_size>=0&&(datas.length-12)>=data_size&&remoteCRC==localCRC)
    	{
    		res = new MoPacket();
    		res.data = new byte[data_size];
    		res.size = data_size;
    		System.arraycopy(datas,12,res.data ,0,data_size);
    		
    		 // Example: datas of 30 bytes holding a 9-byte payload consumes 21 bytes and keeps 9
    		 // for the next frame.
    		 int curSize = datas.length-data_size-12;
    		if(curSize>0)
    		{
    			byte[] temp = new byte[curSize];
    			System.arraycopy(datas,12+data_size ,temp ,0,curSize);
    			datas = temp;
    			temp = null;
    		}else{    			
    			datas = null;
    		}
    	}
    	
    	crc_array = null;
    	size_array  = null;
    	return res;
    }
    
    public boolean reConnect()
    {
		// This clears the partial-frame receive buffer.
		datas = null;
		return connect(_ip,_port);
    }
    
    public MoPacket sendAndRecv(MoPacket pack)
    {
    	// Returns null if the send fails, on timeout, or on interruption, in which case the
    	// thread's interrupt flag is set again.
    	MoPacket res = null;
    		 if(!sendPacket(pack))
    		 {
    			 return res;
    		 }
    		 // Polls every 10 ms until a full frame arrives; gives up after 15 seconds, as connect
    		 // does, and then returns null.
    		 long deadline = System.currentTimeMillis() + 15000;
    		 while(true)
    		 {
    			 res = pullPacket();
    			 if(res!=null || System.currentTimeMillis() >= deadline)
    			 {
    				 break;
    			 }
    			 try {
    				 Thread.sleep(10);
    			 } catch (InterruptedException e) {
    				 Thread.currentThread().interrupt();
    				 break;
    			 }
    		 }
    	return res;
    	
    }
}
