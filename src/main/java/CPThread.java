/**
 * Polls the shared Diag forever, calling readCPInputs after each 379 ms pause while its bCPisUp
 * flag is set.
 */
public class CPThread extends Thread
{
	protected Diag mLive;

	public CPThread(Diag live)
	{
		mLive = live;
	}

	public void run()
	{
		while (true)
		{
			if (mLive.bCPisUp)
			{
				doSleep(379);
				mLive.readCPInputs();
			}
		}
	}

	// A convenience method to sleep...
	private void doSleep(int msec)
	{
		try
		{
			sleep(msec);
		}
		catch (InterruptedException ex){}
	}
}
