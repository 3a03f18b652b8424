/*
 * Wraps an HttpEntity so that, while it is written out, a ProgressListener hears the running total
 * of bytes written. writeTo puts a fresh CountingOutputStream around the target stream, so each
 * writeTo call starts counting from zero.
 */
package com.selritia.jxhd.client.yxt.util.io;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 上传进度：包装一个 HttpEntity，写出内容时把已写出的字节数报告给 ProgressListener
 */
public class ProgressOutHttpEntity extends HttpEntityWrapper {

	private final ProgressListener listener;

	public ProgressOutHttpEntity(final HttpEntity entity, final ProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		this.wrappedEntity.writeTo(new CountingOutputStream(out, this.listener));
	}

	/**
	 * 进度监听
	 */
	public interface ProgressListener {
		/**
		 * @param transferedBytes
		 *            到目前为止已写出的字节数
		 */
		void transferred(long transferedBytes);
	}

	/**
	 * 计数的输出流
	 */
	static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			// The chunk is passed on whole instead of byte by byte, and the listener gets the
			// cumulative count after each write, so two 4096-byte writes report 4096 and then
			// 8192. With a null listener the stream only counts.
			out.write(b, off, len);
			this.transferred += len;
			if (this.listener != null) {
				this.listener.transferred(this.transferred);
			}
		}

		@Override
		public void write(final int b) throws IOException {
			out.write(b);
			this.transferred++;
			if (this.listener != null) {
				this.listener.transferred(this.transferred);
			}
		}
	}
}
