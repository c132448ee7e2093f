/*
 * Screens 16-bit PCM frames for speech-like content and applies a gain to them in place. Each call
 * measures mean energy and counts near-clipping samples. For loud frames it also finds the peak
 * normalized autocorrelation over a lag range derived from windowSize. A clipped or strongly
 * periodic frame adds its length to a running reject count, and any other frame subtracts it. Once
 * the count reaches 30% of windowSize, the frame is zeroed and false is returned. The count
 * persists across calls, so one instance should receive frames of one stream in order.
 */
package com.lanvevio.jiplus;

import java.util.Arrays;

final class SpeechGate{
    /**
     * Sets both the lag range and the reject threshold; for 48000 the lags are 8 to 73 and the
     * threshold is 14400.
     */
    private final int windowSize;
    // Running count of samples from clipped or strongly periodic frames
    private int rejectCount;

    SpeechGate(int windowSize){
        this.windowSize=windowSize;
    }

    boolean process(short[]data,int length,float gain){
        if(length<=0)return true;

        double energy=0;
        int saturated=0;
        for(int index=0;index<length;index++){
            double value=data[index]/32768.0;
            energy+=value*value;
            if(Math.abs(data[index])>30000)saturated++;
        }
        energy/=length;

        double speech=0;
        // Mean square above 0.015 is an RMS level of about 0.12 of full scale; quieter frames keep
        // speech at 0 and are never rejected as periodic.
        if(energy>0.015){
            // Peak normalized autocorrelation over the lag range windowSize/6000 .. windowSize/650
            for(int frequency=windowSize/6000;frequency<=windowSize/650;frequency++){
                double first=0;
                double second=0;
                double match=0;
                for(int index=frequency;index<length;index++){
                    double current=data[index]/32768.0;
                    double voiced=data[index-frequency]/32768.0;
                    match+=current*voiced;
                    first+=current*current;
                    second+=voiced*voiced;
                }
                if(first>0&&second>0)speech=Math.max(speech,match/Math.sqrt(first*second));
            }
        }

        // For a 1200-sample frame, up to 100 saturated samples are tolerated. Accepted frames
        // drain the count by their length, floored at zero.
        rejectCount=saturated<=length/12&&!(speech>0.96)
                ?Math.max(0,rejectCount-length)
                :rejectCount+length;
        // Gain is applied after the analysis, so detection always sees the unscaled input.
        // Rounding is clamped to the short range, so loud samples saturate instead of wrapping.
        float actualGain=Math.max(0,Math.min(3,gain));
        for(int index=0;index<length;index++){
            data[index]=(short)Math.max(-32768,Math.min(32767,Math.round(data[index]*actualGain)));
        }

        if(rejectCount>=windowSize*3/10){
            Arrays.fill(data,0,length,(short)0);
            return false;
        }
        return true;
    }

    boolean processWithGainPercent(short[]data,int length,int gainPercent){
        int clampedGainPercent=Math.max(0,Math.min(300,gainPercent));
        return process(data,length,clampedGainPercent/100f);
    }
}
