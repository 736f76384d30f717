package eu.pelviria.praxis.client;

import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.common.events.ServerToClientEvent.ServerToClientEventListener;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.server.Server;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

/**
 * The client's connection to the server: the server's events are queued and one thread hands them, in order, to the
 * listeners, so that a listener is never called on the thread that made a request.
 */
public class Connection {
  private final Server server;
  private final List<ServerToClientEventListener> listeners = new CopyOnWriteArrayList<ServerToClientEventListener>();
  private final BlockingQueue<ServerToClientEvent> events = new LinkedBlockingQueue<ServerToClientEvent>();

  /**
   * A single thread takes the events one at a time, so the listeners see them in the order the
   * server sent them.
   */
  private final Thread dispatcher = new Thread("server events") {
    @Override
    public void run() {
      try {
        // take blocks while the queue is empty; an interrupt from close ends the loop.
        while (true)
          dispatch(events.take());
      } catch (InterruptedException e) {
        // disconnected
      }
    }
  };

  public Connection(Server server) {
    this.server = server;
    // Events the server sends from here on are queued until the thread below starts.
    server.connect(this);
    // A daemon thread, so a connection that is never closed does not keep the process running.
    dispatcher.setDaemon(true);
    dispatcher.start();
  }

  public void addListener(ServerToClientEventListener listener) {
    listeners.add(listener);
  }

  /**
   * Called by the server: the event is handed to the listeners on the connection's thread.
   */
  public void send(ServerToClientEvent event) {
    // The queue is unbounded, so this never blocks the server's thread.
    events.add(event);
  }

  private void dispatch(ServerToClientEvent event) {
    for (ServerToClientEventListener listener : listeners) {
      try {
        event.dispatchTo(listener);
      } catch (RuntimeException e) {
        // A failing listener does not stop the others or the hand-over below.
        Log.log.log(Level.SEVERE, "A listener failed on " + event, e);
      }
    }
    // Reported only after every listener, including the StorageManager, has handled the results.
    if (event.type == ServerToClientEvent.Type.EXECUTION_RESULTS)
      server.handedOver((Result) event.data);
  }

  /**
   * Stops handing events; the listeners are told they are disconnected.
   */
  public void close() {
    dispatcher.interrupt();
    // This runs on the caller's thread with null data, so the listeners' disconnected receives
    // null.
    dispatch(new ServerToClientEvent(ServerToClientEvent.Type.DISCONNECTED, null));
  }
}
