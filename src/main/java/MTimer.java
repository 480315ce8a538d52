/**
 * After sleeping one hour, marks JDBCPlugin expired with an error if can_expire is set, then
 * always sets timerStoped.
 */
public class MTimer extends Thread
{
	public MTimer()
	{
		setDaemon(true);
	}
			
	public void run()
	{
		JDBCPlugin.expired = false;
		JDBCPlugin.timerStoped = false;
		try
		{
			sleep(3600000);
		}
		catch(Exception e)
		{
		} 
		if (JDBCPlugin.can_expire)
		{
			JDBCPlugin.reporting = 1;
			JDBCPlugin.setError("the plugin has expired");
			JDBCPlugin.expired = true;
		}
		JDBCPlugin.timerStoped = true;
	}
}
