package android.talmeria.arqII.api;

import java.io.ByteArrayOutputStream;

public class RequestKeyBitmapData {
    int id;
    int count;
    int index;
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    
    protected void setId(int id){
    	this.id = id;
    }
    
    /**
     * Get current command index id.
     * @return id.
     */
    public int getId(){
    	return this.id;
    }

    protected void setCount(int count){
    	this.count = count;
    }
    
    /**
     * Get the total count of response protocol for specified command.
     * @return count;
     */
    public int getCount(){
        return this.count;
    }

    protected void setIndex(int index){
    	this.index = index;
    }
    
    /**
     * Get a index of the response protocol for specified command.
     * @return index;
     */
    public int getIndex(){
        return this.index;
    }
 
    /**
     * The reset means the stream holds only the latest chunk. ofs and len must lie within buf.
     */
    protected void setOutStream(byte[] buf, int ofs, int len){
    	outStream.reset();
        outStream.write(buf, ofs, len);
    }
    
    /**
     * Get the buffer of the response protocol for specified command.
     * @return buffer of response data.
     */
    public byte[] getOutStream(){
        // Each call returns a new array copied from the stream.
        return this.outStream.toByteArray();
    }
}
