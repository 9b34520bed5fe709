package qhs.codec;

public class Pkcs7Padding extends BaseIntCodec{
    @Override
    public void encode(byte[] script_data, int offset)
    {
        checkIndex(script_data,offset);
        byte pad=(byte)(script_data.length-offset);
        for(int c=offset;c<script_data.length;c++)
        {
            script_data[c]=pad;
        }
    }
    
    @Override
    public int decode(byte[] script_data)
    {
        checkLength(script_data);
        int pad=((int)script_data[script_data.length-1])&255;
        if(pad==0||pad>script_data.length)
        {
            throw new IllegalArgumentException("1.");
        }
        for(int c=script_data.length-pad;c<script_data.length;c++)
        {
            if(script_data[c]!=(byte)pad)
            {
                throw new IllegalArgumentException("2.");
            }
        }
        return script_data.length-pad;
    }
}
