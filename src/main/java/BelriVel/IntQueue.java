package BelriVel;

/**
 * This class implements a Queue of integers.
 *
 */
class IntQueue
{
	/**
	 * Items are kept from index 0 in insertion order; removing the head shifts every other item
	 * down.
	 */
	private int capacity = 128;
	private int[] items = null;
	private int count = 0;
	private int mark = 0;
	public SourceStream source;
	public ConfigException error = null;

	IntQueue()
	{
		items = new int[capacity];
	}
	
	/**
	 * Inserts an item at the end of the queue.
	 *
	 * @param value the value to be placed on the queue.
	 * @return 0 for success else 1.
	 */
	public int push( int value )
	{
		// check if we have used all the space on the queue
		if ( count < capacity )
		{
			// add the item to the end of the queue
			items[count] = value;
			count++;
			return 0;
		}
		
		// A full queue rejects the value with 1; it never grows on its own.
		return 1;
	}

	/**
	 * Removes the item at the head of the queue if it equals the given
	 * value, shifting all other items over.
	 *
	 * @param value the value to be removed.
	 * @return 0 for success else 1.
	 */
	public int remove( int value )
	{
		// check if any items on the queue
		if ( count > 0 )
		{
			// if this is the item that we want to remove, just drop it off the queue
			if ( items[0] == value )
			{
				// shift all of the other items over
				for ( int i = 1; i < count; i++ )
				{
					items[i-1] = items[i];
				}

				count--;
				return 0;
			}
		}
		
		// Also returned when the queue is empty or the head differs; values behind the head are
		// never removed.
		return 1;
	}

	/**
	 * Look at the next item in the queue, without removing it.
	 *
	 * @return the next item in the queue or -1 if the queue is empty.
	 */
	int peek()
	{
		if ( count > 0 )
		{
			return items[0];
		}
		
		// A stored -1 cannot be told apart from an empty queue.
		return -1;
	}

    /**
	 * Checks the number of items on the queue.
	 *
	 * @return true if the queue is full else false.
	 */
	boolean isFull()
	{
		return (count == capacity);
	}

	/**
	 * Checks the number of items on the queue.
	 *
	 * @return the size of the queue.
	 */
	int size()
	{
		return count;
	}
	
	/**
	 * Gets the current Marker value.
	 *
	 * @return the Marker value.
	 */
	int getMark()
	{
		return mark;
	}
	
	/**
	 * Sets the Marker on the queue.
	 *
	 * @param mark the mark to set.
	 * @return 0 for success.
	 */
	int setMark( int mark )
	{
		this.mark = mark;
		return 0;
	}

	/**
	 * Sets the capacity of the queue.
	 *
	 * @param capacity the capacity of the queue.
	 * @return 0 for success.
	 */
	int setCapacity( int capacity )
	{
		this.capacity = capacity;
		// The array never shrinks below count. With count 10, setCapacity(4) keeps all 10 items,
		// and push returns 1 until count drops below 4.
		items = java.util.Arrays.copyOf( items, Math.max( capacity, count ) );
		return 0;
	}
	
}
