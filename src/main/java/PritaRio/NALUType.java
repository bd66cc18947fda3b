/*
 * Maps the type field of an H.264 NAL unit header to a named constant. H264Decoder.Decode masks
 * the byte after a start code with 31, passes the result to fromInt, and acts only on SPS, PPS,
 * IDR and CodeSlice.
 */
package PritaRio;

public enum NALUType{
    Undefined,
    CodeSlice,
    DataPartitionA,
    DataPartitionB,
    DataPartitionC,
    IDR,
    SEI,
    SPS,
    PPS,
    AccessUnitDelimiter,
    EndOfSequence,
    EndOfStream,
    FilterData;

    public static NALUType fromInt(int i)
    {
        switch (i)
        {
            case 0:
                return NALUType.Undefined;
            case 1:
                return NALUType.CodeSlice;
            case 2:
                return NALUType.DataPartitionA;
            case 3:
                return NALUType.DataPartitionB;
            case 4:
                return NALUType.DataPartitionC;
            case 5:
                return NALUType.IDR;
            case 6:
                return NALUType.SEI;
            case 7:
                return NALUType.SPS;
            case 8:
                return NALUType.PPS;
            case 9:
                return NALUType.AccessUnitDelimiter;
            case 10:
                return NALUType.EndOfSequence;
            case 11:
                return NALUType.EndOfStream;
            case 12:
                return NALUType.FilterData;
        }
        // Values outside 0 to 12 fall through to null rather than Undefined; with the five-bit
        // mask these are 13 to 31.
        return null;
    }
}
