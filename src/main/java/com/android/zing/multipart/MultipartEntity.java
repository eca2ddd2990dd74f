/*
 * Streams a multipart/form-data upload body. writeTo sends two prebuilt byte blocks, then the file
 * in chunks, then a closing block, and reports progress to an optional listener; the listener's
 * onProgress return value can stop the upload. getContentLength adds up the same four parts, so
 * the declared length matches what writeTo writes.
 */
package com.android.zing.multipart;

import android.util.Log;

import com.android.zing.api.ZME_ASyncGraphAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartEntity implements HttpEntity {

	/**
	 * Sent in the Content-Type header, so the part separators inside the caller's byte blocks must
	 * use this same value for the body to parse.
	 */
	public static String	BOUNDARY				= "ZiNgMeGr@pApI";
	public static int		BUFFER_SIZE_DEFAULT		= 4096;

	/** Data wrapper objects **/
	File					file;
	byte[]					headerData;
	byte[]					postData;
	byte[]					endData;

	private ZME_ASyncGraphAPI.RequestListener	listener;

	public ZME_ASyncGraphAPI.RequestListener getListener() {
		return listener;
	}

	public void setListener(ZME_ASyncGraphAPI.RequestListener listener) {
		this.listener = listener;
	}

	int	bufferSize;

	public MultipartEntity (File file, byte[] headerDataBytes, byte[] postDataBytes, byte[] endDataBytes, int bufferSize) {
		this.file = file;
		headerData = headerDataBytes;
		postData = postDataBytes;
		endData = endDataBytes;
		// the bufferSize argument is ignored; the default size is always used
		this.bufferSize = BUFFER_SIZE_DEFAULT;
	}

	@Override
	public void consumeContent() throws IOException, UnsupportedOperationException {
		if (isStreaming()) {
			throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
		}
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return null;
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public long getContentLength() {
		// Must equal the bytes writeTo emits, and file.length() is read at call time, so the file
		// must keep its size between this call and the upload.
		return postData.length + headerData.length + file.length() + endData.length;
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {

		Log.d("ZME_ASyncGraphAPI", ">>>> MultipartEntity :: writeTo");

		FileInputStream f = null;
		try {

			f = new FileInputStream(file);

			out.write(postData);
			out.write(headerData);

			// Also the divisor for both percentages below; the loop body runs only while bytes are
			// available, so an empty file reaches no division.
			int max = (int) file.length();

			int bytesAvailable = 0;

			byte[] buffer;

			int bytesRead;

			int total = 0;

			int old_total = 0;

			// set to 1 by the listener to cancel the upload
			int cancelled = 0;

			if (listener != null) {
				try {
					listener.onProgressStarted(max);
				} catch (Exception e1) {
				}
			}

			while ((bytesAvailable = f.available()) > 0) {

				// A listener that returned 1 stops the loop before the next chunk, so endData and
				// onProgressFinished are skipped, while finally still closes both streams.
				if (cancelled == 1) {
					if (listener != null)
						listener.onCancelUpload();
					return;
				}

				int bufferLength = Math.min(bytesAvailable, bufferSize);
				buffer = new byte[bufferLength];
				bytesRead = f.read(buffer, 0, bufferLength);
				out.write(buffer);
				out.flush();

				total += bytesRead;

				// Progress is throttled to whole-percent steps: with a 1,000,000-byte file and
				// 4096-byte chunks, one chunk gives d_percent 409600/1000000 = 0, so nothing is
				// reported until three chunks (12288 bytes) give d_percent 1 and percent 1, after
				// which old_total resets the step.
				int percent = (total * 100) / max;
				int d_percent = (total - old_total) * 100 / max;

				if (percent == 100 || d_percent > 0) {

					if (listener != null) {
						/*
						 * Listener call
						 */
						cancelled = listener.onProgress(percent);
					}
					old_total = total;
				}

				Log.d("ZME_ASyncGraphAPI", "UploadThread - bytesAvailable: " + bytesAvailable);
			}

			out.write(endData);
			out.flush();

			if (listener != null) {
				try {
					/*
					 * Listener call
					 */
					listener.onProgressFinished();
				} catch (Exception e1) {
				}
			}

		} catch (Exception e) {
			// Any failure is passed to the listener's onProgressError and then rethrown; the
			// finally block closes the file and the caller's output stream in every case.
			if (listener != null) {
				Log.d("ZME_ASyncGraphAPI", "<<<< MultipartEntity :: UploadThread - Multipart error");
				listener.onProgressError(e.getMessage());
			}
			throw e;
		} finally {
			if (f != null) {
				f.close();
			}
			if (out != null) {
				out.close();
			}
		}
		Log.d("ZME_ASyncGraphAPI", "<<<< MultipartEntity :: writeTo");
	}
}
