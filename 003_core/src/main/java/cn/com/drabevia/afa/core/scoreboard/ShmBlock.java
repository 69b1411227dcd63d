/*
 * Keeps one object of type T in a fixed-size region of a memory-mapped file that several processes
 * can share. The region starts with an 8-byte modification timestamp and a 4-byte payload length,
 * followed by the serialized payload. init maps the region and must run before process or clear,
 * which use the mapped buffer. process locks the region, reloads the cached object through setData
 * when the stored timestamp differs from the last one seen, then runs the callable. storeDataToSHM
 * writes getData back with a fresh timestamp, and subclasses supply the object through getData,
 * setData and getInitialData.
 */
package cn.com.drabevia.afa.core.scoreboard;

import cn.com.drabevia.afa.core.serialization.SerializationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚拟设备运行时运行成绩在共享块中的保存和更新
 * 
 */
abstract class ShmBlock<T> {
	private static final Logger logger = LoggerFactory.getLogger(ShmBlock.class);

	private static final int TIMESTAMP_FIELD_SIZE = 8;
	private static final int DATA_LENGTH_FIELD_SIZE = 4;
	private final int BLOCK_SIZE;
	private final int BLOCK_OFFSET;
	/**
	 * Room for the payload after the header; e.g. a 1024-byte block leaves 1012, and a payload
	 * must be strictly smaller.
	 */
	private final int DATA_REGION_SIZE;
	private final FileChannel channel;
	private MappedByteBuffer buffer;
	private boolean initiated;
	/**
	 * Last timestamp this instance read or wrote; a different stored value means another writer
	 * changed the block.
	 */
	private long modificationTimestamp;

	protected ShmBlock(final FileChannel channel, final int blockOffset, final int blockSize) {
		this.channel = channel;
		this.BLOCK_OFFSET = blockOffset;
		this.BLOCK_SIZE = blockSize;
		this.DATA_REGION_SIZE = this.BLOCK_SIZE - TIMESTAMP_FIELD_SIZE - DATA_LENGTH_FIELD_SIZE;
	}

	synchronized void init() throws IOException {
		if (initiated)
			return;
		// load asks the OS to bring the region's pages into memory up front.
		buffer = channel.map(FileChannel.MapMode.READ_WRITE, this.BLOCK_OFFSET, this.BLOCK_SIZE).load();
		initiated = true;
	}

	protected abstract T getInitialData();

	protected abstract T getData();

	protected abstract void setData(T data);

	protected synchronized <V> V process(boolean sharedLock, Callable<V> callable) throws ScoreboardException {
		FileLock lock = null;
		try {
			// The file lock guards against other processes; the synchronized modifier guards
			// threads of this instance.
			lock = channel.lock(BLOCK_OFFSET, BLOCK_SIZE, sharedLock);
			this.buffer.rewind();
			// getLong leaves the position after the timestamp; reloadDataFromSHM rewinds again
			// before reading the header.
			if (this.modificationTimestamp != this.buffer.getLong()) {
				reloadDataFromSHM();
			}
			return callable.call();
		} catch (Exception e) {
			// Runtime exceptions from the callable are wrapped too, so callers see only
			// ScoreboardException.
			if (e instanceof ScoreboardException) {
				throw (ScoreboardException) e;
			} else {
				throw new ScoreboardException(e.getMessage(), e);
			}
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					// A failed release is only logged, so it does not replace the result or the
					// original exception.
					logger.debug(e.getMessage(), e);
				}
			}
		}
	}

	private void reloadDataFromSHM() throws ScoreboardException {
		buffer.rewind();
		this.modificationTimestamp = buffer.getLong();
		int dataLength = buffer.getInt();
		if (this.modificationTimestamp == 0 && dataLength == 0) //已经初始化过，但是数据为空
			return;

		// With a 1012-byte data region, a stored length of 1 to 1011 is accepted; 0 with a nonzero
		// timestamp, a negative value or 1012 and up are rejected.
		if (dataLength <= 0 || dataLength >= DATA_REGION_SIZE) {
			throw new ScoreboardException("Data length is invalid");
		}
		byte[] binaryData = new byte[dataLength];
		try {
			buffer.get(binaryData);
			this.setData(deserialize(binaryData));
		} catch (BufferUnderflowException e) {
			throw new ScoreboardException("Read data error", e);
		}
	}

	/**
	 * Takes no lock itself; clear calls it from inside a process callable that holds the exclusive
	 * lock.
	 */
	protected void storeDataToSHM() throws ScoreboardException {
		byte[] binaryData = serialize(getData());
		// Checked before any write, so an oversized payload leaves the block unchanged; the
		// in-memory data is put back to the block's contents so the two still agree.
		if (binaryData.length >= DATA_REGION_SIZE) {
			setData(getInitialData());
			reloadDataFromSHM();
			throw new ScoreboardException("Record number reach max");
		}
		// Other instances compare timestamps only for equality, so this new value makes their next
		// process call reload.
		this.modificationTimestamp = System.nanoTime();
		buffer.rewind();
		buffer.putLong(this.modificationTimestamp);
		buffer.putInt(binaryData.length);
		buffer.put(binaryData);
	}

	private byte[] serialize(T data) throws ScoreboardException {
		try {
			return SerializationUtils.serialize(data);
		} catch (IOException e) {
			throw new ScoreboardException(e.getMessage(), e);
		}
	}

	private T deserialize(byte[] data) throws ScoreboardException {
		try {
			return SerializationUtils.deserialize(data);
		} catch (Exception e) {
			throw new ScoreboardException(e.getMessage(), e);
		}
	}

	synchronized void clear() {
		// The in-memory data is reset even if locking then fails.
		setData(getInitialData());
		try {
			// Written under the exclusive file lock, as every other writer of the block is; process
			// may first reload the stored data, so the initial data is set again inside.
			process(false, new Callable<Void>() {
				@Override
				public Void call() throws ScoreboardException {
					setData(getInitialData());
					storeDataToSHM();
					return null;
				}
			});
		} catch (ScoreboardException e) {
			// Failures are only logged, so clear never throws.
			logger.warn(e.getMessage(), e);
		}
	}
}
