package com.welrarel.audio;

import com.welrarel.audio2.AppUtil;
import com.welrarel.audio2.Logger;
import com.welrarel.config.ServerProfile;
import com.welrarel.transport.TunnelBase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PacketSender
{
    private byte[] keyBytes;
    private SecretKeySpec cipherKey;
    private byte[] batchBuffer;
    private int batchOffset;
    private int batchCount;
    private int batchSize;
    private int maxBatchSize;
    private int timestamp;
    private int sequence;
    private int lastState;
    private Random random;
    private int counter;
    private byte[] ssrc;
    private final int headerLength;
    private final int clockBase;
    private final int protocolVersion;
    private int packetLength;
    private byte[] lastPacket;
    private byte[] header;
    private DatagramSocket socket;
    private ServerProfile profile;
    private final int channelId;
    private TunnelBase queue;
    
    public PacketSender() {
        this.header = null;
        this.lastPacket = null;
        this.batchSize = 5;
        this.maxBatchSize = 5;
        this.headerLength = 12;
        this.clockBase = AppUtil.getClockBase();
        this.protocolVersion = 6;
        this.profile = null;
        this.channelId = 1;
        this.lastState = -1;
        this.counter = 0;
        this.random = new Random();
        this.sequence = 0;
        this.profile = null;
        final Random r = new Random();
        (this.ssrc = new byte[4])[0] = (byte)r.nextInt(256);
        this.ssrc[1] = (byte)r.nextInt(256);
        this.ssrc[2] = (byte)r.nextInt(256);
        this.ssrc[3] = (byte)r.nextInt(256);
    }
    
    private void sendUdp(final String host, final int port, final byte[] data, final int length) throws UnknownHostException {
        if (this.profile == null) {
            if (this.socket != null) {
                try {
                    this.socket.send(new DatagramPacket(data, length, InetAddress.getByName(host), port));
                }
                catch (Exception ex) {}
            }
        }
        else {
            final DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
            this.queue.send(packet, 145);
        }
    }
    
    // 12-byte RTP-style header: flags, payload type, sequence, timestamp, SSRC
    private byte[] buildHeader(final int packetSize) {
        ++this.sequence;
        if (this.sequence >= 65536) {
            this.sequence = 1;
        }
        this.timestamp = this.sequence * 8 * this.clockBase;
        final byte[] header = new byte[12];
        header[0] = (byte)128;
        if (AudioCodec.getCodecType() == 18) {
            header[1] = 18;
        }
        else if (AudioCodec.getCodecType() == 3) {
            header[1] = 3;
        }
        else if (AudioCodec.getCodecType() == 0) {
            header[1] = 0;
        }
        else if (AudioCodec.getCodecType() == 97) {
            header[1] = 97;
        }
        header[2] = (byte)(this.sequence / 256);
        header[3] = (byte)(this.sequence % 256);
        header[4] = (byte)(this.timestamp / 16777216);
        this.timestamp %= 16777216;
        header[5] = (byte)(this.timestamp / 65536);
        this.timestamp %= 65536;
        header[6] = (byte)(this.timestamp / 256);
        this.timestamp %= 256;
        header[7] = (byte)this.timestamp;
        for (int i = 8; i < 12; ++i) {
            header[i] = this.ssrc[i - 8];
        }
        return header;
    }
    
    // Everything from offset 2 up to the block-aligned length is encrypted; trailing bytes are random padding
    private byte[] buildPacket(final byte[] data, final int dataLength) {
        final int paddedLength = dataLength + 8;
        final int encLength = paddedLength + (16 - paddedLength % 16);
        final int lenLow = dataLength % 256;
        final int lenHigh = dataLength / 256;
        final byte[] packet = new byte[encLength + this.random.nextInt(10) + 5];
        packet[0] = (byte)(this.profile.getVersion() / 256);
        packet[1] = (byte)(this.profile.getVersion() % 256);
        packet[2] = (byte)(this.profile.getSessionId() / 256);
        packet[3] = (byte)(this.profile.getSessionId() % 256);
        packet[4] = (packet[5] = 0);
        packet[6] = (byte)(lenHigh + 96);
        packet[7] = (byte)lenLow;
        System.arraycopy(data, 0, packet, 8, dataLength);
        for (int k = dataLength + 8; k < packet.length; ++k) {
            packet[k] = (byte)this.random.nextInt(256);
        }
        final byte[] encrypted = this.encrypt(packet, 2, encLength);
        System.arraycopy(encrypted, 0, packet, 2, encrypted.length);
        return packet;
    }
    
    private byte[] encrypt(final byte[] data, final int offset, final int length) {
        byte[] result = null;
        try {
            final Cipher cipher = Cipher.getInstance(this.profile.getCipherName());
            cipher.init(Cipher.ENCRYPT_MODE, this.cipherKey);
            result = cipher.doFinal(data, offset, length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    private void resetBatch() {
        this.batchSize = this.maxBatchSize;
        Logger.log("", this.batchSize + "");
        final int size = this.batchSize * (this.clockBase / 20 * AudioCodec.getEncodedFrameSize()) + 13 + this.batchSize + 6;
        int padding = 16 - size % 16;
        this.batchBuffer = new byte[size + padding];
    }
    
    private byte[] buildSpecialHeader(final int packetSize) {
        final byte[] header = this.buildHeader(packetSize);
        header[1] = 101;
        header[8] = 87;
        header[9] = 17;
        header[10] = -65;
        header[11] = -124;
        return header;
    }
    
    public void reset() {
    }
    
    public void setProfile(final ServerProfile profile) {
        this.profile = profile;
        this.setKey(profile.getKey());
        this.maxBatchSize = (int)Math.ceil((double)profile.getWindowSize() / AudioCodec.getEncodedFrameSize());
        this.resetBatch();
        this.batchOffset = (this.batchCount = 0);
    }
    
    public void setQueue(final TunnelBase q) {
        this.queue = q;
    }
    
    public void setSocket(final DatagramSocket socket) {
        this.socket = socket;
    }
    
    public void setKey(final byte[] key) {
        this.keyBytes = key;
        this.cipherKey = new SecretKeySpec(key, new String(new char[0]));
    }
    
    public void send(final byte[] data, final String host, final int port, final boolean is_key_frame) {
        final byte[] packet = new byte[data.length + 12];
        if (is_key_frame) {
            this.header = this.buildSpecialHeader(data.length);
        }
        else {
            this.header = this.buildHeader(data.length);
        }
        for (int i = 0; i < this.header.length; ++i) {
            packet[i] = this.header[i];
        }
        if (is_key_frame) {
            for (int j = 0; j < data.length; ++j) {
                packet[12 + j] = data[j];
            }
        }
        else {
            System.arraycopy(data, 0, packet, 12, data.length);
        }
        this.lastPacket = packet;
        this.packetLength = this.header.length + data.length;
        try {
            this.sendUdp(host, port, packet, this.header.length + data.length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void sendBatched(final byte[] data, final String host, final int port, final boolean is_key_frame) {
        if (is_key_frame) {
            this.header = this.buildSpecialHeader(data.length);
            this.batchOffset = (this.batchCount = 0);
        }
        else {
            this.header = this.buildHeader(data.length);
        }
        if (this.batchCount == 0) {
            this.batchBuffer[this.batchOffset++] = (byte)this.batchCount;
            this.batchBuffer[this.batchOffset++] = (byte)data.length;
            for (int i = 0; i < this.header.length; ++i) {
                this.batchBuffer[this.batchOffset + i] = this.header[i];
            }
            this.batchOffset += this.header.length;
            for (int i = 0; i < data.length; ++i) {
                this.batchBuffer[this.batchOffset + i] = data[i];
            }
            this.batchOffset += data.length;
        }
        else {
            this.batchBuffer[this.batchOffset++] = (byte)data.length;
            System.arraycopy(data, 0, this.batchBuffer, this.batchOffset, data.length);
            this.batchOffset += data.length;
        }
        ++this.batchCount;
        if (this.batchCount >= this.batchSize || is_key_frame) {
            if (is_key_frame) {
                this.batchBuffer[0] = 1;
            }
            else {
                this.batchBuffer[0] = (byte)this.batchCount;
            }
            final byte[] packet = this.buildPacket(this.batchBuffer, this.batchOffset);
            try {
                this.sendUdp(host, port, packet, packet.length);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            this.batchOffset = (this.batchCount = 0);
        }
    }
}
