/*
 * Runs Android MediaCodec sessions that either encode raw frames or decode H.264/VP8 frames, with
 * the choice made on each call through transcode. Every input call creates and configures a codec
 * if needed, drains ready output through transcoding_session_poll, queues the input, appends the
 * caller's timestamp, duration and sequenceDiff to infoList, and posts a runnable on the handler
 * to drain again later. Each non-config output buffer takes the oldest infoList entry and is sent
 * out as a FORMS_EVENT_VIDEO_TRANSCODE event, so entries and output frames pair up in FIFO order.
 * start must run before any input, because it sets the handler and the list; stop drains once,
 * releases both codecs and clears the handler.
 */
package com.pridebex.androidlib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.pridebex.phoneandroid.FormsConst;
import com.pridebex.phoneandroid.PhoneAndroidService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class TranscodingSession {
	/**
	 * Drains, with zero timeout, every output buffer that is ready, first from the encoder and
	 * then from the decoder. Each loop ends on INFO_TRY_AGAIN_LATER, whose value is -1, so an
	 * IllegalStateException from dequeueOutputBuffer is mapped to -1 to end that loop quietly.
	 */
	@SuppressWarnings("boxing")
	private void transcoding_session_poll() {

		if (encoder != null) {
			int encoderStatus = -1;
			try {
				encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 0);
			} catch (IllegalStateException e) {
				encoderStatus = -1;
			}
			while (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (encoderStatus >= 0) {
					ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
					// Limits the buffer view to the valid bytes that bufferInfo reports, so the
					// get calls below read only this frame.
					encodedData.position(bufferInfo.offset);
					encodedData.limit(bufferInfo.offset + bufferInfo.size);
					// Codec config buffers are released without an event; the csd bytes come from
					// the output format instead.
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
						int flags = 0;
						int datapos = 0;
						byte[] data;
						if (encoderOutputFormat.getString(MediaFormat.KEY_MIME).equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
							// Reads the first 5 bytes and treats the last one as the NAL header;
							// type 5 in its low 5 bits marks an IDR slice.
							byte[] preamble = new byte[5];
							encodedData.get(preamble, 0, preamble.length);
							if ((preamble[4]&0x1f) == 5) {
								flags |= FormsConst.FORMS_VIDEO_TRANSCODER_KEY_FRAME;
								PhoneAndroidService.instance().trc("MediaCodec generated key frame");
								// Key frames are prefixed with csd-0 and csd-1 so each one carries
								// its parameter sets; e.g. csd-0 12 bytes, csd-1 8, a 1000 byte
								// buffer: 5 preamble + 995 remaining + 20 gives 1020 bytes.
								data = new byte[(csd0Data != null ? csd0Data.length : 0) + (csd1Data != null ? csd1Data.length : 0) + preamble.length + encodedData.remaining()];
								if (csd0Data != null) {
									System.arraycopy(csd0Data, 0, data, datapos, csd0Data.length);
									datapos += csd0Data.length;
								}
								if (csd1Data != null) {
									System.arraycopy(csd1Data, 0, data, datapos, csd1Data.length);
									datapos += csd1Data.length;
								}
							}
							else {
								data = new byte[preamble.length + encodedData.remaining()];
							}
							// The preamble goes after any csd bytes, so the frame keeps its start
							// code.
							System.arraycopy(preamble, 0, data, datapos, preamble.length);
							datapos += preamble.length;
						}
						else {
							// Outside AVC the csd bytes go in front of the next frame only once,
							// then they are cleared until the next format change.
							data = new byte[(csd0Data != null ? csd0Data.length : 0) + (csd1Data != null ? csd1Data.length : 0) + encodedData.remaining()];
							if (csd0Data != null) {
								System.arraycopy(csd0Data, 0, data, datapos, csd0Data.length);
								datapos += csd0Data.length;
								csd0Data = null;
							}
							if (csd1Data != null) {
								System.arraycopy(csd1Data, 0, data, datapos, csd1Data.length);
								datapos += csd1Data.length;
								csd1Data = null;
							}
						}
						encodedData.get(data, datapos, encodedData.remaining());
						// Each emitted frame takes one entry; on an empty list removeFirst throws
						// NoSuchElementException.
						TranscodingInfo frameInfo = infoList.removeFirst();
						//generate media frame event
						PhoneAndroidService.instance();
						// Encoded output passes zeros in the three slots where the decoder path
						// passes width, height and width.
						PhoneAndroidService.enqueueEvent(FormsConst.FORMS_EVENT_VIDEO_TRANSCODE, new Object[] {sessionID, frameInfo.timestamp, frameInfo.duration, frameInfo.sequenceDiff, 0, data.length, data, 0, 0, 0, flags});
					}
					encodedData.clear();
					// Returns the buffer to the codec without rendering, so the codec can reuse
					// it.
					encoder.releaseOutputBuffer(encoderStatus, false);
				}
				else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// The array is replaced because earlier indices may refer to the old buffer
					// set.
					encoderOutputBuffers = encoder.getOutputBuffers();
				} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					encoderOutputFormat = encoder.getOutputFormat();
					PhoneAndroidService.instance().trc("MediaCodec.INFO_OUTPUT_FORMAT_CHANGED " + encoderOutputFormat.toString());
					// The csd buffers are copied out because they are prefixed to later frames
					// after this format object is replaced.
					if (encoderOutputFormat.containsKey("csd-0")) {
						ByteBuffer raw = encoderOutputFormat.getByteBuffer("csd-0");
						csd0Data = new byte[raw.remaining()];
						raw.get(csd0Data);
					}
					if (encoderOutputFormat.containsKey("csd-1")) {
						ByteBuffer raw = encoderOutputFormat.getByteBuffer("csd-1");
						csd1Data = new byte[raw.remaining()];
						raw.get(csd1Data);
					}
				}
				try {
					encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 0);
				} catch (IllegalStateException e) {
					encoderStatus = -1;
				}
			}
		}

		if (decoder != null) {
			int decoderStatus = -1;
			try {
				decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 0);
			} catch (IllegalStateException e) {
				decoderStatus = -1;
			}
			while (decoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (decoderStatus >= 0) {
					ByteBuffer decodedData = decoderOutputBuffers[decoderStatus];
					decodedData.position(bufferInfo.offset);
					decodedData.limit(bufferInfo.offset + bufferInfo.size);
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
						int flags = 0;
						// Output is packed YUV420 at the cropped size, width*height*1.5; e.g.
						// 640x480 gives 307200 + 153600 = 460800 bytes.
						byte[] data = new byte[width * height + width * height / 2];
						// Copies the whole padded frame into decoderBuffer, which is set only in
						// the format change branch below.
						decodedData.get(decoderBuffer, 0, decoderBuffer.length);
						// Passes the padded codec frame with its stride, slice height, crop
						// offsets and color format to the service, which fills data.
						PhoneAndroidService.instance().prepareDecoderImage(width, height, decoderBuffer, data, decoderStride, decoderSliceHeight, decoderCropLeft, decoderCropTop, decoderColorFormat);
						TranscodingInfo frameInfo = infoList.removeFirst();
						//generate media frame event
						PhoneAndroidService.instance();
						PhoneAndroidService.enqueueEvent(FormsConst.FORMS_EVENT_VIDEO_TRANSCODE, new Object[] {sessionID, frameInfo.timestamp, frameInfo.duration, frameInfo.sequenceDiff, 0, data.length, data, width, height, width, flags});
					}
					decodedData.clear();
					decoder.releaseOutputBuffer(decoderStatus, false);
				}
				else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					decoderOutputBuffers = decoder.getOutputBuffers();
				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					decoderOutputFormat = decoder.getOutputFormat();
					PhoneAndroidService.instance().trc("MediaCodec.INFO_OUTPUT_FORMAT_CHANGED " + decoderOutputFormat.toString());
					// Crop edges are inclusive, so crop-left 0 and crop-right 1279 give a width of
					// 1280.
					if (decoderOutputFormat.containsKey("crop-left") && decoderOutputFormat.containsKey("crop-right")) {
						decoderCropLeft = decoderOutputFormat.getInteger("crop-left");
						width = decoderOutputFormat.getInteger("crop-right") + 1 - decoderCropLeft;
					}
					else {
						decoderCropLeft = 0;
						width = decoderOutputFormat.getInteger(MediaFormat.KEY_WIDTH);
					}
					if (decoderOutputFormat.containsKey("crop-top") && decoderOutputFormat.containsKey("crop-bottom")) {
						decoderCropTop = decoderOutputFormat.getInteger("crop-top");
						height = decoderOutputFormat.getInteger("crop-bottom") + 1 - decoderCropTop;
					}
					else {
						decoderCropTop = 0;
						height = decoderOutputFormat.getInteger(MediaFormat.KEY_HEIGHT);
					}
					// A missing or zero stride or slice height falls back to the format's full
					// width or height.
					decoderStride = (decoderOutputFormat.containsKey("stride") && decoderOutputFormat.getInteger("stride") != 0 ? decoderOutputFormat.getInteger("stride") : decoderOutputFormat.getInteger(MediaFormat.KEY_WIDTH));
					decoderSliceHeight = (decoderOutputFormat.containsKey("slice-height") && decoderOutputFormat.getInteger("slice-height") != 0 ? decoderOutputFormat.getInteger("slice-height") : decoderOutputFormat.getInteger(MediaFormat.KEY_HEIGHT));
					decoderColorFormat = decoderOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
					// Sized for the padded layout; e.g. stride 1280 and slice height 736 give
					// 942080 + 471040 = 1413120 bytes.
					decoderBuffer = new byte[decoderStride * decoderSliceHeight + decoderStride * decoderSliceHeight / 2];
				}
				try {
					decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 0);
				} catch (IllegalStateException e) {
					decoderStatus = -1;
				}
			}
		}
	}
	
	/**
	 * Builds an encoder when none exists or the frame size changed, then drains output and queues
	 * one frame.
	 */
	public void encode(int timestamp, int duration, int sequenceDiff, byte[] data, int off, int len, int width, int height, int stride, int flags, int encodingContext) {
		
		// width and height are shared with the decoder path, which also writes them.
		if (encoder == null || width != this.width || height != this.height) {
			this.width = width;
			this.height = height;
			Handler h;
			// stop clears mHandler, so it is saved and put back to keep the session posting.
			if (encoder != null) {
				h = mHandler;
				stop();
				mHandler = h;
			}
			// The H.264 context selects AVC; any other value selects VP8.
			encoderOutputFormat = MediaFormat.createVideoFormat(encodingContext == FormsConst.FORMS_WEBCAM_CODER_H264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_VP8, width, height);
			// Stops at the first encoder that gets both created and configured.
			for (int i = 0, n = MediaCodecList.getCodecCount(); i < n && encoder == null; i++) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
				if (codecInfo.isEncoder()) {
					PhoneAndroidService.instance().trc("SupportedCodec[" + String.valueOf(i) + "] " + String.valueOf(codecInfo.isEncoder()) + " " + codecInfo.getName());
					MediaCodecInfo.CodecCapabilities cap = null;
					String[] types = codecInfo.getSupportedTypes();
					// k == m means the current type gave no usable color format; it starts true (0
					// == 0) so the loop runs. E.g. a matching type with 3 formats and semi planar
					// at index 2 ends with k=2, m=3, and j left at that type.
					int j = 0, m = 0, k = 0;
					// look for a matching type that offers a YUV420 planar or semi planar color format
					while (j < types.length && k == m) {
						if (types[j].equalsIgnoreCase(encoderOutputFormat.getString(MediaFormat.KEY_MIME))) {
							cap = codecInfo.getCapabilitiesForType(types[j]);
							for (m = cap.colorFormats.length, k = 0; k < m && cap.colorFormats[k] != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar && cap.colorFormats[k] != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; k++);
						}
						if (k == m) {
							j++;
						}
					}
					// j inside the array means a type with a usable color format was found.
					if (j < types.length) {
						PhoneAndroidService.instance().trc("SupportedCodec[" + String.valueOf(i) + "] " + String.valueOf(codecInfo.isEncoder()) + " " + codecInfo.getName() + " ColorFormat[" + String.valueOf(k) + "] " + String.valueOf(cap.colorFormats[k]));
						encoderColorFormat = cap.colorFormats[k];
						try {
							encoder = MediaCodec.createByCodecName(codecInfo.getName());
						} catch (IOException e) {
							PhoneAndroidService.instance().trc("MediaCodec createByCodecName error " + e.toString());
						}
						if (encoder != null) {
							// 30 fps, input buffers sized for one YUV420 frame, 1 Mbit/s, and a
							// sync frame at least every 10 seconds.
							encoderOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
							encoderOutputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height + width * height / 2);
							encoderOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
							encoderOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
							encoderOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
							PhoneAndroidService.instance().trc("Codec " + codecInfo.getName() + " MediaFormat " + encoderOutputFormat.toString());
							try {
								// Any configure failure releases the codec and nulls it, so the
								// outer loop goes on to the next codec.
								encoder.configure(encoderOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
							} catch (MediaCodec.CryptoException e) {
								PhoneAndroidService.instance().trc("MediaCodec configure crypto exception");
								encoder.release();
								encoder = null;
							} catch (MediaCodec.CodecException e) {
								PhoneAndroidService.instance().trc("MediaCodec configure codec exception");
								encoder.release();
								encoder = null;
							} catch (IllegalArgumentException e) {
								PhoneAndroidService.instance().trc("MediaCodec configure illegal argument");
								encoder.release();
								encoder = null;
							} catch (IllegalStateException e) {
								PhoneAndroidService.instance().trc("MediaCodec configure in wrong state");
								encoder.release();
								encoder = null;
							}
						}
					}
				}
			}
			
			try {
				encoder.start();
			} catch (MediaCodec.CodecException e) {
				PhoneAndroidService.instance().trc("MediaCodec start codec exception");
			} catch (IllegalStateException e) {
				PhoneAndroidService.instance().trc("MediaCodec start in wrong state");
			}
	
			encoderInputBuffers = encoder.getInputBuffers();
			encoderOutputBuffers = encoder.getOutputBuffers();
			
			// One BufferInfo is shared by both drain loops.
			bufferInfo = new MediaCodec.BufferInfo();
	
			encoderBuffer = new byte[width * height + width * height / 2];
		}
		
		try {
			// Drops a pending poll before draining here, so one drain is not repeated from the
			// queue.
			mHandler.removeCallbacks(transcoding_session_runnable);
			transcoding_session_poll();
			int encoderStatus = encoder.dequeueInputBuffer(0);
			if (encoderStatus >= 0) {
				// A key frame request asks the encoder for a sync frame before the frame is
				// queued.
				if ((flags & FormsConst.FORMS_VIDEO_TRANSCODER_KEY_FRAME) != 0) {
					Bundle params = new Bundle();
					params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
					try {
						encoder.setParameters(params);
					} catch (IllegalStateException e) {
						// a failed sync frame request is ignored
					}
				}
				ByteBuffer encodedData = encoderInputBuffers[encoderStatus];
				encodedData.clear();
				// The service converts the input into the chosen color format and returns the byte
				// count written.
				int datalen = PhoneAndroidService.instance().prepareEncoderImage(width, height, data, encoderBuffer, encoderColorFormat);
				encodedData.put(encoderBuffer, 0, datalen);
				// Presentation time is elapsedRealtime in milliseconds times 1000, i.e.
				// microseconds.
				encoder.queueInputBuffer(encoderStatus, 0, datalen, SystemClock.elapsedRealtime() * 1000, (flags & FormsConst.FORMS_VIDEO_TRANSCODER_KEY_FRAME) != 0 ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);
				TranscodingInfo frameInfo = new TranscodingInfo();
				frameInfo.timestamp = timestamp;
				frameInfo.duration = duration;
				frameInfo.sequenceDiff = sequenceDiff;
				// An entry is added only when a buffer was queued, so a frame dropped for lack of
				// a buffer adds none.
				infoList.addLast(frameInfo);
				mHandler.post(transcoding_session_runnable);
			}
			else {
				PhoneAndroidService.instance().trc("MediaCodec encode no buffer");
			}
		} catch (IllegalStateException e) {
			PhoneAndroidService.instance().trc("MediaCodec encode in illegal state");
			Handler h = mHandler;
			stop();
			mHandler = h;
		}
	}
	
	/**
	 * Creates a decoder on first use, then queues the frame, split into NAL units for H.264.
	 */
	public void decode(int timestamp, int duration, int sequenceDiff, byte[] data, int off, int len, int decodingContext, int encodingContext) {
		
		// Tries every decoder at 3840x2160, then once more at 1920x1080; halving stops once width
		// is no longer above 1920.
		if (decoder == null) {
			width = 3840;
			height = 2160;
			decoderOutputFormat = MediaFormat.createVideoFormat(decodingContext == FormsConst.FORMS_WEBCAM_CODER_H264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_VP8, width, height);
			int i = 0, n = MediaCodecList.getCodecCount();
			while (i < n && decoder == null) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
				if (!codecInfo.isEncoder()) {
					MediaCodecInfo.CodecCapabilities cap = null;
					String[] types = codecInfo.getSupportedTypes();
					int j = 0, m = 0, k = 0;
					// look for a matching type that offers a YUV420 planar or semi planar color format
					while (j < types.length && k == m) {
						if (types[j].equalsIgnoreCase(decoderOutputFormat.getString(MediaFormat.KEY_MIME))) {
							cap = codecInfo.getCapabilitiesForType(types[j]);
							for (m = cap.colorFormats.length, k = 0; k < m && cap.colorFormats[k] != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar && cap.colorFormats[k] != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; k++);
						}
						if (k == m) {
							j++;
						}
					}
					if (j < types.length) {
						PhoneAndroidService.instance().trc("SupportedCodec[" + String.valueOf(i) + "] " + String.valueOf(codecInfo.isEncoder()) + " " + codecInfo.getName() + " ColorFormat[" + String.valueOf(k) + "] " + String.valueOf(cap.colorFormats[k]));
						try {
							decoder = MediaCodec.createByCodecName(codecInfo.getName());
						} catch (IOException e) {
							PhoneAndroidService.instance().trc("MediaCodec createByCodecName error " + e.toString());
						}
						if (decoder != null) {
							decoderOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
							// Maximum size 3840x2160 lets the decoder accept streams up to that
							// size.
							decoderOutputFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, 3840);
							decoderOutputFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2160);
							PhoneAndroidService.instance().trc("Codec " + codecInfo.getName() + " MediaFormat " + decoderOutputFormat.toString());
							try {
								decoder.configure(decoderOutputFormat, null, null, 0);
								// decoderOutputFormat now holds the codec's format, so on
								// rejection a fresh input format is built for the next codec.
								decoderOutputFormat = decoder.getOutputFormat();
								PhoneAndroidService.instance().trc("MediaCodec output format " + decoderOutputFormat.toString());
								decoderColorFormat = decoderOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
								if (decoderColorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar && decoderColorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
									decoder.release();
									decoder = null;
									decoderOutputFormat = MediaFormat.createVideoFormat(decodingContext == FormsConst.FORMS_WEBCAM_CODER_H264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_VP8, width, height);
								}
							} catch (MediaCodec.CryptoException e) {
								PhoneAndroidService.instance().trc("MediaCodec configure crypto exception");
								decoder.release();
								decoder = null;
							} catch (MediaCodec.CodecException e) {
								PhoneAndroidService.instance().trc("MediaCodec configure codec exception");
								decoder.release();
								decoder = null;
							} catch (IllegalArgumentException e) {
								PhoneAndroidService.instance().trc("MediaCodec configure illegal argument");
								decoder.release();
								decoder = null;
							} catch (IllegalStateException e) {
								PhoneAndroidService.instance().trc("MediaCodec configure in wrong state");
								decoder.release();
								decoder = null;
							}
						}
					}
				}
				// After the last codec fails at a size above 1920 wide, the scan restarts from
				// codec 0 at half size.
				if (decoder == null) {
					i++;
					// no codec accepted this size: retry all codecs at half the resolution
					if (i == n && width > 1920) {
						width /= 2;
						height /= 2;
						decoderOutputFormat = MediaFormat.createVideoFormat(decodingContext == FormsConst.FORMS_WEBCAM_CODER_H264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_VP8, width, height);
						i = 0;
					}
				}
			}

			try {
				decoder.start();
			} catch (MediaCodec.CodecException e) {
				PhoneAndroidService.instance().trc("MediaCodec start codec exception");
			} catch (IllegalStateException e) {
				PhoneAndroidService.instance().trc("MediaCodec start in wrong state");
			}

			decoderInputBuffers = decoder.getInputBuffers();
			decoderOutputBuffers = decoder.getOutputBuffers();

			bufferInfo = new MediaCodec.BufferInfo();
		}
	
		try {
			if (decoderOutputFormat.getString(MediaFormat.KEY_MIME).equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
				// H.264: split the frame at the start codes and queue every NAL unit on its own
				int nalPos = off;
				// one info entry a frame: its SEI units and further slices belong to the same picture
				boolean frameInfoQueued = false;
				// find the first start code
				while (nalPos + 3 < off + len) {
					// Java bytes are signed, so only 2..127 skip 3 bytes: no 00 00 01 can contain
					// such a byte. Example 00 00 00 01 65: at 0 no match; at 1, data[2]==0,
					// data[3]==1 and data[1]==0, so it stops at 1.
					if (data[nalPos + 2] > 1) {
						nalPos += 3;
					}
					else if (data[nalPos + 1] != 0) {
						nalPos += 2;
					}
					else if (data[nalPos + 2] == 1 && data[nalPos] == 0) {
						break;
					}
					else {
						nalPos++;
					}
				}
				// Each pass sends one NAL unit, from its start code to the next start code or the
				// end of data.
				while (nalPos + 3 < off + len) {
					// include the leading zero of a 4 byte start code
					int start = (nalPos > off && data[nalPos - 1] == 0) ? nalPos - 1 : nalPos;
					// Header byte follows the 3 byte start code; in the example 0x65 & 0x1f = 5.
					int nalType = data[nalPos + 3] & 0x1f;

					// find next start code
					nalPos += 3;
					while (nalPos + 3 < off + len) {
						if (data[nalPos + 2] > 1) {
							nalPos += 3;
						}
						else if (data[nalPos + 1] != 0) {
							nalPos += 2;
						}
						else {
							if (data[nalPos + 2] == 1 && data[nalPos] == 0) {
								break;
							}
							nalPos++;
						}
					}
					// No further start code means the unit runs to the end of the input.
					if (nalPos + 3 >= off + len) {
						nalPos = off + len;
					}
	
					// process single nal unit
					mHandler.removeCallbacks(transcoding_session_runnable);
					// Drains before each unit to free input buffers; a unit with no free input
					// buffer is skipped without a trace.
					transcoding_session_poll();
	
					int decoderStatus = decoder.dequeueInputBuffer(0);
					if (decoderStatus >= 0) {
						ByteBuffer decodedData = decoderInputBuffers[decoderStatus];
						decodedData.clear();
						decodedData.put(data, start, nalPos - start);
						// SPS (7) and PPS (8) are queued as codec config
						if (nalType == 7 || nalType == 8) {
							decoder.queueInputBuffer(decoderStatus, 0, nalPos - start, SystemClock.elapsedRealtime() * 1000, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
						}
						else {
							decoder.queueInputBuffer(decoderStatus, 0, nalPos - start, SystemClock.elapsedRealtime() * 1000, 0);
							TranscodingInfo frameInfo = new TranscodingInfo();
							frameInfo.timestamp = timestamp;
							frameInfo.duration = duration;
							frameInfo.sequenceDiff = sequenceDiff;
							// Only the first picture unit of a call adds an entry, so SEI and
							// extra slices of the same picture add none.
							if (!frameInfoQueued)
								infoList.addLast(frameInfo);
							frameInfoQueued = true;
						}
						mHandler.post(transcoding_session_runnable);
					}
				}
			}
			else {
				// VP8 frames go to the codec whole, as one buffer.
				mHandler.removeCallbacks(transcoding_session_runnable);
				transcoding_session_poll();
	
				int decoderStatus = decoder.dequeueInputBuffer(0);
				if (decoderStatus >= 0) {
					ByteBuffer decodedData = decoderInputBuffers[decoderStatus];
					decodedData.clear();
					decodedData.put(data, off, len);
					decoder.queueInputBuffer(decoderStatus, 0, len, SystemClock.elapsedRealtime() * 1000, 0);
					TranscodingInfo frameInfo = new TranscodingInfo();
					frameInfo.timestamp = timestamp;
					frameInfo.duration = duration;
					frameInfo.sequenceDiff = sequenceDiff;
					infoList.addLast(frameInfo);
					mHandler.post(transcoding_session_runnable);
				}
				else {
					PhoneAndroidService.instance().trc("MediaCodec decode no buffer");
				}
			}
		} catch (IllegalStateException e) {
			PhoneAndroidService.instance().trc("MediaCodec decode in illegal state");
			Handler h = mHandler;
			stop();
			mHandler = h;
		}
	}
	
	/**
	 * Drains pending output so ready frames still go out, then stops and releases each codec; stop
	 * errors are only traced. Needs a handler, so start must run first and again before the next
	 * input.
	 */
	public void stop() {
		mHandler.removeCallbacks(transcoding_session_runnable);
		transcoding_session_poll();

		if (encoder != null) {
			try {
				encoder.stop();
			} catch (MediaCodec.CodecException e) {
				PhoneAndroidService.instance().trc("encoder.stop() stop codec exception: " + e.getMessage());
			} catch (IllegalStateException e) {
				PhoneAndroidService.instance().trc("encoder.stop() stop failed: " + e.getMessage());
			}
			encoder.release();
			encoder = null;
		}
		if (decoder != null) {
			try {
				decoder.stop();
			} catch (MediaCodec.CodecException e) {
				PhoneAndroidService.instance().trc("decoder.stop() stop codec exception: " + e.getMessage());
			} catch (IllegalStateException e) {
				PhoneAndroidService.instance().trc("decoder.stop() stop failed: " + e.getMessage());
			}
			decoder.release();
			decoder = null;
		}
		mHandler = null;
	}
	
	/**
	 * Codecs are not created here but on the first input call.
	 */
	public void start(Handler handler) {
		
		mHandler = handler;

		infoList = new LinkedList<TranscodingInfo>();
	}
	
	/**
	 * Only decodingContext chooses the path; encodingContext is passed on to encode, where it
	 * picks AVC or VP8.
	 */
	public void transcode(int timestamp, int duration, int sequenceDiff, byte[] data, int offset, int length, int width, int height, int stride, int flags, int decodingContext, int encodingContext) {
		
		// encoded input (H.264 = 2, VP8 = 1) is decoded, anything else is encoded
		if (decodingContext == FormsConst.FORMS_WEBCAM_CODER_H264 || decodingContext == FormsConst.FORMS_WEBCAM_CODER_VP8) {
			decode(timestamp, duration, sequenceDiff, data, offset, length, decodingContext, encodingContext);
		}
		else {
			encode(timestamp, duration, sequenceDiff, data, offset, length, width, height, stride, flags, encodingContext);
		}
	}
	
	private MediaCodec encoder;
	/**
	 * Holds the configure format, then the codec's own format after a change; its MIME selects AVC
	 * handling in poll.
	 */
	private MediaFormat encoderOutputFormat;
	private ByteBuffer[] encoderInputBuffers;
	private ByteBuffer[] encoderOutputBuffers;
	private byte[] encoderBuffer;
	/**
	 * csd-0 and csd-1 bytes from the encoder's latest output format, prefixed to key frames.
	 */
	private byte[] csd0Data;
	private byte[] csd1Data;
	/**
	 * YUV420 planar or semi planar format chosen for the encoder and passed to
	 * prepareEncoderImage.
	 */
	private int encoderColorFormat;

	private MediaCodec decoder;
	/**
	 * Its MIME picks the NAL splitting path in decode.
	 */
	private MediaFormat decoderOutputFormat;
	private ByteBuffer[] decoderInputBuffers;
	private ByteBuffer[] decoderOutputBuffers;
	private MediaCodec.BufferInfo bufferInfo;
	/**
	 * Padded decoder frame, sized from stride and slice height at each format change.
	 */
	private byte[] decoderBuffer;
	private int decoderColorFormat;
	private int decoderCropLeft;
	private int decoderCropTop;
	private int decoderStride;
	private int decoderSliceHeight;
	/**
	 * FIFO of per-frame info shared by the input calls and the drain loops.
	 */
	private LinkedList<TranscodingInfo> infoList;
	/**
	 * Set by the caller; tags every event this session enqueues.
	 */
	public int sessionID;
	private Handler mHandler;
	/**
	 * Frame size for encoding, or the decoder probe size and later the cropped output size.
	 */
	private int width;
	private int height;
	
	/**
	 * Posted after each queued input so output is drained after the call returns.
	 */
	private Runnable transcoding_session_runnable = new Runnable() {
		@Override
		public void run() {
			transcoding_session_poll();
		}
	};

}
