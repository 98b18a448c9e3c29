/**
 * Calls readInputs on the shared Diag forever, once after each 300 ms pause, with nothing that
 * ends the loop.
 */
public class InputThread extends Thread
{
	protected Diag mLive;

	public InputThread(Diag live)
	{
		mLive = live;
	}

	public void run()
	{
		while (true)
		{
			doSleep(300);
			mLive.readInputs();
		}
	}

	// A convenience method to sleep...
	private void doSleep(int msec)
	{
		try
		{
			sleep(msec);
		}
		catch (InterruptedException ex){
		}
	}
}
