package com.glide.communications;

import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

public class HTTPRequestHandler implements Runnable, IHTTPConstants
{
    Socket fSocket; 
    InputStream fInput ;
    OutputStream fOutput;
    BufferedReader fReader;
    
    // this string will force this handler
    // to return a file given this file name
    String fForceFile;
    
    boolean fVerbose;
    
    public HTTPRequestHandler (Socket socket) throws Exception
    {
        // extract the streams
        // from the connection
        fSocket = socket;
        fInput = socket.getInputStream();
        fOutput = socket.getOutputStream();
        fReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }
    
    public void setForceFile(String fileName)
    {
        fForceFile = fileName;    
    }
       
    public void setVerbose(boolean v)
    {
        fVerbose = v;    
    }
  
    @Override
    public void run() 
    {
        try {
            processRequest();
        }
        catch (Exception e) {
            Log.error(e);
            try {
                fSocket.close();
            }
            catch (Exception ignored) {
            }
        }
    }
    
    private void processRequest() throws Exception
    {
        //------------------------------------
        // request handler
        //------------------------------------
        while (true) {
            // read the first line of the header. It should have the format:
            // GET /path/file HTTP/1.x
            String headerLine = fReader.readLine();
            if (fVerbose) System.out.println(headerLine);
                            
            // break out of the loop if we've reached the 
            // end of the header or the client closed the connection.
            if (headerLine == null ||
                ((headerLine.equals("\r\n")) || 
                (headerLine.equals(""))))
                break;
            
            StringTokenizer s = new StringTokenizer(headerLine);
            String temp = s.nextToken();

            if (!temp.equals("GET") && 
                !temp.equals("POST")    )       //Right now, we only support the POST and GET operations
                continue;
            
            int availableBytes = 0;
            
            //------------------------------------
            // in our simple server we will return the
            // file that stands at the end of the url or
            // the file assigned to fForceFile
            //------------------------------------
            String fileName;
            if (StringUtil.nil(fForceFile)) {
                fileName = s.nextToken();
                fileName = "." + fileName;
            }
            else
                fileName = fForceFile;
            
            FileInputStream fis = null;
            boolean fileExists = true;
            try {
                // requested paths may not climb out of the working directory
                if (StringUtil.nil(fForceFile) && fileName.contains(".."))
                    throw new FileNotFoundException(fileName);
                fis = new FileInputStream(fileName);
                availableBytes = fis.available();
            }
            catch (FileNotFoundException e) {
                fileExists = false;    
            }
            
            String serverLine = "Server: simple glide http server" + "\r\n";
            String statusLine = null;
            String contentTypeLine = null;
            String entityBody = "";
            String contentLengthLine = "error"; 
            if (fileExists) {
                statusLine = "HTTP/1.0 200 OK" + "\r\n";
                contentTypeLine = "Content-Type: " +
                    contentType(fileName) + "\r\n";
                contentLengthLine = "Content-Length: " +
                    (new Integer(availableBytes)).toString() + "\r\n";
            } else {
                statusLine = "HTTP/1.0 404 Not Found" + "\r\n";
                contentTypeLine = "Content-Type: text/html" + "\r\n";
                entityBody = "<HTML>" +
                    "<HEAD><TITLE>404 Not Found</TITLE></HEAD>" +
                    "<BODY>404 Not Found<br>usage:http://hostname:port/&lt;filename&gt;</BODY></HTML>";
                contentLengthLine = "Content-Length: " + (new Integer(entityBody.length())).toString() + "\r\n";
            }
            //------------------------------------
            // send the response back to the client
            //------------------------------------
            try {
                fOutput.write(statusLine.getBytes());
                fOutput.write(serverLine.getBytes());
                fOutput.write(contentTypeLine.getBytes());

                fOutput.write(contentLengthLine.getBytes());    
                fOutput.write("\r\n".getBytes());
                
                if (fileExists) 
                    sendBytes(fis, fOutput);
                else {
                    fOutput.write(entityBody.getBytes());
                }
            }
            finally {
                if (fis != null) fis.close();
            }
        }
        
        //------------------------------------
        // client closed connection - cleanup
        //------------------------------------
        try {
            fOutput.close();
            fReader.close();
            fSocket.close();
        }
        catch (Exception e) {
        }
    }
    
    private static void sendBytes(FileInputStream fis, OutputStream os) throws Exception
    {
        int bytes = 0;

        //-----------------------------
        // Copy the requested file into the socket's output stream
        // read the file in 1K blocks.
        //-----------------------------
        byte[] buffer = new byte[1024];
        while ((bytes = fis.read(buffer)) != -1) {
            os.write(buffer, 0, bytes);
        }
    }
    
    private static String contentType(String fileName)
    {
        if (fileName.endsWith(".htm") ||
            fileName.endsWith(".html"))
            return "text/html";
        
        if (fileName.endsWith(".xml"))
            return "text/xml";

        if (fileName.endsWith(".zip") ||
            fileName.endsWith(".war"))
            return "application/unzip";

        return "application/unknown";
    }
}
