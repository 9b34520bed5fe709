/*
 * Groups a byte stream into blocks of blockSize bytes and runs each full block through a
 * subclass's encryptBlock or decryptBlock, which read inputBuffer and leave their result in
 * outputBuffer. The update variants and processBytes emit only whole blocks and keep the remainder
 * in inputBuffer, counted by bufferOffset. The doFinal variants, finalInto and processChecked
 * flush what is left through finalEncrypt or finalDecrypt, which add or strip padding and then
 * reset the buffer state. The key reaches the cipher only through init, and each rejected argument
 * stores a numeric code in errorLocation before the exception is thrown.
 */
package qhs.codec;

import app.core.CertificateInfo;
import app.core.KeyExchange;
import app.core.IvSpec;

/**
 * Subclasses supply the per-block transform and the key and IV initialisers, and they share the
 * buffers and blockSize declared here.
 */
public abstract class BlockModeCipher
{
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;
    
    /**
     * Number of bytes waiting in inputBuffer, from 0 to blockSize. It stays at blockSize only when
     * a decryption block is held back for padding removal.
     */
    private int bufferOffset = 0;
    protected final byte[] inputBuffer;
    protected final byte[] outputBuffer;
    
    /**
     * Taken from cipher.getKeySize(), and it sizes both buffers and every output-length
     * calculation below.
     */
    protected final int blockSize;
    protected final KeyExchange cipher;
    
    /**
     * Null means no padding. Encryption then needs a block-aligned total, and decryption keeps
     * every byte of the last block.
     */
    private final BlockPadding padding;
    
    /**
     * Defaults to encryption until init is called. reset does not touch it, so after a final call
     * the instance keeps working in the same direction.
     */
    private int direction = ENCRYPT_MODE;
    /**
     * Set once encryption has pushed input through processBytes, so a final call still emits the
     * padding block even when nothing is left in the buffer.
     */
    private boolean hasProcessedInput = false;
    /**
     * Codes are grouped by where the check sits: 2000s init, 3000s input range, 4000s output
     * range, 5000 update, 6000 processBytes capacity, 7000 doFinalWith, 8000s finalInto, 9000s
     * finalEncrypt and 10000s finalDecrypt. Success never clears the value.
     */
    protected int errorLocation = 0;
    
    /**
     * Leaves the cipher and buffers null and blockSize zero, so any method that touches the
     * buffers or the cipher needs an instance built by the two-argument constructor.
     */
    protected BlockModeCipher()
    {
        cipher = null;
        padding = null;
        inputBuffer = null;
        outputBuffer = null;
        
        blockSize = 0;
    }
    
    public BlockModeCipher(KeyExchange cipher, BlockPadding padding)
    {
        if(cipher == null) throw new IllegalArgumentException("1.");
        
        this.cipher = cipher;
        this.padding = padding;
        
        blockSize = cipher.getKeySize();
        inputBuffer = new byte[blockSize];
        outputBuffer = new byte[blockSize];
    }
    
    /**
     * Reads the size from the cipher on every call instead of returning the stored field.
     */
    public int getBlockSize()
    {
        return cipher.getKeySize();
    }
    
    public void setErrorLocation(final int location)
    {
        errorLocation = location;
    }
    
    public int getErrorLocation()
    {
        return errorLocation;
    }
    
    /**
     * Empty hook that reset calls before it clears the buffer state, so subclasses can restore
     * their own per-stream state.
     */
    protected void onReset()
    {
    }
    
    private void reset()
    {
        onReset();
        
        hasProcessedInput = false;
        bufferOffset = 0;
    }
    
    /**
     * Checks the arguments, drops any buffered bytes from an earlier stream, and only then stores
     * the direction and passes the key to the cipher. An invalid argument therefore leaves the
     * previous state unchanged.
     */
    protected void init(final int direction, final CertificateInfo certificate)
    {
        if(direction != ENCRYPT_MODE && direction != DECRYPT_MODE)
        {
            errorLocation = 2000;
            throw new IllegalArgumentException("1.");
        }
        if(certificate == null)
        {
            errorLocation = 2001;
            throw new IllegalArgumentException("2.");
        }
        // Only SymmetricKey instances are accepted.
        if((certificate instanceof SymmetricKey) == false)
        {
            errorLocation = 2002;
            throw new IllegalArgumentException("3.");
        }
        
        hasProcessedInput = false;
        bufferOffset = 0;
        
        this.direction = direction;
        cipher.setCertificate(direction, certificate);
    }
    
