package com.welrarel.config;

public class CodecInfo
{
    private String codecName;
    private String formatName;
    private int sampleRate;
    private int bitsPerSample;
    private int channels;
    private int frameSize;
    
    public int getSampleRate() {
        return this.sampleRate;
    }
    
    public void setSampleRate(final int rate) {
        this.sampleRate = rate;
    }
    
    public void setCodecName(final String name) {
        this.codecName = name;
    }
    
    public int getFrameSize() {
        return this.frameSize;
    }
    
    public void setChannels(final int ch) {
        this.channels = ch;
    }
    
    public void setFormatName(final String name) {
        this.formatName = name;
    }
    
    public void setBitsPerSample(final int bits) {
        this.bitsPerSample = bits;
    }
    
    public void setFrameSize(final int size) {
        this.frameSize = size;
    }
    
    @Override
    protected void finalize() {
    }
}
