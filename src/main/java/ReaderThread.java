public class ReaderThread extends Thread
{
	protected Diag mLive;

	public ReaderThread(Diag live)
	{
		mLive = live;
	}

	public void run()
	{
		int timeOut = 0;

		while (true)
		{
			doSleep(100);  // Time is given in milliseconds.

			if(mLive.run)
			{
				// See if we've been asked to send settings to the camera...
				boolean bUpdateSettings = mLive.updateSettings;
				int rval;

				// The flag is copied once, so it is cleared only if this pass sent the settings.
				if (bUpdateSettings)
					rval = mLive.getImage();
			    else
				    rval = mLive.getNextImage();

				if (rval == -1)  // No image this time.
				{
					// Use a timeout here...
					timeOut++;
					// Counts every -1 since the last restart; the eleventh restarts the
					// connection.
					if (timeOut > 10)
					{
						timeOut = 0;
						mLive.restartConnection();
					}
				}

				if (rval <= -2)  // Error. Restart the connection...
				{
					doSleep(1000);
					mLive.restartConnection();
				}

				else if (rval == 0)  // Image ready.
				{
					// The next fetch waits until repaintCount drops back to zero.
					synchronized (mLive.repaintCountSync)
					{
						mLive.repaintCount++;
					}
					// Signal repaint...
					mLive.repaint();

					// If just updated settings, clear flag...
					if (bUpdateSettings)
					{
						mLive.updateSettings = false;
					}

					// Wait until the repaint has caught up...
					while(mLive.repaintCount > 0)
						doSleep(10);
				}
			}
		} // While(true)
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
