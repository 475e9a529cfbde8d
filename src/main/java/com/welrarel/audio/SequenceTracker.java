package com.welrarel.audio;

public class SequenceTracker
{
    int lastSeq;
    long initialSeq;
    long cycles;
    long expectedSeq;
    long pendingCount;
    
    public SequenceTracker() {
        this.pendingCount = 2L;
    }
    
    public void start(final int seq) {
        this.initialSeq = seq;
        this.lastSeq = seq;
        this.expectedSeq = 65537L;
        this.cycles = 0L;
    }
    
    // Packets are only accepted once enough consecutive sequence numbers have been seen
    public boolean accept(final int seq) {
        boolean accept = true;
        // distance forward modulo 2^16, so a late packet counts as a large step, not a wrap
        final int diff = (seq - this.lastSeq) & 0xFFFF;
        if (this.pendingCount != 0L) {
            if (seq == this.lastSeq + 1) {
                --this.pendingCount;
                this.lastSeq = seq;
                if (this.pendingCount == 0L) {
                    this.start(seq);
                    return accept;
                }
            }
            else {
                this.pendingCount = 1L;
                this.lastSeq = seq;
            }
            accept = false;
        }
        else if (diff == 0) {
            accept = false;
        }
        else if (diff < 3000) {
            if (seq < this.lastSeq) {
                this.cycles += 65536L;
            }
            this.lastSeq = seq;
        }
        else if (diff <= 65436) {
            if (seq == this.expectedSeq) {
                this.start(seq);
            }
            else {
                this.expectedSeq = (seq + 1 & 0xFFFF);
                accept = false;
            }
        }
        return accept;
    }
}
