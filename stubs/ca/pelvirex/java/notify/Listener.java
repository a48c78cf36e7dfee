// Stand-in for the maker's ca.pelvirex.java.notify.Listener: receives the events a notifier sends.
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

public interface Listener {
	boolean onEvent(Object notifier, Event event);
}
