/*
 * Runs requests against an OpenPuzzleDialog, either on the caller's thread or on its own worker
 * thread, which the constructor starts. submit records the method name. Shown requests pass their
 * arguments to the worker through pendingArgs, and other requests are dispatched at once while the
 * lock is held. dispatch opens the source, calls the owner method chosen by name, and reports the
 * result and an excerpt to finishTask, where results such as "*Conn", "*Obj" and "*Ex" mark
 * failures. A non-null pendingArgs means the worker is busy, and submit blocks until dispatch
 * clears it.
 */
import java.io.File;
import java.util.Vector;

public
class RequestThread extends Thread
{
private boolean running = false;
private boolean waitUntilShown = false;

private String method;
private OpenPuzzleDialog owner;
private Object[] pendingArgs = null;

/**
 * When true, dispatch only calls openSource, never calls finishTask, and ends the worker loop.
 */
public boolean oneShot = false;
    
private int number;
    
//-----------------------------------------------------------------------------
public RequestThread (OpenPuzzleDialog theOwner, int theNumber)
{
owner = theOwner;
number = theNumber;
start();
}
//-----------------------------------------------------------------------------
public synchronized void submit (String theMethod, Object[] args,
                                 boolean show)
{
// a shown request that the worker has not yet taken keeps its method
while (pendingArgs != null)
    {
    try { wait(); }
    catch (InterruptedException ie) {}
    }
method = theMethod;
waitUntilShown = show;

// shown requests are handed to the worker thread, others run at once
if (show)
    {
    pendingArgs = args;
    // If the worker has not reached run yet, no notify is sent. The request is not lost, because
    // run checks pendingArgs before its first wait.
    if (running)
        notify();
    }
else dispatch(args);
}
//-----------------------------------------------------------------------------
public synchronized void run()
{
running = true;
       
while (running)
    {
    if (pendingArgs != null)
        dispatch(pendingArgs);
    
    if (running && pendingArgs==null) // allow this to be cleared in dispatch()
        {
        try { wait(); }
        catch (InterruptedException ie) {}
        }
    }
}
//-----------------------------------------------------------------------------
private void dispatch (Object[] request)
{
String result = "";
String source = (String) request[0];
String item = (String) request[1];

String excerpt = source;

try
    {
    result = owner.openSource(source, item);
	
    // A oneShot request, or a non-empty result from openSource, skips the named method, and that
    // result is reported as it stands.
    if (oneShot  ||  result.length() > 0)
        ;
    else if ((owner.sourceStream = owner.inputStream) == null)
        result = "*Conn";
    else if (method.equals("readPuzzle"))
        result = owner.loadPuzzleFile(source, item);
    else if (method.equals("extractLinks2"))
        result = owner.parseLinks(source, item,
                            (Vector)request[2], (Vector)request[3],
                            (Vector)request[4], (String[])request[5]);
    else if (method.equals("copyFile"))
        result = owner.copyTo(source,item,(File)request[2]);
    else if (method.equals("login"))
        result = owner.checkLogin(source, item);
    else if (method.equals("getInputStream"))
        ;// nothing to do here
    else
        {
        result = "*Obj";
        excerpt = method+':'+source;
        }
    }
catch (Exception e)
    {
    result = "*Ex";
    excerpt = method+':'+e;
    }
finally
    {
    pendingArgs = null;  // mark ourselves idle...
    notifyAll();  // ...for a waiting submit, and for the worker when running is cleared
    
    if (oneShot)
        running = false;
    else
	{
	if (waitUntilShown)
	    try  // wait until the progress dialog is showing
		{
		// Sleep keeps this object's monitor, so submit calls from other threads block until the
		// progress dialog shows. The do-while sleeps at least once.
		do  Thread.sleep(50);
		while (!owner.progressDialog.isShowing());
		}
	    catch (InterruptedException ie) { }
	    
	owner.finishTask(result, excerpt, waitUntilShown);
	}
    }
}
//-----------------------------------------------------------------------------
}
