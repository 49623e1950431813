/*
 * Reads a PIN through the virtual keyboard device on whatever thread runs this task, then hands
 * the outcome to a WtPinCallback on the supplied Handler. The constructor picks the mode: the
 * five-argument form passes the PAN string straight to getPin with algType fixed at 1, while the
 * seven-argument form packs the random value and PAN into one length-prefixed byte array. run
 * holds a lock on the class, so at most one VkPinTask talks to the keyboard at once.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqVirtualKeyboard;

import com.talmeria.sdk.mpos.WtCallback.WtPinCallback;

import static com.talmeria.sdk.mpos.WtCallback.WtResult.WT_FAIL;
import static com.talmeria.sdk.mpos.WtCallback.WtResult.WT_SUCC;

public class VkPinTask implements Runnable {
    Handler mHandler;
    WtPinCallback mListener;
    byte[] out;
    int ret;
    String keyTable, pan;
    ArqVirtualKeyboard arqVirtualKeyboard;
    String random;
    /**
     * Set only by the constructors and read once in run to choose which getPin overload is called.
     */
    int apiMode = 0;// 0: PAN only, 1: random and PAN
    int algType = 0;
    public VkPinTask(WtPinCallback listener, Handler handler, ArqVirtualKeyboard vk, String keyTable, String pan)
    {
        this.mListener = listener;
        this.mHandler = handler;
        this.arqVirtualKeyboard = vk;
        this.keyTable=keyTable;
        this.pan=pan;
        this.apiMode=0;
        algType=1;
    }
    public VkPinTask(WtPinCallback listener, Handler handler, ArqVirtualKeyboard vk, int algType, String keyTable, String pan,   String random)
    {
        this.mListener = listener;
        this.mHandler = handler;
        this.arqVirtualKeyboard = vk;

        this.keyTable=keyTable;
        this.pan=pan;

        this.algType=algType;
        this.random=random;
        this.apiMode=1;
    }
    public void run() {
        synchronized (VkPinTask.class) {
            // A new 8-byte buffer is made on each run; getPin fills it, and the callback receives
            // it whether the call succeeded or not.
            out = new byte[8];


            if (apiMode == 0) {
                ret = arqVirtualKeyboard.getPin(keyTable, algType, pan, out);
            } else {

                byte[] tmp = utils.hexStr2HexByte(random);

                // layout: [randomLen][random...][panLen][pan...]
                int randomLen=0,panLen=0;
                // A null result from the hex conversion is treated as no random data, giving a
                // random length byte of 0.
                if (tmp!=null)
                    randomLen=tmp.length;
                if(pan!=null)
                    panLen=pan.length();
                // Example: 8 random bytes and a 16-digit PAN give 1+8+1+16 = 26 bytes, with the
                // lengths at index 0 and index 9.
                byte[] randomPan=new byte[1+randomLen+1+panLen];
                randomPan[0]=(byte)randomLen;
                if(randomLen!=0){
                    System.arraycopy(tmp,0,randomPan,1,randomLen);
                }
                randomPan[1+randomLen]=(byte)panLen;
                if(panLen!=0){
                    System.arraycopy(pan.getBytes(),0,randomPan,1+randomLen+1,panLen);
                }


                ret = arqVirtualKeyboard.getPin(keyTable, algType, randomPan, out);

            }
            // The callback runs later on the Handler's thread, after ret and out are already set
            // by getPin.
            mHandler.post(new Runnable() {
                public void run() {
                    // A return code of 0 is success; any other code is reported as WT_FAIL with
                    // the raw code passed as err.
                    if (ret == 0) {
                        mListener.onGetPinResult(WT_SUCC, ret, out);
                    } else {
                        mListener.onGetPinResult(WT_FAIL, ret, out);
                    }
                }
            });

        }
    }
}
