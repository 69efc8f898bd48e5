/*
 * Declares what a connection offers: an id, its endpoint, connected state, closing, text and
 * binary sends, ping, and a certificate check.
 */
package com.brilabex.communications.common.connections;

import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;

public interface IConnection {
    public void setId(String id);

    public String getId();

    public void setCommunicationEndpoint(CommunicationEndpoint endpoint);

    public boolean isConnected();

    public void close() throws Exception;

    public void sendTextMessage(String msg) throws Exception;

    public void sendBinaryMessage(FastByteArrayOutputStream msg) throws Exception;    
    
    public void sendBinaryMessage(byte[] msg) throws Exception;

    public void ping() throws Exception;    

    /**
     * Returns nothing; callers in this code treat a thrown exception as a failed check.
     */
    public void isCertificateValid() throws Exception;

}
