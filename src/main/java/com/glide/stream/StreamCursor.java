/*
 * Reads a stream's source in batches of up to 500 blocks into a thread-safe buffer. It applies
 * operations to buffered blocks one at a time and appends non-null results to its own destination
 * stream, which StreamFactory builds with the default persistence. An in-flight counter is raised
 * around each buffer fill, operation and transfer, so isOpInFlight can report work in progress.
 * The blocking loops, processAll and to with a terminal, poll with 5 ms sleeps until the source
 * reports done and the buffer is empty.
 */
package com.glide.stream;

import com.glide.stream.terminal.IStreamTerminal;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamCursor implements IStreamCursor {
	private static final int MAX_BUFFER = 500;

	private final String cursorName;
	private Queue<Serializable> buffer =  new ConcurrentLinkedQueue<Serializable>();
	private AtomicInteger inflightOp = new AtomicInteger(0);
	private Stream.StreamAccesor streamAccessor;
	private int positionNextRead = 0;
	/**
	 * Created for each cursor; if the persistence class cannot be instantiated, the constructor
	 * throws the declared exceptions.
	 */
	private Stream destinationStream = StreamFactory.newStream();


	protected StreamCursor(String cursorName, Stream.StreamAccesor streamAccessor) throws InstantiationException, IllegalAccessException {
		this.cursorName = cursorName;
		this.streamAccessor = streamAccessor;
	}


	public int getPositionNextRead() {
		return positionNextRead;
	}


	public void setPositionNextRead(int positionNextRead) {
		this.positionNextRead = positionNextRead;
	}

	private void addToStream(Serializable data){
		destinationStream.getPersistance().addBlock(data);
	}

	/**
	 * This method will fill the buffer withing MAX_BUFFER from the source
	 *
	 * A single thread will do that while other wait
	 */
	private void fillBuffer(){
		// Double-checked: the outer test avoids locking while blocks remain. The inner test stops
		// a thread that waited on the lock from fetching again after another thread has refilled
		// the buffer.
		if (buffer.isEmpty()){
			synchronized(buffer){
				if (buffer.isEmpty()){
					try {
						inflightOp.incrementAndGet();
						List<Serializable> blockList = streamAccessor.getBlock(MAX_BUFFER);
						if (blockList != null && !blockList.isEmpty()) {
							buffer.addAll(blockList);
						}
					} finally  {
						inflightOp.decrementAndGet();
					}

				}
			}
		}
	}


	@Override
	public boolean isReady() {
		fillBuffer();
		return !buffer.isEmpty();
	}

	/**
	 * Process only one operation on the cursor
	 * @param op
	 * @return
	 */
	private Serializable processOp(IOperation op){
		fillBuffer();
		Serializable result = null;
		try {
			 inflightOp.incrementAndGet();
			 // Polls rather than peeks, so concurrent callers never receive the same block. An
			 // empty buffer returns null without calling the operation.
			 Serializable data = buffer.poll();

			 if (data == null) {
				 return null;
			 }
			 result = op.operate(data,this);
		} finally  {
			inflightOp.decrementAndGet();
		}
		return result;
	}

	@Override
	public IStream process(IOperation op) {
		process(op,1);
		return destinationStream;
	}

	@Override
	public IStream processUntilResult(IOperation op, int numberOfBlocks) {
		Serializable result = null;
		do {
			result = processOp(op);
		}while(isReady() && --numberOfBlocks >0 && result == null);
		if (result!=null){
			addToStream(result);
		}
		return destinationStream;
	}

	@Override
	public IStream process(IOperation op, int numberOfBlocks) {
		Serializable result = null;
		do {
			result = processOp(op);
			if (result!=null){
				addToStream(result);
			}
		}while(isReady() && --numberOfBlocks >0);
		return destinationStream;
	}

	@Override
	public IStream processAll(IOperation op) throws InterruptedException {
		Serializable result = null;
		do {
			// Sleeps only when the buffer is still empty after a refill and the source is not
			// done, so the loop waits for more data instead of spinning.
			if (!isReady() && !isDone()){
				Thread.sleep(5);
			}
			result = processOp(op);
			if (result!=null){
				addToStream(result);
			}
		}while(isReady() || !isDone());
		return destinationStream;
	}

	@Override
	public <R extends Serializable> List<R> toList(int numberOfBlocks) {
		fillBuffer();
		List<R> result = new LinkedList<R>();
		Serializable data = null;
		// Does not refill inside the loop, so one call returns at most what is buffered after a
		// single fill, possibly fewer blocks than asked for.
		while (numberOfBlocks-- > 0 && !buffer.isEmpty()) {
		    data = buffer.poll();
			result.add((R)data);
		}
		return result;
	}

	@Override
	public <R extends Serializable> R to() {
		fillBuffer();
		Serializable data = buffer.poll();
		return (R) data;
	}

	@Override
	public IStream getDestinationStream() {
		return destinationStream;
	}

	@Override
	public boolean isDone() {
		// Done only when the source is exhausted at this cursor's position and every buffered
		// block has been taken.
		return streamAccessor.isDone() && buffer.isEmpty();
	}

	@Override
	public IStreamTerminal to(IStreamTerminal terminal) throws InterruptedException{
		Serializable data = null;
		do {
			if (!isReady() && !isDone()){
				Thread.sleep(5); //Pausing main thread to wait for data
			}

			fillBuffer();
			try {
				inflightOp.incrementAndGet();
				data = buffer.poll();
				if (data == null) {
					// In a do-while, continue jumps to the loop condition, so an empty poll
					// re-checks isReady and isDone instead of ending the loop.
					continue;
				}
				terminal.addBlock(data);
			} finally  {
				inflightOp.decrementAndGet();
			}
		}while(isReady() || !isDone());
		return terminal;
	}

	@Override
	public boolean isOpInFlight() {
		return inflightOp.get()==0 ? false : true;
	}

	@Override
	public IStream transformAll() {
		return null;
	}


}
