/*
 * A list iterator over a FixedList that can move both ways but cannot change the list. The cursor
 * sits between elements, from 0 to size, and next and previous move it by one.
 */
package unnamed;

import java.util.ListIterator;

/** A read-only [ListIterator] over a [FixedList]. */
public final class ElementListIterator extends BaseIterator implements ListIterator {
	public final int size;
	public final FixedList list;
	public int cursor;

	public ElementListIterator(FixedList list, int index) {
		super();
		this.list = list;
		// The size is read once here, so later changes in the list's size are not seen by hasNext.
		this.size = list.size();
		// index may equal size, which starts the iterator after the last element.
		if (index < 0 || index > this.size) {
			ErrorThrower.indexOutOfBounds(BoundsMessages.outOfRangeMessage(index, this.size, "index"));
			throw null;
		}
		this.cursor = index;
	}

	@Override
	public final void add(Object element) {
		throw new UnsupportedOperationException();
	}

	public final Object elementAt(int index) {
		return this.list.get(index);
	}

	@Override
	public final boolean hasNext() {
		return this.cursor < this.size;
	}

	@Override
	public final boolean hasPrevious() {
		return this.cursor > 0;
	}

	@Override
	public final Object next() {
		if (this.hasNext()) {
			// Reads at the cursor and then advances it; previous does the reverse, stepping back
			// first and then reading.
			Object next = this.elementAt(this.cursor++);
			return next;
		} else {
			ErrorThrower.noSuchElement();
			return null;
		}
	}

	@Override
	public final int nextIndex() {
		return this.cursor;
	}

	@Override
	public final Object previous() {
		if (this.hasPrevious()) {
			// Example: with size 3 and a start index of 3, previous returns element 2 and leaves
			// the cursor at 2.
			Object item = this.elementAt(--this.cursor);
			return item;
		} else {
			ErrorThrower.noSuchElement();
			return null;
		}
	}

	@Override
	public final int previousIndex() {
		return this.cursor - 1;
	}

	@Override
	public final void set(Object element) {
		throw new UnsupportedOperationException();
	}
}