    public abstract void initKey(final int direction, final CertificateInfo key);
    
    public abstract void initKeyIv(final int direction, final CertificateInfo key, final IvSpec iv);
    
    public abstract void initKeyIvRandom(final int direction, final CertificateInfo key, final IvSpec iv, final RandomPool random);
    
    public abstract void initKeyRandom(final int direction, final CertificateInfo key, final RandomPool random);
    
    /**
     * Returns the caller's ByteBlob bytes when an IV is given, and they must be exactly ivSize
     * long. With a null IV it returns ivSize fresh bytes from a new RandomPool.
     */
    protected static byte[] resolveIv(final IvSpec iv, final int ivSize)
    {
        if(ivSize <= 0) throw new IllegalArgumentException("1.");
        if(iv != null)
        {
            if((iv instanceof ByteBlob) == false)
            {
                throw new IllegalArgumentException("2.");
            }
            byte[] bytes = ((ByteBlob)iv).getBytes();
            if(bytes.length != ivSize)
            {
                throw new IllegalArgumentException("3.");
            }
            return bytes;
        }
        RandomPool random = new RandomPool();
        return random.randomBytes(ivSize);
    }
    
    protected abstract void encryptBlock() throws Throwable;
    
    protected abstract void decryptBlock() throws Throwable;
    
    /**
     * Appends to inputBuffer without bounds checks. Callers use it only when bufferOffset plus
     * length is below blockSize, so the data always fits.
     */
    private void bufferInput(final byte[] input, int offset, final int length)
    {
        for(int i = 0; i < length; ++i)
        {
            inputBuffer[bufferOffset++] = input[offset++];
        }
    }
    
    /**
     * Accepts an offset equal to input.length only when length is zero, because the
     * remaining-length check is skipped for zero lengths.
     */
    private void checkInput(final byte[] input, final int offset, final int length)
    {
        if(input == null)
        {
            errorLocation = 3000;
            throw new IllegalArgumentException("1.");
        }
        if(offset < 0)
        {
            errorLocation = 3001;
            throw new IllegalArgumentException("2.");
        }
        if(offset > input.length)
        {
            errorLocation = 3002;
            throw new IllegalArgumentException("3.");
        }
        if(length < 0)
        {
            errorLocation = 3003;
            throw new IllegalArgumentException("4.");
        }
        if(length != 0 && input.length - offset < length)
        {
            errorLocation = 3004;
            throw new IllegalArgumentException("5.");
        }
    }
    
    private void checkInputAndOutput(final byte[] input, final int offset, final int length, final byte[] output, final int outOffset)
    {
        checkInput(input, offset, length);
        if(output == null)
        {
            errorLocation = 4000;
            throw new IllegalArgumentException("1.");
        }
        if(outOffset < 0)
        {
            errorLocation = 4001;
            throw new IllegalArgumentException("2.");
        }
        // outOffset must point inside output, so an empty output array is rejected even when
        // nothing would be written.
        if(outOffset >= output.length)
        {
            errorLocation = 4002;
            throw new IllegalArgumentException("3.");
        }
    }
    
    /**
     * Checks for null itself because checkInput is not called here.
     */
    public byte[] update(final byte[] input) throws Throwable
    {
        if(input == null)
        {
            errorLocation = 5000;
            throw new IllegalArgumentException("1.");
        }
        if(input.length == 0)
        {
            return new byte[0];
        }
        // Example with blockSize 16, 5 bytes buffered and 40 new bytes: max is 45, so the output
        // holds 32 bytes. Decryption with padding may write fewer bytes, so copyOf trims the
        // result to the count processBytes returns.
        int max = bufferOffset + input.length;
        if(max < blockSize)
        {
            bufferInput(input, 0, input.length);
            return new byte[0];
        }
        byte[] output = new byte[max / blockSize * blockSize];
        return java.util.Arrays.copyOf(output, processBytes(input, 0, input.length, output, 0));
    }
    
