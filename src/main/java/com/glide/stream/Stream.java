/*
 * Wraps an IStreamSource and hands out cursors that each read the source from the start through
 * their own position. newCursor counts cursors and refuses a second one when the source is not
 * multi-cursor safe. getThreadCursor keeps one cursor per thread, and processAll and to go through
 * that cursor. Streams built with a persistence object act as destinations that cursors write
 * their results into.
 */
package com.glide.stream;

import com.glide.stream.source.IStreamSource;
import com.glide.stream.storage.IStreamPersistance;
import com.glide.stream.terminal.IStreamTerminal;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class Stream implements IStream{
	/**
	 * Bridge a cursor uses to pull blocks from its source; each accessor keeps its own read
	 * position.
	 */
	public interface StreamAccesor {
		public List<Serializable> getBlock(int numberOfBlock);
		public IStream getSourceStream();
		public boolean isDone();
	}

	/**
	 * Counts every cursor ever made and is guarded by the synchronized newCursor. It never
	 * decreases, so a stream whose source is not multi-cursor safe allows exactly one cursor for
	 * its whole life.
	 */
	private int cursorCount = 0;
	private ThreadLocal<IStreamCursor> threadLocalCursor = new ThreadLocal<IStreamCursor>();
	private final String streamName = "s_" +UUID.randomUUID().toString();
	private IStreamSource inputData;
	private IStreamPersistance persistance;

	protected Stream(IStreamSource inputData) {
		this.inputData = inputData;
	}

	protected Stream(IStreamSource inputData, IStreamPersistance persistance) {
		this.inputData = inputData;
		this.persistance = persistance;
	}

	protected IStreamPersistance getPersistance() {
		return persistance;
	}



	@Override
	public void close() throws Exception {
	}

	@Override
	public IStreamCursor newCursor() throws InstantiationException, IllegalAccessException{
		return newCursor("");
	}

	@Override
	/**
	 * Creates a new Stream Cursor
	 */
	public synchronized IStreamCursor newCursor(String name) throws InstantiationException, IllegalAccessException {
		// A stream made without a source skips the single-cursor check.
		if (inputData != null){
			if (!inputData.isMultiCursorSafe()){
				if (cursorCount > 0){
					throw new RuntimeException("Multiple cursor not allowed on this stream type");
				}
			}
		}
		cursorCount++;
		// A null or empty name is replaced with a random "c_"-prefixed id, so newCursor() with no
		// name still yields a named cursor.
		if (name==null || name.length()==0){
			name = "c_"+UUID.randomUUID().toString();
	 	}

		return new StreamCursor(name,new Stream.StreamAccesor() {
			// Starts at 0 for every cursor, so each cursor reads the source from its beginning,
			// independently of the others.
			private int currentPosition = 0;

			@Override
			public List<Serializable> getBlock(int numberOfBlock) {
				List<Serializable> returnResult = inputData.getNextBlockSet(currentPosition, numberOfBlock);
				// Advances by the count actually returned, not the count asked for. For example,
				// asking for 500 when 120 remain moves the position by 120.
				currentPosition+=returnResult.size();
				return returnResult;
			}

			@Override
			public IStream getSourceStream() {
				return Stream.this;
			}

			@Override
			public boolean isDone() {
				return inputData.isDone(currentPosition);
			}
		});
	}

	private IStreamCursor newThreadCursor() throws InstantiationException, IllegalAccessException{
		 IStreamCursor newCursor = null;
		 newCursor = this.newCursor();
		 threadLocalCursor.set(newCursor);
		 return newCursor;
	}

	@Override
	public IStreamCursor getThreadCursor() throws InstantiationException, IllegalAccessException {
		// The first call on a thread creates and stores a cursor, and later calls on that thread
		// reuse it. The new cursor counts toward cursorCount, so on a single-cursor source a
		// thread cursor blocks any other cursor.
		IStreamCursor newCursor = threadLocalCursor.get();
		if (newCursor==null){
			newCursor = newThreadCursor();
		}
		return newCursor;
	}

	public String getStreamName() {
		return streamName;
	}

	@Override
	public IStream processAll(IOperation op) throws InterruptedException, InstantiationException, IllegalAccessException {
		return getThreadCursor().processAll(op);
	}

	@Override
	public IStreamTerminal to(IStreamTerminal terminal) throws InterruptedException, InstantiationException, IllegalAccessException {
		return getThreadCursor().to(terminal);
	}

	@Override
	public IStream transformAll() {
		return null;
	}



}
