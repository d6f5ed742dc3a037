/*
 * Encodes a raw PCM file into an AMR-NB file synchronously with Android's MediaCodec. One loop
 * alternates between feeding file chunks into input buffers and draining encoded frames from
 * output buffers, until an output buffer carries the end-of-stream flag. The finally block closes
 * both streams, stops and releases the codec, and deletes the output file on any failure.
 */
package com.jalsalin.utils.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalsalin.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * 把录音识别留下的原始 PCM（16 位、单声道、8 kHz）用系统的 AMR-NB 编码器转成 .amr 文件。
 */
public class WavConvertToAmr {

	private static final String MIME_AMR_NB = "audio/3gpp";
	private static final int SAMPLE_RATE = 8000;
	private static final int BIT_RATE = 12200;
	/**
	 * Each dequeue waits up to 10 ms, given in microseconds; on a timeout the loop just goes
	 * around again.
	 */
	private static final long TIMEOUT_US = 10000;

	/**
	 * 同步转换：写入 "#!AMR\n" 文件头，再依次写入编码器输出的每一帧。
	 * 失败时删除未写完的 amr 文件。
	 */
	public static void pcm2Amr(String pcmPath, String amrPath) {
		MediaCodec codec = null;
		InputStream in = null;
		OutputStream out = null;
		boolean ok = false;
		try {
			MediaFormat format = MediaFormat.createAudioFormat(MIME_AMR_NB, SAMPLE_RATE, 1);
			format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
			codec = MediaCodec.createEncoderByType(MIME_AMR_NB);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			in = new FileInputStream(pcmPath);
			out = new FileOutputStream(amrPath);
			out.write("#!AMR\n".getBytes("US-ASCII"));

			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// 3200 bytes is 100 ms of 16-bit mono audio at 8 kHz (8000 × 2 × 0.1).
			byte[] chunk = new byte[3200];
			long presentationUs = 0;
			boolean inputDone = false;
			boolean outputDone = false;
			while (!outputDone) {
				if (!inputDone) {
					int index = codec.dequeueInputBuffer(TIMEOUT_US);
					if (index >= 0) {
						ByteBuffer buffer = inputBuffers[index];
						buffer.clear();
						// Reads no more than the input buffer can hold. read returns -1 at end of
						// file, which takes the end-of-stream branch.
						int n = in.read(chunk, 0, Math.min(chunk.length, buffer.remaining()));
						if (n <= 0) {
							// An empty buffer flagged END_OF_STREAM tells the encoder to flush;
							// after it no more input is dequeued.
							codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							buffer.put(chunk, 0, n);
							codec.queueInputBuffer(index, 0, n, presentationUs, 0);
							// 每秒 16000 字节
							presentationUs += n * 1000000L / (SAMPLE_RATE * 2);
						}
					}
				}
				int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (index >= 0) {
					// Codec-config buffers hold setup data rather than audio frames, so they are
					// released without being written.
					if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
						// 每个输出缓冲是一帧（含帧头字节），按存储格式直接写出
						byte[] frame = new byte[info.size];
						ByteBuffer buffer = outputBuffers[index];
						buffer.position(info.offset);
						buffer.get(frame);
						out.write(frame);
					}
					codec.releaseOutputBuffer(index, false);
					outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// With the buffer-array API the cached array has to be fetched again when the
					// codec reports a change, or later indexes would point into old buffers.
					outputBuffers = codec.getOutputBuffers();
				}
			}
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeSilently(in, out);
			if (codec != null) {
				try {
					codec.stop();
				} catch (IllegalStateException e) {
					// 编码器未启动
				}
				codec.release();
			}
			if (!ok) {
				new File(amrPath).delete();
			}
		}
	}
}
