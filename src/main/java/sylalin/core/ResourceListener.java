/*
 * Interface for registering resource observers and querying the current base URL and pending
 * count.
 */
package sylalin.core;

import java.net.URL;

public interface ResourceListener {
  public void removeResourceObserver(ResourceObserver observer);

  public void addResourceObserver(ResourceObserver observer, Object data);

  public URL getCurrentBaseURL();

  public int getPendingCount();
}