    /**
     * Same as update but for a slice of input, and checkInput validates the bounds.
     */
    public byte[] updateRange(final byte[] input, final int offset, final int length) throws Throwable
    {
        checkInput(input, offset, length);
        if(length == 0)
        {
            return new byte[0];
        }
        int max = bufferOffset + length;
        if(max < blockSize)
        {
            bufferInput(input, offset, length);
            return new byte[0];
        }
        byte[] output = new byte[max / blockSize * blockSize];
        return java.util.Arrays.copyOf(output, processBytes(input, offset, length, output, 0));
    }
    
    /**
     * Writes from the start of output.
     */
    public int processInto(final byte[] input, final int offset, final int length, final byte[] output) throws Throwable
    {
        return processBytes(input, offset, length, output, 0);
    }
    
    public int processBytes(final byte[] input, final int offset, final int length, final byte[] output, final int outOffset) throws Throwable
    {
        checkInputAndOutput(input, offset, length, output, outOffset);
        
        //input还是无法形成一个block, 意思是input加上buffer内的数据无法形成一个block, 把input的内容直接add进inputBuffer
        if(length == 0)
        {
            return 0;
        }
        // Example with blockSize 16, 5 bytes buffered and length 27: max is 32, so amount is 2 and
        // output needs 32 free bytes. That is an upper bound, since padded decryption holds the
        // second block back.
        int max = bufferOffset + length;
        if(max < blockSize)
        {
            for(int i = 0; i < length; ++i)
            {
                inputBuffer[bufferOffset++] = input[offset + i];
            }
            return 0;
        }
        
        int amount = max / blockSize;
        if(blockSize * amount > output.length - outOffset)
        {
            errorLocation = 6000;
            throw new IllegalArgumentException("1.");
        }
        
        int inIndex = offset, inLimit = offset + length;
        int outIndex = outOffset;
        
        // Each pass tops up inputBuffer from input and transforms the block once it is full. The
        // loop ends when input runs out before the buffer fills, or when a full block is being
        // held for doFinal.
        while(true)
        {
            while(bufferOffset < blockSize && inIndex < inLimit)
            {
                inputBuffer[bufferOffset++] = input[inIndex++];
            }
            // 有填充的解密保留最后一个块，由doFinal去掉填充
            if(bufferOffset == blockSize && (direction == ENCRYPT_MODE || padding == null || inIndex < inLimit))
            {
                if(direction == ENCRYPT_MODE)
                {
                    encryptBlock();
                }
                else
                {
                    decryptBlock();
                }
                
                for(int i = 0; i < blockSize; ++i)
                {
                    output[outIndex++] = outputBuffer[i];
                }
                
                // Clearing the offset here marks the block as consumed before the next refill.
                bufferOffset = 0;
            }
            else
            {
                break;
            }
        }
        // Only encryption records this, because decryption in doFinal relies on bufferOffset
        // alone.
        if(direction == ENCRYPT_MODE)
        {
            hasProcessedInput = true;
        }
        return outIndex - outOffset;
    }
    
    /**
     * Flushes only buffered bytes. The output gets one block more than the whole blocks buffered:
     * for example 5 buffered bytes give 16 and 16 give 32, which covers the extra padding block.
     */
    public byte[] doFinal() throws Throwable
    {
        final int totalLength = bufferOffset;
        
        byte[] output = null;
        byte[] result = null;
        
        int outLength = 0;
        
        if(direction == ENCRYPT_MODE)
        {
            if(totalLength != 0 || hasProcessedInput)
            {
                output = new byte[(totalLength / blockSize + 1) * blockSize];
                outLength = finalEncrypt(null, 0, 0, output, 0);
            }
            else
            {
                return new byte[0];
            }
        }
        else
        {
            // Decryption with nothing buffered returns empty and leaves the state as it is,
            // because reset only runs inside finalDecrypt.
            if(totalLength != 0)
            {
                output = new byte[(totalLength / blockSize + 1) * blockSize];
                outLength = finalDecrypt(null, 0, 0, output, 0);
            }
            else
            {
                return new byte[0];
            }
        }
        
        result = new byte[outLength];
        for(int i = 0; i < outLength; ++i)
        {
            result[i] = output[i];
        }
        
        return result;
    }
    
