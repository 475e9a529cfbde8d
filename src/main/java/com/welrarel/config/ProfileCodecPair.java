package com.welrarel.config;

public class ProfileCodecPair
{
    ServerProfile profile;
    CodecInfo codec;
    
    public ProfileCodecPair(final ServerProfile p, final CodecInfo c) {
        this.profile = p;
        this.codec = c;
    }
    
    public ServerProfile getProfile() {
        return this.profile;
    }
    
    public CodecInfo getCodec() {
        return this.codec;
    }
}
