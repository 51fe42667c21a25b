/*
 * Runs a local socket server on its own thread and hands each connected client's streams to the
 * subclass. startup starts a worker that binds a LocalServerSocket under serviceName and accepts
 * clients one at a time. For each client, doClientWork keeps calling onDataAvailable while data
 * arrives. In one-time mode the listening socket is closed after the first accept, so one client
 * is served per startup; otherwise the loop accepts the next client after the previous one
 * disconnects.
 */
package com.landicorp.android.eptapi.service;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public abstract class LocalSocketService {

   
    private LocalServerSocket listenSocket;
    /**
     * Checked between reads in doClientWork and reset by startup.
     */
    private boolean isAbort ;
    private LocalSocket clientSocket ;
    
    private Thread workThread;
    private String serviceName ;
    private boolean isOneTimeMode ;
    
    public LocalSocketService(String serviceName, boolean isOneTimeMode) {
        this.serviceName = serviceName;
        this.isOneTimeMode = isOneTimeMode;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Closes the sockets if the object is collected while still running.
        shutdown();
        super.finalize();
    }
    
    public boolean isRunning(){
    	return workThread!=null &&workThread.isAlive();
    }
    
    public void startup(){
    	// A second startup while the worker thread is alive does nothing.
    	if(isRunning()){
    		return;
    	}
    	
    	isAbort = false ;
        workThread = createWorkThread();
        workThread.start();
    }
    
    private void shutdownListenSocket(){
    	try{
    		// Reads the field once, so the null check and the close act on the same object.
    		LocalServerSocket socket = listenSocket;
    		if (socket != null) {
    			synchronized (socket) {
    				socket.close();
    				listenSocket = null;
    			}
			}
    		
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    }
    
    private void shutdownClientSocket(){
    	try{
    		LocalSocket socket = clientSocket;
    		if (socket != null) {				
				// Locks the same object that doClientWork holds around onDataAvailable, so closing
				// waits until the current callback returns.
				synchronized (socket) {
					socket.close();
					clientSocket = null;
				}
			}
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Closing the sockets unblocks a pending accept or read; isAbort then ends the loop in
     * doClientWork.
     */
    public void shutdown(){
    	shutdownListenSocket();
    	shutdownClientSocket();
    	isAbort = true ;
    }
    
    private Thread createWorkThread(){
        
        return new Thread(){
        	
        	@Override
        	public void run() {   
        		try {
        			// Drops any listener left from an earlier run before the name is bound again.
        			shutdownListenSocket() ;
        			LocalServerSocket localServerSocket = createServerSocket() ;      
                    do {
                    	LocalSocket clientSocket = socketAccept(localServerSocket) ;
						if (isOneTimeMode) {
							shutdownListenSocket() ;
						}
						doClientWork(clientSocket);
                    } while (!isOneTimeMode);
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        };
    }    
    
    private LocalServerSocket createServerSocket() throws IOException {
    	LocalServerSocket ls = new LocalServerSocket(serviceName);
    	this.listenSocket = ls ;
    	return ls ;
    }
        
    private LocalSocket socketAccept(LocalServerSocket localServerSocket) throws IOException {
    	LocalSocket clientSocket = localServerSocket.accept();
        this.clientSocket = clientSocket ;
        return clientSocket ;        
    }
    
    protected void doClientWork(LocalSocket clientSocket) {
    	try {
    		// Pushback lets the loop block on one byte to detect data or end of stream, then
    		// return that byte so the subclass reads the whole message.
    		PushbackInputStream in = new PushbackInputStream(clientSocket.getInputStream());
			while (true) {			
				// Waits for data; the loop exits at end of stream (the client left), on abort, an
				// IOException, or onDataAvailable returning false.
				int first = in.read();
				if (first < 0 || isAbort)
					break;
				in.unread(first);
				synchronized (clientSocket) {
					if(!onDataAvailable(in, clientSocket.getOutputStream()))
						break;
				}	
			}		
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached on every exit from the read loop, so the client socket is closed before the next
		// accept.
		shutdownClientSocket();
    }
    
    protected LocalSocket getClientSocket(){
    	return clientSocket;
    }
    
    /**
     * Return false to drop this client. If the method reads nothing, the next read sees the same
     * byte and it is called again at once.
     */
    protected abstract boolean onDataAvailable(InputStream is, OutputStream os);

}
