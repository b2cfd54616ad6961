/*
 * Frames JSON messages with a length prefix, converts between bytes and hex text, and drives AAC
 * codecs for mono 44.1 kHz audio. encodeData and decode each queue one input chunk, then drain
 * every output buffer that is already ready without waiting, so callers feed data from their own
 * loop. Encoded frames get an ADTS header before being written, and decoded PCM goes to an
 * AudioTrack. The singleton holds only the context given to init.
 */
package com.ralritor.smartschool.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Utils {
    private static final String AAC_MIME = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int ADTS_HEADER_LENGTH = 7;
    private static final long TIMEOUT_US = 10000;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * volatile makes the fully built instance visible to other threads in the double-checked
     * getInstant.
     */
    private static volatile Utils instant;
    private Context context;

    public static Utils getInstant() {
        if (instant == null) {
            synchronized (Utils.class) {
                if (instant == null) {
                    instant = new Utils();
                }
            }
        }
        return instant;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 4字节大端长度(含自身) + UTF-8 JSON
     */
    public byte[] getSendBytes(JSONObject jsonObject) {
        byte[] body = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        // The prefix counts its own four bytes, and ByteBuffer writes it big-endian: a 20-byte
        // body yields 24 bytes that start 00 00 00 18.
        return ByteBuffer.allocate(body.length + 4).putInt(body.length + 4).put(body).array();
    }

    public int toInt(byte[] bytes) {
        // Reads only the first four bytes as a big-endian int, the reverse of the getSendBytes
        // prefix; an array shorter than four bytes throws.
        return ByteBuffer.wrap(bytes, 0, 4).getInt();
    }

    public String bytearrayToHexString(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            // Each byte becomes two uppercase digits, high nibble first. The 0x0F mask after the
            // shift drops sign bits, so a byte of 0xAB prints AB.
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    public String Bytes2HexString(byte[] bytes) {
        return bytearrayToHexString(bytes, bytes.length);
    }

    public byte[] hexStringToByte(String hex) {
        // Two characters make each byte, so an odd trailing character is ignored. A pair that is
        // not hex throws NumberFormatException, and FF parses to 255, stored as -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static MediaFormat aacFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(AAC_MIME, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 10 * 1024);
        return format;
    }

    /**
     * Returns a configured encoder that has not been started; the caller must call start() first.
     * Returns null if no encoder exists or configuration fails, and encodeData then does nothing.
     */
    public MediaCodec getMediaEncoder() {
        try {
            MediaCodec encoder = MediaCodec.createEncoderByType(AAC_MIME);
            encoder.configure(aacFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return encoder;
        } catch (Exception e) {
            Log.w("Utils", "no AAC encoder", e);
            return null;
        }
    }

    public MediaCodec getMediaDecoder() {
        try {
            MediaCodec decoder = MediaCodec.createDecoderByType(AAC_MIME);
            MediaFormat format = aacFormat();
            // Input is whole ADTS frames, each with its own header, the same form that encodeData
            // writes.
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            // AudioSpecificConfig: AAC LC, 44100 Hz, mono
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
            decoder.configure(format, null, null, 0);
            return decoder;
        } catch (Exception e) {
            Log.w("Utils", "no AAC decoder", e);
            return null;
        }
    }

    /**
     * 把一段数据送入编解码器的输入缓冲区
     */
    private static void queueInput(MediaCodec codec, byte[] data, int offset, int length) {
        // If no input buffer frees up within TIMEOUT_US (10 ms), the chunk is not queued. A chunk
        // larger than the buffer's capacity makes put throw BufferOverflowException.
        int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
        if (inIndex >= 0) {
            ByteBuffer input = codec.getInputBuffer(inIndex);
            input.clear();
            input.put(data, offset, length);
            // The presentation time is the current monotonic clock in microseconds, not a value
            // derived from the sample count.
            codec.queueInputBuffer(inIndex, 0, length, System.nanoTime() / 1000, 0);
        }
    }

    /**
     * 编码PCM, 每帧加ADTS头写出
     */
    public void encodeData(byte[] pcm, OutputStream out, MediaCodec encoder) throws IOException {
        if (encoder == null) {
            return;
        }
        queueInput(encoder, pcm, 0, pcm.length);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex;
        // the format and buffer changes come before the first output: read on until nothing is ready
        while ((outIndex = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIndex < 0) {
                continue;
            }
            // Codec-config buffers and empty buffers are not written, since each ADTS header
            // already carries the stream settings.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                // A 100-byte AAC frame becomes a 107-byte packet, header first, and the header
                // records the length 107.
                byte[] frame = new byte[info.size + ADTS_HEADER_LENGTH];
                addADTStoPacket(frame, frame.length);
                ByteBuffer output = encoder.getOutputBuffer(outIndex);
                output.position(info.offset);
                output.get(frame, ADTS_HEADER_LENGTH, info.size);
                out.write(frame);
                out.flush();
            }
            // Every dequeued buffer is released, whether it was written or not, so the encoder
            // does not run out of output buffers.
            encoder.releaseOutputBuffer(outIndex, false);
        }
    }

    /**
     * ADTS头: AAC LC, 44100Hz(4), 单声道, 帧长含头, 缓冲满度0x7FF
     */
    private void addADTStoPacket(byte[] packet, int packetLen) {
        int profile = 2;
        int freqIdx = 4;
        int chanCfg = 1;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // The 13-bit packet length is split: 2 bits here, 8 in byte 4 and 3 in byte 5. For 107
        // bytes: byte 2 is 0x50, byte 3 is 0x40, byte 4 is 107>>3, which is 13, and byte 5 is
        // (3<<5)+0x1F, which is 0x7F.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * 解码一帧ADTS AAC, PCM写入AudioTrack
     */
    public void decode(byte[] frame, int offset, int length, MediaCodec decoder, AudioTrack audioTrack) {
        if (decoder == null) {
            return;
        }
        queueInput(decoder, frame, offset, length);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex;
        // the format and buffer changes come before the first output: read on until nothing is ready
        while ((outIndex = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIndex < 0) {
                continue;
            }
            // The PCM is copied out before the buffer is released so the codec can reuse it.
            byte[] pcm = new byte[info.size];
            ByteBuffer output = decoder.getOutputBuffer(outIndex);
            output.position(info.offset);
            output.get(pcm);
            decoder.releaseOutputBuffer(outIndex, false);
            // A null track still drains the decoder, and the PCM is dropped; empty outputs are
            // released without being played.
            if (audioTrack != null && pcm.length > 0) {
                audioTrack.write(pcm, 0, pcm.length);
            }
        }
    }
}
