/* Stand-in for the JFS framework's ChronologicalPublisher (host absent): publishes completed items in the order of their
 * timestamps, holding back those that completed while an item prepared before them is still in flight. */
package com.ibm.team.jfs.common.internal.concurrent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import com.ibm.team.repository.service.ITimeService;

public class ChronologicalPublisher<T extends Timeable> {
	/** Receives the published items. */
	public interface Collector<T> {
		/** Items now published, sorted by timestamp, never empty. */
		void accept(List<? extends T> items);

		/** An item completed but held back behind one still in flight. */
		void acceptPendingItem(T item);
	}

	private final Collector<T> collector;
	/** Items not yet published, in the order they were prepared. */
	private final LinkedList<Entry<T>> queue = new LinkedList<Entry<T>>();

	private static class Entry<T> {
		final T item;
		boolean done;

		Entry(T item) {
			this.item = item;
		}
	}

	/** The time service is not needed: items carry their timestamps. */
	public ChronologicalPublisher(Collector<T> collector, ITimeService timeService) {
		this.collector = collector;
	}

	public synchronized void preparing(T item) {
		queue.add(new Entry<T>(item));
	}

	public synchronized void completed(T item, boolean success) {
		for (Iterator<Entry<T>> i = queue.iterator(); i.hasNext();) {
			Entry<T> e = i.next();
			if (e.item == item) {
				if (success)
					e.done = true;
				else
					i.remove();
				break;
			}
		}
		List<T> ready = new ArrayList<T>();
		while (!queue.isEmpty() && queue.getFirst().done)
			ready.add(queue.removeFirst().item);
		if (success && !ready.contains(item))
			collector.acceptPendingItem(item);
		if (!ready.isEmpty()) {
			Collections.sort(ready, new Comparator<T>() {
				public int compare(T a, T b) {
					return a.getTimestamp() < b.getTimestamp() ? -1 : a.getTimestamp() > b.getTimestamp() ? 1 : 0;
				}
			});
			collector.accept(ready);
		}
	}
}