    /**
     * Finishes with input appended to the buffered bytes and sizes the output by the same
     * one-extra-block rule as doFinal.
     */
    public byte[] doFinalWith(final byte[] input) throws Throwable
    {
        if(input == null)
        {
            errorLocation = 7000;
            throw new IllegalArgumentException("1.");
        }
        
        final int totalLength = input.length + bufferOffset;
        int outSize = (totalLength / blockSize + 1) * blockSize;
        int outLength = 0;
        
        byte[] output = null;
        byte[] result = null;
        
        if(direction == ENCRYPT_MODE)
        {
            if(totalLength != 0 || hasProcessedInput)
            {
                output = new byte[outSize];
                outLength = finalEncrypt(input, 0, input.length, output, 0);
            }
            else
            {
                return new byte[0];
            }
        }
        else
        {
            if(totalLength != 0)
            {
                output = new byte[outSize];
                outLength = finalDecrypt(input, 0, input.length, output, 0);
            }
            else
            {
                return new byte[0];
            }
        }
        
        result = new byte[outLength];
        for(int i = 0; i < outLength; ++i)
        {
            result[i] = output[i];
        }
        
        return result;
    }
    
    /**
     * Same as doFinal but writes into the caller's array at outOffset and returns the number of
     * bytes written. finalEncrypt or finalDecrypt check the capacity.
     */
    public int finalInto(final byte[] output, final int outOffset) throws Throwable
    {
        if(output == null)
        {
            errorLocation = 8000;
            throw new IllegalArgumentException("1.");
        }
        if(outOffset < 0)
        {
            errorLocation = 8001;
            throw new IllegalArgumentException("2.");
        }
        if(outOffset >= output.length)
        {
            errorLocation = 8002;
            throw new IllegalArgumentException("3.");
        }
        
        if(direction == ENCRYPT_MODE)
        {
            if(bufferOffset != 0 || hasProcessedInput)
            {
                return finalEncrypt(null, 0, 0, output, outOffset);
            }
            else
            {
                return 0;
            }
        }
        else
        {
            if(bufferOffset != 0)
            {
                return finalDecrypt(null, 0, 0, output, outOffset);
            }
            else
            {
                return 0;
            }
        }
    }
    
    /**
     * Slice form of doFinalWith. checkInput validates the range, so a null input throws here
     * before finalEncrypt or finalDecrypt can see it.
     */
    public byte[] doFinalRange(final byte[] input, final int offset, final int length) throws Throwable
    {
        checkInput(input, offset, length);
        
        final int totalLength = bufferOffset + length;
        int outSize = (totalLength / blockSize + 1) * blockSize;
        int outLength = 0;
        
        byte[] output = null;
        byte[] result = null;
        
        if(direction == ENCRYPT_MODE)
        {
            if(totalLength != 0 || hasProcessedInput)
            {
                output = new byte[outSize];
                outLength = finalEncrypt(input, offset, length, output, 0);
            }
            else
            {
                return new byte[0];
            }
        }
        else
        {
            if(totalLength != 0)
            {
                output = new byte[outSize];
                outLength = finalDecrypt(input, offset, length, output, 0);
            }
            else
            {
                return new byte[0];
            }
        }
        
        result = new byte[outLength];
        for(int i = 0; i < outLength; ++i)
        {
            result[i] = output[i];
        }
        
        return result;
    }
    
    /**
     * Finishing call that writes from the start of output.
     */
    public int processSafe(final byte[] input, final int offset, final int length, final byte[] output) throws Throwable
    {
        return processChecked(input, offset, length, output, 0);
    }
    
