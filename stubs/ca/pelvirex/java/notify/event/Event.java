// Stand-in for the maker's ca.pelvirex.java.notify.event.Event: an event carrying a description.
package ca.pelvirex.java.notify.event;

public class Event {
	private final String text;

	public Event(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
