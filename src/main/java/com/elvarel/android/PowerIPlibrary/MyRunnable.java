/*
 * A Runnable that only stores its constructor's int in a protected field for subclasses; its run()
 * does nothing.
 */
package com.elvarel.android.PowerIPlibrary;

public class MyRunnable implements Runnable
{
    
    protected int entry_server_cb;
    
    public MyRunnable(int entry_server){
        //set variables
        entry_server_cb = entry_server;
    }
    
    public void run(){}
    
}  // End runnable class.
