/**
 * Background loop that calls CGame.instance.tick() and then waits at least 100 ms, repeating while
 * CGame.active holds and until stopped is set; exceptions are swallowed.
 */
final class FrameTicker extends Thread
{
  boolean stopped;

  public FrameTicker()
  {
    stopped = false;
  }

  public final void run()
  {
    while (CGame.active)
    {
      if (stopped)
      {
        return;
      }


      long startMs;
      try
      {
        CGame.instance.tick();
        for (startMs = System.currentTimeMillis() + 100L; System.currentTimeMillis() <= startMs; ) {
          Thread.yield();
          Thread.sleep(50L);
        }
      }
      catch (Exception e) {}
    }
  }
}