    /**
     * Without padding the total must be block-aligned. With padding it always adds one more block
     * after the full blocks, even when the data is already aligned.
     */
    private int finalEncrypt(final byte[] input, final int offset, final int length, final byte[] output, final int outOffset) throws Throwable
    {
        if(padding == null && (bufferOffset + length) % blockSize != 0)
        {
            errorLocation = 9000;
            throw new IllegalArgumentException("1.");
        }
        
        // Example with blockSize 16, 5 bytes buffered, length 27 and padding: 32/16 + 1 gives 3
        // blocks, so 48 bytes must fit after outOffset.
        if(((bufferOffset + length) / blockSize + ((padding != null) ? 1 : 0)) * blockSize > (output.length - outOffset))
        {
            errorLocation = 9001;
            throw new IllegalArgumentException("2.");
        }
        
        int outIndex = outOffset;
        
        if(input != null)
        {
            int inIndex = 0;
            while(inIndex < length)
            {
                while(bufferOffset < blockSize && inIndex < length)
                {
                    inputBuffer[bufferOffset++] = input[offset + inIndex++];
                }
                
                // A partial tail stays in inputBuffer for the padding step, or, when there is no
                // padding, the alignment check above has already ruled it out.
                if(bufferOffset != blockSize)
                {
                    break;
                }
                
                encryptBlock();
                
                for(int i = 0; i < blockSize; ++i)
                {
                    output[outIndex++] = outputBuffer[i];
                }
                
                bufferOffset = 0;
            }
        }
        
        if(padding != null)
        {
            // padding.pad gets the buffer with bufferOffset bytes filled, and the block after it
            // is encrypted as the final output block.
            padding.pad(inputBuffer, bufferOffset);
            
            encryptBlock();
            
            for(int i = 0; i < blockSize; ++i)
            {
                output[outIndex++] = outputBuffer[i];
            }
        }
        
        // Clears bufferOffset and hasProcessedInput, and calls onReset, so the next bytes start a
        // new stream in the same direction.
        reset();
        
        return outIndex - outOffset;
    }
    
    /**
     * Every block except the last is copied out as soon as it is decrypted. The last one stays in
     * outputBuffer so the padding can be stripped from it.
     */
    private int finalDecrypt(final byte[] input, final int offset, final int length, final byte[] output, final int outOffset) throws Throwable
    {
        if((bufferOffset + length) % blockSize != 0)
        {
            errorLocation = 10001;
            throw new IllegalArgumentException("1.");
        }
        
        int outIndex = outOffset;
        
        // Example: processBytes held back 16 bytes and length is 16. The first block is already
        // full, so it is decrypted and copied. The next 16 bytes fill and decrypt the second
        // block, and because inIndex has reached length the loop stops with that block still in
        // outputBuffer.
        if(input != null || bufferOffset == blockSize)
        {
            int inIndex = 0;
            while(true)
            {
                while(bufferOffset < blockSize)
                {
                    inputBuffer[bufferOffset++] = input[offset + inIndex++];
                }
                
                decryptBlock();
                
                bufferOffset = 0;
                
                if(inIndex >= length)
                {
                    break;
                }
                else
                {
                    for(int i = 0; i < blockSize; ++i)
                    {
                        if(outIndex >= output.length)
                        {
                            errorLocation = 10002;
                            throw new IllegalArgumentException("2.");
                        }
                        
                        output[outIndex++] = outputBuffer[i];
                    }
                }
            }
        }
        
        // With padding, the value from decode is taken as the number of leading bytes of the last
        // block to keep. Without padding the whole block is kept.
        int fieldCount = (padding != null) ? padding.decode(outputBuffer) : outputBuffer.length;
        
        for(int i = 0; i < fieldCount; ++i)
        {
            if(outIndex >= output.length)
            {
                errorLocation = 10003;
                throw new IllegalArgumentException("3.");
            }
            output[outIndex++] = outputBuffer[i];
        }
        
        // Resets the stream only after all output has been written, so an exception above leaves
        // bufferOffset as the loop left it.
        reset();
        
        return outIndex - outOffset;
    }
    
    // Processes the input and finishes the operation, applying or removing the padding.
    public int processChecked(final byte[] input, final int offset, final int length, final byte[] output, final int outOffset) throws Throwable
    {
        // Unlike processBytes, this call finishes the stream: it feeds the input and flushes the
        // padded or unpadded last block in one step, returning the total bytes written at
        // outOffset.
        checkInputAndOutput(input, offset, length, output, outOffset);
        
        if(direction == ENCRYPT_MODE)
        {
            // An encryption that has seen no bytes at all writes nothing and skips reset.
            if(length == 0 && bufferOffset == 0 && !hasProcessedInput)
            {
                return 0;
            }
            else
            {
                return finalEncrypt(input, offset, length, output, outOffset);
            }
        }
        else
        {
            if(length == 0 && bufferOffset == 0)
            {
                return 0;
            }
            else
            {
                return finalDecrypt(input, offset, length, output, outOffset);
            }
        }
    }
}
