/*
 * Runs a blocking stream read or write on a fresh worker thread and waits up to a per-direction
 * timeout. runWithTimeout is synchronized, so calls on one instance run one at a time. It keeps
 * start time, result and error in instance fields between steps. read and write wrap every
 * failure, including timeouts, into IOException.
 */
package logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class TimedStreamIo {
	private long startTime = -1;
	private Exception error = null;
	Object result = null;    
	/**
	 * Millisecond defaults of 10 s for reads, 5 s for connect and 10 s for writes. Both
	 * constructors replace all three.
	 */
	private long readTimeout = 1000 * 10;
	private long connectTimeout = 1000 * 5;
	private long writeTimeout = 1000 * 10;

	public interface Operation<IN, OUT> {
		OUT run(IN buffer) throws IOException;
	}

	private Operation<ReadRequest, Integer> readOperation =  new Operation<ReadRequest, Integer>() {
		@Override
		public Integer run(ReadRequest request) throws IOException {
			int bytesRead = request.stream.read(request.buffer, request.offset, request.length);
			return bytesRead;
		}
	};

	private class ReadRequest {
		private ReadRequest(InputStream stream, byte[] buffer, int offset, int length) {
			this.stream = stream;
			this.buffer = buffer;
			this.offset = offset;
			this.length = length;            
		}

		InputStream stream;
		byte[] buffer;
		int offset;
		int length;        
	}
	
	public TimedStreamIo(long timeout) {
		this(timeout, timeout, timeout);
	}
	
	/**
	 * The IOException carries only the original exception's text, with no cause attached.
	 */
	public int read(final InputStream stream, byte[] buffer, int offset, int length) throws IOException {
		try {
			int bytesRead = runWithTimeout(readTimeout, readOperation, new ReadRequest(stream, buffer, offset, length));
			return bytesRead;
		} catch (Exception e) {
			throw new IOException(e + "");
		}
	}

	synchronized public <IN, OUT> OUT runWithTimeout(
			long timeout,
			final Operation<IN, OUT> operation, 
			final IN request) {
		try {
			startTime = System.currentTimeMillis();
			error = null;
			result = null;
				
			Thread t = null;
			// One-element arrays let the Runnable hand back its result and failure, since captured
			// locals must be effectively final.
			final Object[] outcome = new Object[1];
			final Exception[] failure = new Exception[1];

			try {
				t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							outcome[0] = operation.run(request);
						} catch (Exception e) {
							failure[0] = e;
						}
					} 					
				});

				t.start();

				int maxWait = 4;
				int count = 0;
				try {
					// Polls in 5 ms steps while the thread is still NEW and gives up after five
					// waits. wait() needs this object's monitor, which synchronized provides.
					while (t.getState() == Thread.State.NEW) {
						if (count > maxWait)
							throw new Exception("Timed out waiting for worker thread to start");

						wait(5);
						count++;
					}

					// join returns once the timeout passes even if the worker is still blocked.
					t.join(timeout);
				} catch (InterruptedException e) {
					error = e;
				}

			} finally {
				// The result and the worker's failure are taken only from a finished thread. A
				// still-running worker leaves result null.
				if (t != null && !t.isAlive()) {
					result = outcome[0];
					if (error == null) error = failure[0];
				}
				if (error != null) throw error;

				// Past the timeout the worker is interrupted and the caller gets
				// IOException("Timed out!").
				long current = System.currentTimeMillis() - startTime;
				if (current > timeout) {
					if (t != null) {
						t.interrupt();
					}
					throw new IOException("Timed out!");
				}
			}
			
			return (OUT)result;
		} catch (Throwable e) {
			// Checked exceptions leave unwrapped, so callers see the original type, such as
			// InterruptedException.
			throw sneakyThrow(e);
		}
	}
	
	public TimedStreamIo(long connectTimeout, long readTimeout, long writeTimeout) {
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.writeTimeout = writeTimeout;
	}

	private class WriteRequest {
		private WriteRequest(OutputStream stream, byte[] buffer, int offset, int length) {
			this.stream = stream;
			this.buffer = buffer;
			this.offset = offset;
			this.length = length;            
		}

		OutputStream stream;
		byte[] buffer;
		int offset;
		int length;        
	}
	
	public void setWriteTimeout(long timeout) {
		writeTimeout = timeout;
	}
	
	public void write(final OutputStream stream, byte[] buffer, int offset, int length) throws IOException {
		try {
			runWithTimeout(writeTimeout, writeOperation, new WriteRequest(stream, buffer, offset, length));
		} catch (Exception e) {
			// An interrupted write is reported as an InterruptedIOException.
			if (e instanceof InterruptedException) {
				// Restores the interrupt flag that catching the InterruptedException cleared.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException(e + "");
			}
			throw new IOException(e + "");
		}
	}

	private Operation<WriteRequest, Void> writeOperation =  new Operation<WriteRequest, Void>() {
		@Override
		public Void run(WriteRequest request) throws IOException {
			request.stream.write(request.buffer, request.offset, request.length);
			return null;
		}
	};

	/* Rethrows any throwable, checked or not, without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable is rethrown unchanged, and the return type
		// lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}

}
