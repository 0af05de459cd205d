package rsync;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.CacheCapacityException;
import com.velronia.syncrify.client.ClientException;
import app.util.ByteCodec;
import app.util.Md5Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Remember that block numbers are zero-based.
 * 
 */

public class RsyncUtils
{
    /**
     * Builds block signatures, matches a client file against them, and writes and applies the
     * resulting delta. Block numbers are zero-based.
     */
    private BlockDiffReceiver       progressMonitor   = null;

    private boolean                 adlerZeroExhausted = false;


    private boolean bytesEqual(byte[] source, byte[] target)
    {
        // Used for 16-byte MD5 digests; arrays of different length never match.
        if(source.length != target.length)
            return false;

        for(int i = 0; i < source.length; i++)
            if(source[i] != target[i])
                return false;

        return true;
    }

    /**
     * Returns the block signature for all blocks of the given file.
     * 
     * @param inputFile
     *            The file to split into blocks
     * @param blockSizeInBytes
     *            The size of each block
     */
    public FileBlock[] generateChecksums(File inputFile, int blockSizeInBytes) throws IOException
    {
        long fileLength = inputFile.length();
        int totalBlocks = countBlocks(fileLength, blockSizeInBytes);

        // The buffer reserves 20 bytes per block, so 1000 blocks reserve 20,000. The serialized
        // bytes are dropped and only the FileBlock array is returned.
        ByteArrayOutputStream memoryBuffer = new ByteArrayOutputStream(totalBlocks * 20);
        return generateChecksumsTo(memoryBuffer, inputFile, blockSizeInBytes);
    }

    public FileBlock[] generateChecksumsTo(OutputStream output, File inputFile, int blockSizeInBytes) throws IOException
    {

        long fileLength = inputFile.length();
        int totalBlocks = countBlocks(fileLength, blockSizeInBytes);

        // Output layout: the 4-byte block count, then each block's 4-byte Adler and 16-byte MD5,
        // 20 bytes per block. readChecksums reads this same layout.
        output.write(ByteCodec.toBytes(totalBlocks));

        FileBlock[] blocks = new FileBlock[totalBlocks];
        for(int i = 0; i < totalBlocks; i++)
            blocks[i] = new FileBlock();

        long startTime = System.currentTimeMillis();

        InputStream input = new BufferedInputStream(new FileInputStream(inputFile));
        byte[] oneBlock = new byte[blockSizeInBytes];
        RollingAdler adler = new RollingAdler();
        MessageDigest md5;

        try
        {
            md5 = java.security.MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            LoggingFW.log(30000, this, "MD5 algorithm was NOT found, which is weird.");
            md5 = null;
        }

        int bytesRead;
        int currentIndex = 0;
        try
        {
            do
            {
                bytesRead = input.read(oneBlock);
                // An empty file, or a length that is an exact multiple of the block size, ends
                // here. This keeps the count in step with countBlocks.
                if(bytesRead == -1)
                    break;

                if(bytesRead < blockSizeInBytes)
                { // last block short
                    // md5.update hashes the whole array, so the short tail needs an array of its
                    // own; the Adler is given bytesRead explicitly. A short read also ends the
                    // loop, since the while test requires a full block.
                    byte[] lastBlock = new byte[bytesRead];
                    System.arraycopy(oneBlock, 0, lastBlock, 0, bytesRead);
                    oneBlock = lastBlock;
                }

                adler.reset();
                adler.update(oneBlock, 0, bytesRead);
                int oneAdler = adler.getValue();
                output.write(ByteCodec.toBytes(oneAdler));
                blocks[currentIndex].rollingChecksum = oneAdler;

                md5.reset();
                md5.update(oneBlock);
                byte[] oneMd5 = md5.digest();
                output.write(oneMd5);
                // This copies into the FileBlock's existing strongChecksum array, which must
                // already have room for 16 bytes.
                System.arraycopy(oneMd5, 0, blocks[currentIndex].strongChecksum, 0, 16);

                currentIndex++;
            }
            while(bytesRead >= blockSizeInBytes);
        }
        catch(IOException e)
        {
            throw e;
        }
        finally
        {
            input.close();
        }

        if(LoggingFW.isDebugEnabled("ChecksumUtils"))
        {
            long endTime = System.currentTimeMillis();
            LoggingFW.log(10000, "ChecksumUtils",
                          "Matching for " + inputFile + " finished in " + (endTime - startTime));
        }
        return blocks;
    }

    private List<Integer> buildClientServerMapping(List<BlockHashHolder> holders)
    {

        // The result is indexed by client block and holds the server block index, -1 where none.
        // It starts with one -1 per holder.
        List<Integer> clientServerBlocks = new ArrayList<>(holders.size());

        for(int i = 0; i < holders.size(); i++)
            clientServerBlocks.add(new Integer(-1));

        for(int i = 0; i < holders.size(); i++)
        {
            int clientBlockIndex = holders.get(i).clientBlockIndex;
            int serverBlockIndex = holders.get(i).serverBlockIndex;

            if(holders.get(i).clientBlockIndex >= clientServerBlocks.size())
            {
                // A client index past the end grows the list with -1 padding, placing the server
                // index in the last new slot. With size 3 and client index 5, this adds -1, -1,
                // then the server index at 5.
                int blocksNeededToAdd = holders.get(i).clientBlockIndex - clientServerBlocks.size() + 1;
                for(int j = 0; j < blocksNeededToAdd; j++)
                {
                    if(clientServerBlocks.size() == holders.get(i).clientBlockIndex)
                    {
                        clientServerBlocks.add(new Integer(holders.get(i).serverBlockIndex));
                    }
                    else
                    {
                        clientServerBlocks.add(new Integer(-1));
                    }
                }

                LoggingFW.log(10000, "ChecksumUtils", "The new file on the client is much larger than the server. clientBlockIndex = " + holders.get(i).clientBlockIndex + " and size = " + holders.size());

            }
            else
            {
                //just in case the block is not matched
                if(holders.get(i).clientBlockIndex >= 0)
                    clientServerBlocks.set(holders.get(i).clientBlockIndex, new Integer(holders.get(i).serverBlockIndex));

                // The Integer is unboxed, so values are compared. A later holder with the same
                // client index overwrites an earlier one.
                if(
                    clientBlockIndex >= 0 &&
                    clientServerBlocks.get(clientBlockIndex) != serverBlockIndex)
                {
                    LoggingFW.log(30000, this,
                                  "ALARM, ALARM, ALARM... Inside createClientServerBlockMappings method.");
                }
            }
        }

        return clientServerBlocks;
    }

    private BlockHashHolder createHolder(FileBlock[] blocks, int i)
    {
        BlockHashHolder oneHolder = new BlockHashHolder();

        oneHolder.serverBlockIndex = i;
        // strongHash refers to the block's own array, not a copy.
        oneHolder.strongHash = blocks[i].strongChecksum;

        return oneHolder;
    }

    /**
     * Returns a List of all (BlockHashHolder) objects, filtered behavior based on the blockType argument.
     * 
     * @param hashedBlocks
     *            Map of Adler checksums to the BlockHashHolder objects that share them.
     * @param blockType
     *            Determines if all blocks (3) are returned OR only matched (1) or only un-matched (2) blocks are returned.
     */
    public List<BlockHashHolder> selectHolders(Map<Integer, List<BlockHashHolder>> hashedBlocks, byte blockType)
    {

        Iterator<List<BlockHashHolder>> values = hashedBlocks.values().iterator();
        List<BlockHashHolder> result = new ArrayList<>(100);

        while(values.hasNext())
        {
            List<BlockHashHolder> holders = values.next();

            for(int i = 0; i < holders.size(); i++)
            {
                // Type 3 selects all holders, 1 only matched and 2 only unmatched. Any other value
                // returns an empty list.
                if(blockType == 3 || (blockType == 1 && holders.get(i).matched))
                {
                    result.add(holders.get(i));
                }
                else if(blockType == 2 && !holders.get(i).matched)
                {
                    result.add(holders.get(i));
                }
            }
        }

        // HashMap value order is unspecified, so the result is sorted by BlockHashHolder's own
        // ordering.
        Collections.sort(result);

        return result;
    }

    /**
     * Map (BlockHashHolder) keys are generated from Adler32 checksum object. This is the "lookup" phase
     * of the deltafication process.
     * 
     * @param blocks
     *            The block signatures to index
     */
    public Map<Integer, List<BlockHashHolder>> indexBlocksByAdler(FileBlock[] blocks)
    {

        //we expect the number of unique Adler Numbers to be at least the 90% of the blocks
        int totalBlocks = blocks.length;
        // The capacity is only a hint: the full count under 100 blocks, else 90%, so 1000 blocks
        // give 900.
        int ninetyPercentLength = (totalBlocks < 100) ? totalBlocks : (totalBlocks * 90) / 100;
        HashMap<Integer, List<BlockHashHolder>> theMap =
                new HashMap<>(ninetyPercentLength);

        for(int i = 0; i < totalBlocks; i++)
        {
            List<BlockHashHolder> md5Holders = theMap.get(new Integer(blocks[i].rollingChecksum));
            BlockHashHolder oneHolder = createHolder(blocks, i);

            if(md5Holders == null)
            {
                md5Holders = new ArrayList<>(10);
                theMap.put(new Integer(blocks[i].rollingChecksum), md5Holders);
            }

            // Blocks sharing an Adler value share one list in block order, and the MD5 decides
            // among them.
            md5Holders.add(oneHolder);
        }

        return theMap;
    }

    public int calculateBlockSize(long sourceFileLength, long targetFileLength)
    {
        long maxSize;
        // The larger file sets the size so one block size serves both files.
        if(sourceFileLength > targetFileLength)
            maxSize = sourceFileLength;
        else
            maxSize = targetFileLength;

        int maxBlockArraySize =
                Integer.parseInt(System.getProperty("max.rsync.block.array.size", "65000"));

        // With the default of 65000, files under 65,000,000 bytes use 1000-byte blocks.
        if(maxSize < (maxBlockArraySize * 1000))
            return 1000;

        // Above that, the size grows to keep the block count near the cap, so 130,000,000 bytes
        // give 2000. Integer division can leave one extra block: 65,000,001 bytes give size 1000
        // and 65,001 blocks.
        long candidate = maxSize / maxBlockArraySize;
        return (int) candidate;
    }

    private String actionName(int value)
    {
        // These are the delta action codes written by writeDelta and read by applyDeltaStream.
        if(value == 1)
            return "BEFORE";
        else if(value == 2)
            return "ITSELF";
        else if(value == 3)
            return "AFTER";
        else if(value == 4)
            return "DELETE";
        else
            return "ERROR";
    }

    private long findLastMatchedOffset(List<Integer> clientServerBlockMapping,
                                       List<BlockHashHolder> holders)
    {
        // Scans client blocks from the end and returns the end offset of the last mapped server
        // block. Start 2000 with length 1000 returns 3000. It returns -1 when nothing is mapped.
        for(int i = clientServerBlockMapping.size() - 1; i >= 0; i--)
        {
            if(clientServerBlockMapping.get(i).intValue() >= 0)
            {
                int serverIndex = clientServerBlockMapping.get(i).intValue();

                if(serverIndex < holders.size())
                {
                    long answer = holders.get(serverIndex).startOffset;
                    //answer should never be negative but just in case
                    if(answer >= 0)
                    {
                        //so that we start after the last matched block
                        answer += holders.get(serverIndex).length;
                        return answer;
                    }
                }
                else
                {
                    LoggingFW.log(30000, this,
                                  "Server block index is greater than size of the holder array containing MD5AndIndexHolder objects.");
                }
            }
        }

        return -1;
    }

    public int countBlocks(long fileLength, int blockSizeInBytes)
    {
        // Ceiling division: 2500 bytes in 1000-byte blocks gives 3, 3000 gives 3, and 0 gives 0. A
        // block size of 0 throws ArithmeticException.
        if(fileLength % blockSizeInBytes == 0)
            return (int) (fileLength / blockSizeInBytes);
        else
            return (int) (fileLength / blockSizeInBytes) + 1;
    }

    /**
     * Returns true to keep matching.
     */
    private boolean shouldContinueMatching(int totalBlocksOnServer, int matchedCount,
                                           int blockSize, long numDanglingBytes, File fileOnClient)
    {
        // No blocks on the server: nothing to match against.
        if(totalBlocksOnServer == 0)
            return false;

        //File is smaller than 100MB. One by one matching does not hurt!
        if(fileOnClient.length() < 104857600L)
            return true;

        //Smart RSYNC is not enabled (it is enabled by default)
        if(System.getProperty("use.smart.rsync", "true").equals("false"))
            return true;

        int percentMatchedSoFar = (matchedCount * 100) / totalBlocksOnServer;

        //the client file is at least 100MB here, so no zero division
        long danglingPercent = (numDanglingBytes * 100) / fileOnClient.length();
        if(LoggingFW.isDebugEnabled(this))
        {
            LoggingFW.log(10000, "ChecksumUtils",
                          "TBOS: " + totalBlocksOnServer + ", MC: " + matchedCount +
                                     ", BS: " + blockSize + ", NDB: " + numDanglingBytes +
                                     ", PMSF: " + percentMatchedSoFar + ", DP: " + danglingPercent);
        }

        int maxDiskThresholdForSmartMatching =
                Integer.parseInt(System.getProperty("max.disk.threshold.smart.matching", "6000")); //in MB

        int maxPercentThresholdForSmartMatching =
                Integer.parseInt(System.getProperty("max.dangling.threshold.smart.matching", "50"));

        // The 1048576L keeps the product in long: the default 6000 MB is 6,291,456,000 bytes, past
        // int range. A 1000 MiB client file with 600 MiB dangling is 60%, over 50, so matching
        // stops.
        if(danglingPercent <= maxPercentThresholdForSmartMatching &&
           numDanglingBytes <= (1048576L * maxDiskThresholdForSmartMatching))
        {
            if(percentMatchedSoFar > 95 &&
               numDanglingBytes > (1048576L * maxDiskThresholdForSmartMatching))
            {

                LoggingFW.log(20000, this,
                              "More than 95% of the client file matches with the server and more than 1.5GB of " +
                                               "consecutive non-matching data found." +
                                               "Aborting block matching for " +
                                               fileOnClient.getName());
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            //too many consecutive non-matching bytes, either by percentage or by size
            LoggingFW.log(20000, this, "More than " +
                                                        maxPercentThresholdForSmartMatching +
                                                        "% or " +
                                                        maxDiskThresholdForSmartMatching +
                                                        "MB of consecutive non-matching blocks found. " +
                                                        "Aborting block matching for " +
                                                         fileOnClient.getName() +
                                                        ". DP = " + danglingPercent + ", NDB = " +
                                                         numDanglingBytes);
            return false;
        }
    }

    public boolean
        isFileFullyCovered(long fileSizeOnServer, int blockSize, int totalBlocks,
                           long fileSizeOnClient)
    {
        // This is zero only when the last block is full: 3 blocks of 1000 against 3000 bytes leave
        // 0, against 2500 they leave 500. The cast keeps products such as 65000 × 40000 in long.
        long remainingBytesInTheLastBlock = ((long) blockSize * totalBlocks) - fileSizeOnServer;

        if(remainingBytesInTheLastBlock == 0)
            return true;
        else
            return false;
    }

    public FileBlock[] readChecksums(InputStream input)
    {

        int blocksReadSoFar = 0;
        int totalBlocks = 0;

        try
        {
            // Reads the layout generateChecksumsTo writes: a 4-byte count, then a 4-byte Adler and
            // a 16-byte MD5 per block. A stream ending inside the count gives -2000, which the
            // negative check rejects.
            totalBlocks = readInt(input);
            if(totalBlocks < 0)
                throw new ClientException("Invalid number of checksum blocks: " + totalBlocks);

            List<FileBlock> checkSumBlocks = new ArrayList<>();

            byte[] digest = new byte[16];
            for(int i = 0; i < totalBlocks; i++)
            {
                FileBlock oneBlock = new FileBlock();
                // An Adler value cut short comes back as -2000. The MD5 read that follows then
                // hits end of data and throws.
                oneBlock.rollingChecksum = readInt(input);

                for(int j = 0; j < 16; j++)
                {
                    int oneByte = input.read();
                    if(oneByte == -1)
                        throw new ClientException("Expected to read md5 signature but data ended prematurely.");

                    digest[j] = (byte) oneByte;
                }

                oneBlock.setStrongChecksum(digest);
                checkSumBlocks.add(oneBlock);

                blocksReadSoFar++;
            }

            return checkSumBlocks.toArray(new FileBlock[checkSumBlocks.size()]);
        }
        catch(ClientException e)
        {
            // Any failure is logged and returns null, so callers must check for it. A count of
            // zero returns an empty array.
            LoggingFW.log(40000, this, "Error occurred after reading " +
                                                            blocksReadSoFar + " blocks. " +
                                                            "Total blocks " +
                                                            totalBlocks + ". " +
                                                            e.getMessage(), e);
            return null;
        }
        catch(IOException e)
        {
            LoggingFW.log(40000, this, "Error occurred after reading " +
                                                            blocksReadSoFar + " blocks. " +
                                                            "Total blocks " +
                                                            totalBlocks + ". " +
                                                            e.getMessage(), e);
            return null;
        }
    }

    public void applyDelta(FileBlock[] blocks,
                           int blockSize,
                           File deltaFile,
                           File fileToPatch,
                           File targetFile) throws IOException
    {

        FileInputStream fInput = new FileInputStream(deltaFile);
        BufferedInputStream deltaInput = new BufferedInputStream(fInput);
        RandomAccessFile originalFileToPatch = new RandomAccessFile(fileToPatch, "r");
        FileOutputStream fOutput = new FileOutputStream(targetFile);
        BufferedOutputStream output = new BufferedOutputStream(fOutput);
        long lastModified = 0;
        ClientException failure = null;

        try
        {
            lastModified = readLong(deltaInput);
            applyDeltaStream(blocks, blockSize, deltaInput, originalFileToPatch, output, null);
        }
        catch(ClientException e)
        {
            LoggingFW.log(40000, this, e.getMessage(), e);
            failure = e;
        }

        // The streams close before the delete, so the partial target is not held open. They also
        // close before the timestamp is set, so the final flush cannot change it.
        deltaInput.close();
        output.close();
        fOutput.close();
        fInput.close();

        originalFileToPatch.close();

        if(failure != null)
        {
            // A failed target is removed and the ClientException is rethrown as an IOException.
            targetFile.delete();
            throw new IOException(failure.getMessage(), failure);
        }

        targetFile.setLastModified(lastModified);
    }

    public long applyDeltaStream(FileBlock[] blocks,
                                 int blockSize,
                                 InputStream input,
                                 RandomAccessFile original,
                                 OutputStream target,
                                 ProgressListener pViewer) throws IOException, ClientException
    {

        long totalBytesRead = 0;
        int blocksCompletedSoFar = 0;

        int currentIteration = 1;
        while(true)
        {
        	// The iteration count starts at 1 and includes the read that finds the end marker.
        	if (pViewer != null)
        		pViewer.setIteration(currentIteration);
        	currentIteration ++;
            // readInt returns -2000 at end of data, and that value ends the delta. A stored index
            // of -2000 would end it just the same.
            int originalBlockNumber = readInt(input);

            if(originalBlockNumber == -2000)
                break;

            int newBlockNumber = readInt(input);

            if(originalBlockNumber == -2000)
                break;

            int insertionPoint = readInt(input);

            if(originalBlockNumber == -2000)
                break;

            // readLong throws ClientException if the stream ends inside the length.
            long dataLength = readLong(input);

            //three integers (4 bytes each) are counted for each entry
            totalBytesRead += (3 * 4) + dataLength;

            LoggingFW.log(10000, "ChecksumUtils",
                          "Original block number = " + originalBlockNumber + ", new block number = " +
                                           newBlockNumber + ", insertion point = " + insertionPoint +
                                                   ", dataLength = " + dataLength);

            // Action 4 (DELETE) writes nothing and only counts the block as done.
            if(insertionPoint == 4)
            {
                blocksCompletedSoFar++;
                continue;
            }
            else if(insertionPoint == 1 ||
                    insertionPoint == 2)
            {
                // Actions 1 (BEFORE) and 2 (ITSELF) write the literal bytes first, then the server
                // block. writeDelta emits action 2 with the dangling bytes that precede a matched
                // block. A negative new block number writes the literal bytes only.
                copyLiteralData(input, target, dataLength);

                if(newBlockNumber >= 0)
                    copyBlockFromOriginal(blockSize, original, target, newBlockNumber);

                blocksCompletedSoFar++;
            }
            else if(insertionPoint == 3)
            {
                // Action 3 (AFTER) carries only the trailing literal bytes and adds no block.
                copyLiteralData(input, target, dataLength);
            }
        }
        
        target.flush();		
        return totalBytesRead;
    }

    private void copyLiteralData(InputStream input, OutputStream target, long dataLength) throws IOException,
                                                                          ClientException
    {

        // A zero or negative length copies nothing.
        for(long i = 0; i < dataLength; i++)
        {
            int oneDataByte = input.read();
            if(oneDataByte == -1)
            {
                // Long.MAX_VALUE asks for everything up to end of stream, so running out is normal
                // there. For any other length, a short stream raises ClientException with code
                // 1000004.
                if(dataLength == Long.MAX_VALUE)
                    return;
                else
                    throw new ClientException("The input file ended prematurely on the server's end. " +
                                              "Expected data length: " + dataLength +
                                              ", actual length: " + i, 1000004);
            }

            target.write(oneDataByte);
        }
    }

    private long copyFromOriginal(RandomAccessFile original, OutputStream target, long bytesToRead) throws IOException
    {
        long totalReadFromOriginal = 0;
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];

        /* There are two use cases:
        	(1) bytesToRead has been received by the API from the caller.
        	(2) -1 has been received by the API, which means read the whole thing till the end.
       */
        if(bytesToRead == -1)
        {
            // -1 copies everything from the current position to end of file.
            while(true)
            {
                int byteCount = original.read(buffer);

                if(byteCount == -1)
                    return totalReadFromOriginal;

                target.write(buffer, 0, byteCount);
                totalReadFromOriginal += byteCount;
            }
        }
        else
        {
            // 10000 bytes go out as 4096, 4096 and 1808. End of file stops the copy early, and the
            // return value is what was actually copied.
            int byteLeftToRead = 0;
            while(true)
            {
                //This statement will read a maximum of 4096 bytes. The remaining count 
                //will be less than that from some number of iteration. When
                //that happens, exactly that many bytes need to be read and written to
                //the local file.
                if(totalReadFromOriginal + bufferSize < bytesToRead)
                    byteLeftToRead = bufferSize;
                else
                    byteLeftToRead = (int) (bytesToRead - totalReadFromOriginal);

                //Considering the fact that byteLeftToRead is an int and bytesToRead is a long, this can never
                //be negative as both the operands are positive and also there is an if condition
                //that satisfies the totalReadFromOriginal + bufferSize >= bytesToRead. To satisfy that
                //condition, a very very large value for bytesToRead would be required which 
                //exceeds the 'int' return value.
                if(byteLeftToRead == 0)
                    break;
                if(byteLeftToRead < 0)
                    LoggingFW.log(30000, this,
                                  "Number of bytes left to read is in negative. " +
                                                   "Total bytes needed to be read = " +
                                                   ", read so far = " +
                                                   totalReadFromOriginal +
                                                   ", byte left to be read = " + byteLeftToRead);

                int byteCount = original.read(buffer, 0, byteLeftToRead);

                if(byteCount == -1)
                    break;

                target.write(buffer, 0, byteCount);
                totalReadFromOriginal += byteCount;
            }
        }

        return totalReadFromOriginal;
    }

    public int readInt(InputStream input) throws ClientException, IOException
    {

        byte[] fourBytes = new byte[4];

        for(int i = 0; i < 4; i++)
        {
            // End of data anywhere inside the four bytes returns -2000 and drops the bytes already
            // read. Callers cannot tell this from a stored -2000.
            int oneByte = input.read();
            if(oneByte == -1)
            {
                //end of data marker
                return -2000;
            }
            fourBytes[i] = (byte) oneByte;
        }

        return ByteCodec.bytesToInt(fourBytes);
    }

    public long readLong(InputStream input) throws ClientException, IOException
    {

        byte[] eightBytes = new byte[8];

        for(int i = 0; i < 8; i++)
        {
            int oneByte = input.read();
            // Unlike readInt, end of data here is always an error.
            if(oneByte == -1)
                throw new ClientException("EOF reached.");

            eightBytes[i] = (byte) oneByte;
        }

        return ByteCodec.toLong(eightBytes);
    }

    /*
     * This function resets the state of the BlockHashHolder object so that we can 
     * re-use the same map with the blocks.
     */
    public void clearHolderState(Map<Integer, List<BlockHashHolder>> hashedBlocks)
    {

        Iterator<List<BlockHashHolder>> values = hashedBlocks.values().iterator();

        while(values.hasNext())
        {
            List<BlockHashHolder> holders = values.next();

            // Every holder is reset so the same map can serve another findMatches pass.
            for(int i = 0; i < holders.size(); i++)
                holders.get(i).reset();
        }
    }

    public void writeMatchReport(Map<Integer, List<BlockHashHolder>> hashedBlocks, File targetFile) throws IOException
    {
        List<BlockHashHolder> holders = selectHolders(hashedBlocks, (byte) 3);
        FileOutputStream fOutput = new FileOutputStream(targetFile);
        BufferedOutputStream output = new BufferedOutputStream(fOutput);
        // Writes one CRLF-terminated line per holder, covering all holders in sorted order.
        // Strings use the platform default charset.
        byte[] NL = "\r\n".getBytes();

        for(int i = 0; i < holders.size(); i++)
        {
            String data = "Server block index: " + holders.get(i).serverBlockIndex +
                          " Client block index: " + holders.get(i).clientBlockIndex +
                          " Dangling bytes: " + holders.get(i).fileOffset + ", client file position: " +
                          holders.get(i).startOffset + ((holders.get(i).matched == true) ? "" : " NOMATCH");
            output.write(data.getBytes());
            output.write(NL);
        }

        output.close();
    }

    private boolean tryMatchBlock(int blockSize,
                                  int completeBlockSize,
                                  Map<Integer, List<BlockHashHolder>> hashedBlocks,
                                  DataBuffer dataBuffer,
                                  RollingAdler adler,
                                  long endingByteLocationOnClient,
                                  long danglingBytes)
    {

        // Matches the window's Adler, then its MD5, against free holders. On a match it records
        // dangling bytes, client index, start and length, then clears the buffer.
        boolean matched = false;
        int currentAdler32 = adler.getValue();

        // Once every holder under Adler value 0 is taken, windows with that value skip the lookup
        // and the MD5. The flag is reset at the start of each findMatches and is shared instance
        // state, so one instance must not run two matchings at once.
        if(currentAdler32 == 0 && adlerZeroExhausted)
            return false;

        List<BlockHashHolder> holders = hashedBlocks.get(new Integer(currentAdler32));

        if(holders != null)
        {
            boolean foundAnEmptySlot = hasEmptySlot(holders);

            //All holders for Adler zero are taken; stop searching for it
            if (currentAdler32 == 0 && foundAnEmptySlot == false)
            {
            	adlerZeroExhausted = true;
            	LoggingFW.log(10000, "ChecksumUtils", "Adler zero has been exhausted. Holder size: " + holders.size());
            }

            if(foundAnEmptySlot)
            {
                // The MD5 is computed only after an Adler hit with a free holder, because it costs
                // far more than the rolling value.
                byte[] md5Signature = Md5Utils.digestBytes(dataBuffer.getData());

                //Go through them until you find the MATCH, if any
                for(int i = 0; i < holders.size(); i++)
                {
                    if((!holders.get(i).matched) &&
                       holders.get(i).fileOffset == 0 &&
                       bytesEqual(md5Signature, holders.get(i).strongHash))
                    {

                        // fileOffset records the dangling count. A holder counts as taken once
                        // matched is true or fileOffset is non-zero. length is set below, and that
                        // is what hasEmptySlot checks.
                        holders.get(i).fileOffset = danglingBytes;
                        if(danglingBytes > 0)
                        {
                            //Even if there are some consecutive dangling bytes before this matched block,
                            //this block still needs to be persisted. That's why after caching the dangling bytes,
                            //we are still setting the "matched" flag to false.
                            holders.get(i).matched = false;
                        }
                        else
                            holders.get(i).matched = true;

                        int serverBlockIndex = holders.get(i).serverBlockIndex;

                        /*
                         * All blocks are of same length except for the last block. 
                         * If we are currently on the last block (after reading all bytes but less than a complete block)
                         * and it matches with some other block on the server, then it is not really matching a regular block.
                         * The matching is correct only for the number of bytes read from the client file, which is less than
                         * block size. 
                         */
                        int clientBlockIndex;

                        //Block is short (less than blockSize) and properly matched. Block size of zero is impossible as we would
                        //never matched that length then. 
                        if(completeBlockSize != blockSize)
                        {
                            // For the short tail, blockSize is the tail length and
                            // completeBlockSize the normal size. A 500-byte tail ending at byte
                            // 2499 with 1000-byte blocks gets index 2500 / 1000 = 2, the slot it
                            // would hold as a full block.
                            clientBlockIndex = (int) ((endingByteLocationOnClient + 1) / completeBlockSize);
                        }
                        else
                            clientBlockIndex = (int) ((endingByteLocationOnClient + 1) / blockSize) - 1;

                        // A full block ending at byte 2999 with 1000-byte blocks gets 3000 / 1000
                        // - 1 = 2.
                        holders.get(i).clientBlockIndex = clientBlockIndex;

                        // For the 500-byte tail ending at 2499, start is 2000 and length 500.
                        // Start plus length then equals the file end, so findLastMatchedOffset
                        // leaves no trailing bytes to send.
                        long startByteLocationOnClient = endingByteLocationOnClient - blockSize + 1;

                        if(startByteLocationOnClient < 0)
                            startByteLocationOnClient = 0;

                        //Remember where this block starts on the client
                        holders.get(i).startOffset = startByteLocationOnClient;
                        holders.get(i).length = blockSize;

                        if(LoggingFW.isDebugEnabled("ChecksumUtils"))
                        {
                            LoggingFW.log(10000, "ChecksumUtils",
                                          "Server Block: " + serverBlockIndex +
                                                           ", clientBlockIndex = " +
                                                           clientBlockIndex +
                                                           ", startingByteLocationOnClient = " +
                                                           startByteLocationOnClient +
                                                           ", blockLenght = " + blockSize);

                        }

                        // The main loop tries again only once the buffer holds blockSize bytes.
                        // After clearing, the next candidate window therefore starts after this
                        // block.
                        dataBuffer.clear();
                        matched = true;
                        break;
                    }
                }//end for-loop
            }//end-if (found an empty slot)
        } //end-if (search for the same Adler is not exhausted

        return matched;
    }

    /**
     * 
     * @param inputFile
     *            The client file to match against the server blocks
     * @param hashedBlocks
     *            The map of server blocks keyed by Adler checksum
     * @param blockSize
     *            The size of blocks that was used to create the hashedBlocks map
     * @param statusViewer
     *            Receives progress updates, may be null
     * @param totalBlocksOnServer
     *            Number of blocks on the server, required for the smart matching feature
     * @param skipLastBlock
     *            Stops matching once all but the last server block have matched
     * @param smartMatch
     *            Indicates whether smart matching should be used or not.
     * @return the number of matched blocks
     */
    public int findMatches(File inputFile,
                           Map<Integer, List<BlockHashHolder>> hashedBlocks,
                           int blockSize,
                           ProgressViewer statusViewer,
                           int totalBlocksOnServer,
                           boolean skipLastBlock,
                           boolean smartMatch) throws IOException
    {

        // Slides a blockSize window one byte at a time over the client file, matching full windows
        // against server blocks. Returns the matched count.
        FileInputStream fStream = new FileInputStream(inputFile);
        BufferedInputStream inputStream = new BufferedInputStream(fStream);
        long totalBytesReadFromInputFile = 0;
        long lastDanglingUpdate = 0;

        if(progressMonitor != null)
        {
            progressMonitor.setStartTime(System.currentTimeMillis());
            progressMonitor.setInputFile(inputFile);
            progressMonitor.setBlockSize(blockSize);
            progressMonitor.setTotalBlocks(totalBlocksOnServer);
        }

        byte[] readingBuffer = new byte[blockSize];
        for(int i = 0; i < blockSize; i++)
        {
            // A file shorter than one block yields no matches. writeDelta then finds no mapping
            // and sends the whole file as one trailing entry.
            int oneByte = inputStream.read();
            if(oneByte == -1)
            {
                //The file size is less than the block size. Return zero matches!
                fStream.close();
                inputStream.close();
                return 0;
            }
            readingBuffer[i] = (byte) oneByte;
        }

        int bytesRead = blockSize;
        totalBytesReadFromInputFile = blockSize;

        // Floor division gives at least 1 here because a full first block was read, so the
        // percentage below cannot divide by zero.
        int totalBlocksOnClient = (int) (inputFile.length() / blockSize);
        DataBuffer dataBuffer;
        try
        {
            dataBuffer = new DataBuffer(blockSize, readingBuffer);
        }
        catch(CacheCapacityException e)
        {
            LoggingFW.log(40000, this, e.getMessage(), e);
            inputStream.close();
            return 0;
        }
        int matchedCount = 0;
        RollingAdler adler = new RollingAdler();
        adler.update(readingBuffer, 0, blockSize);

        //after reading the first <blockSize> number of bytes, the pointer is at (ByteCount - 1) position.        
        long endingByteIndexOnClientSide = bytesRead - 1;
        long numDanglingBytes = 0;
        int percentBlockMatch = 0; // used only if ProgressViewer is used
        adlerZeroExhausted = false;

        do
        {
            int dataBufferSize = dataBuffer.size();
            if(dataBufferSize == blockSize)
            {
                //Normal logic for tryMatchBlock()
                int currentBlock;
                int newPercent;
                if(statusViewer != null)
                {
                    currentBlock = (int) (totalBytesReadFromInputFile / blockSize);
                    newPercent = (currentBlock * 100) / totalBlocksOnClient;

                    if(newPercent != percentBlockMatch)
                    {
                        percentBlockMatch = newPercent;
                        statusViewer.update(totalBlocksOnClient, currentBlock, matchedCount);
                    }
                }

                //stop once all but the last server block have matched
                if(skipLastBlock && matchedCount >= totalBlocksOnServer - 1)
                {
                    LoggingFW.log(10000, "ChecksumUtils",
                                  "Have to break after last block. MC = " + matchedCount +
                                               ", TB - 1 = " + totalBlocksOnServer);
                    break;
                }

                if(tryMatchBlock(blockSize,
                                 blockSize,
                                 hashedBlocks,
                                 dataBuffer,
                                 adler,
                                 endingByteIndexOnClientSide,
                                 numDanglingBytes))
                {
                    matchedCount++;
                    if(progressMonitor != null)
                    {
                        progressMonitor.setDanglingBytes(0L);
                        progressMonitor.setMatchedBlocks(matchedCount);
                    }

                    // Dangling bytes restart at zero after each match. Every failed full-window
                    // attempt adds one, so the count is the number of bytes slid past since the
                    // last match.
                    numDanglingBytes = 0;
                }
                else
                {
                    if(dataBufferSize >= blockSize)
                    {
                        numDanglingBytes++;
                    }
                }
            }

            int oneByteRead = inputStream.read();
            if(oneByteRead == -1)
            {
                // At end of file, the bytes left in the buffer get one more try as a short block.
                // blockSize goes in as completeBlockSize so tryMatchBlock derives the tail's index
                // from the full block size.
                if(dataBuffer.size() != 0)
                {
                    adler.update(dataBuffer.getData(),
                                 0,
                                 dataBuffer.getData().length);

                    if(tryMatchBlock(dataBuffer.size(),
                                     blockSize,
                                     hashedBlocks,
                                     dataBuffer,
                                     adler,
                                     endingByteIndexOnClientSide,
                                     numDanglingBytes))
                    {
                        matchedCount++;
                    }
                }
                break;
            }

            byte nextByte = (byte) oneByteRead;

            //the pointer is at index 0 (for first byte) and hence, the non-zero based counting
            endingByteIndexOnClientSide++;
            totalBytesReadFromInputFile++;

            dataBuffer.add(nextByte);

            adler.roll(nextByte);

            // Dangling and processed byte counts reach the monitor at most once every 5 seconds.
            if(progressMonitor != null && lastDanglingUpdate < (System.currentTimeMillis() - 5 * 1000))
            {
                lastDanglingUpdate = System.currentTimeMillis();

                progressMonitor.setDanglingBytes(numDanglingBytes);
                progressMonitor.setProcessedBytes(totalBytesReadFromInputFile);
            }
        }
        // Smart matching is consulted only when the byte count lands on a 1 MiB (1,048,576)
        // boundary. Its file-length and property lookups thus run once per MiB rather than per
        // byte. With smartMatch false, the loop ends only at end of file or at the skipLastBlock
        // break.
        while
                //not the smart matching code or we are not on a megabyte boundary or 
                //the smart matching code returns true, meaning it thinks not a good time to quit
                (!smartMatch ||
                 (smartMatch && ((totalBytesReadFromInputFile % (1024 * 1024)) != 0)) ||
                 shouldContinueMatching(totalBlocksOnServer,
                                        matchedCount,
                                        blockSize,
                                        numDanglingBytes,
                                        inputFile));

        inputStream.close();

        if(progressMonitor != null)
            progressMonitor.markFinished();

        return matchedCount;
    }

    public void createDelta(File inputFile,
                            File outputFile,
                            Map<Integer, List<BlockHashHolder>> hashedBlocks,
                            List<BlockHashHolder> holders,
                            int blockSize,
                            OutputStream debug) throws IOException
    {

        FileOutputStream foStream = new FileOutputStream(outputFile, false);
        RandomAccessFile input = new RandomAccessFile(inputFile, "r");
        BufferedOutputStream output = new BufferedOutputStream(foStream);

        writeDelta(inputFile.lastModified(), input, output, hashedBlocks, holders, blockSize, inputFile.length(), debug);

        input.close();
        output.close();
        foStream.close();
    }

    public long
            writeDelta(long fileDate,
                       RandomAccessFile input,
                       OutputStream output,
                       Map<Integer, List<BlockHashHolder>> hashedBlocks, //not used
                       List<BlockHashHolder> holders,
                       int blockSize,
                       long clientFileSize,
                       OutputStream debug) throws IOException
    {

        long totalBytesSentToServer = 0;

        // The delta starts with the 8-byte client timestamp. applyDelta reads it first and stamps
        // it on the rebuilt file.
        output.write(ByteCodec.toBytes(fileDate));

        // The mapping is indexed by client block and holds server block indexes, with -1 where
        // none matched.
        List<Integer> clientServerBlockMapping = buildClientServerMapping(holders);
        long currentFilePointerInClientFile = 0;

        // Entries go out in client block order, so the receiver rebuilds the file front to back.
        for(int cBlock = 0; cBlock < clientServerBlockMapping.size(); cBlock++)
        {
            //server block index
            int blockNumber = clientServerBlockMapping.get(cBlock).intValue();

            // Client blocks without a matched server block emit nothing here. Their bytes travel
            // as dangling bytes of the next match or in the trailing entry.
            if(blockNumber < 0)
                continue;

            // holders.get(blockNumber) treats the list position as the server block index. The
            // list must therefore hold every server block, with position i holding
            // serverBlockIndex i.
            if(holders.get(blockNumber).isExactMatch())
            {
                //ignore the existing block
                //Since we have found the served block index (blockNumber), the value of the local client block index
                //is irrelevant -- which is not the case below where we are finding the end of previous block
                long bytesReadFromLocalFile = holders.get(blockNumber).fileOffset;
                totalBytesSentToServer +=
                        writeDeltaEntry(input,
                                        output,
                                        holders.get(blockNumber).serverBlockIndex,
                                        holders.get(blockNumber).serverBlockIndex,
                                        2,
                                        bytesReadFromLocalFile,
                                        debug,
                                        cBlock);
            }
            else if(holders.get(blockNumber).matched)
            {
                if(holders.get(blockNumber).clientBlockIndex >= 0)
                {
                    long bytesReadFromLocalFile = holders.get(blockNumber).fileOffset;
                    totalBytesSentToServer +=
                            writeDeltaEntry(input,
                                            output,
                                            holders.get(blockNumber).serverBlockIndex,
                                            blockNumber,
                                            2,
                                            bytesReadFromLocalFile,
                                            debug,
                                            cBlock);
                }
                else
                {
                    LoggingFW.log(30000, this, "I should never come here because this case is handled in the next 'else' below.");
                }
            }
            else
            {
                // A holder lands here when it matched with dangling bytes in front. tryMatchBlock
                // leaves matched false in that case and stores the count in fileOffset. Seeking to
                // startOffset minus fileOffset lands on the first dangling byte. For example,
                // startOffset 1300 with fileOffset 300 sends bytes 1000 to 1299, and the receiver
                // then copies the server block itself.
                long localFilePointer = holders.get(blockNumber).startOffset - holders.get(blockNumber).fileOffset;
                input.seek(localFilePointer);

                //send the dangling local bytes that precede the current block
                totalBytesSentToServer +=
                        writeDeltaEntry(input,
                                        output,
                                        holders.get(blockNumber).serverBlockIndex,
                                        blockNumber,
                                        2,
                                        holders.get(blockNumber).fileOffset,
                                        debug,
                                        cBlock);
            }
        }

        //The last chunk of the client file, which is empty for 100% matching files.
        long lastBlockStartingPoint = findLastMatchedOffset(clientServerBlockMapping, holders);

        //No block matched throughout the client file
        if(lastBlockStartingPoint == -1)
            lastBlockStartingPoint = 0;

        // Everything after the end of the last matched block goes out as one entry with action 3
        // (AFTER) and modified block -1. applyDeltaStream copies that entry as literal bytes only.
        // No end marker is written; the reader stops when readInt runs out of data.
        if(lastBlockStartingPoint < clientFileSize)
        {
            //remaining part of the client file is not present on the server
            currentFilePointerInClientFile = lastBlockStartingPoint;

            long remainingBytesToRead = clientFileSize - currentFilePointerInClientFile;
            input.seek(currentFilePointerInClientFile);

            totalBytesSentToServer +=
                    writeDeltaEntry(input, output, holders.size(), -1, 3, remainingBytesToRead, debug, clientServerBlockMapping.size());
        }

        return totalBytesSentToServer;
    }

    private long writeDeltaEntry(RandomAccessFile input,
                                 OutputStream output,
                                 int originalServerBlockIndex,
                                 int modifiedServerBlockIndex,
                                 int insertionPoint,
                                 long totalBytesOfDelta,
                                 OutputStream debug,
                                 int indexOnClient) throws IOException
    {

        long totalBytesSentToTheServer = 0;

        // Each entry header is 20 bytes: original index, modified index and action as 4-byte ints,
        // then an 8-byte length. This is the order applyDeltaStream reads them.
        output.write(ByteCodec.toBytes(originalServerBlockIndex));
        totalBytesSentToTheServer += 4;

        output.write(ByteCodec.toBytes(modifiedServerBlockIndex));
        totalBytesSentToTheServer += 4;

        output.write(ByteCodec.toBytes(insertionPoint));
        totalBytesSentToTheServer += 4; //insertion point is an "int"

        output.write(ByteCodec.toBytes(totalBytesOfDelta));
        totalBytesSentToTheServer += 8; //totalBytesOfDelta is a long.

        // The trailing entry's modified index of -1 shows here as block 0.
        if(debug != null)
        {
            //indexOnCLient is the zero-based array index. We need non-zero base index for showing users 
            String buffer = "Index: " +
                            (indexOnClient + 1) +
                            ", Original block: " + (originalServerBlockIndex + 1) +
                            ", modified block: " + (modifiedServerBlockIndex + 1) +
                            ", action:" + actionName(insertionPoint) +
                            ", totalBytesToRead: " + totalBytesOfDelta + "\r\n";

            debug.write(buffer.getBytes());
        }

        //////////////////////////////////////////////////////////////////////
        // This stuff below is redundant to copyFromOriginal
        //////////////////////////////////////////////////////////////////////
        int byteLeftToRead = 0;
        long totalReadFromOriginal = 0;
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];

        while(true)
        {
            //This statement will read a maximum of 4096 bytes. The remaining count 
            //will be less than that from some number of iteration. When
            //that happens, exactly that many bytes need to be read and written to
            //the local file.
            if(totalReadFromOriginal + bufferSize < totalBytesOfDelta)
                byteLeftToRead = bufferSize;
            else
                byteLeftToRead = (int) (totalBytesOfDelta - totalReadFromOriginal);

            //Considering the fact that byteLeftToRead is an int and bytesToRead is a long, this can never
            //be negative as both the operands are positive and also there is an if condition
            //that satisfies the totalReadFromOriginal + bufferSize >= bytesToRead. To satisfy that
            //condition, a very very large value for bytesToRead would be required which 
            //exceeds the 'int' return value.
            if(byteLeftToRead == 0)
                break;
            if(byteLeftToRead < 0)
                LoggingFW.log(30000, this,
                              "Number of bytes left to read is in negative. " +
                                               "Total bytes needed to be read = " +
                                               ", read so far = " +
                                               totalReadFromOriginal +
                                               ", byte left to be read = " + byteLeftToRead);

            int byteCount = input.read(buffer, 0, byteLeftToRead);

            if(byteCount == -1)
                break;

            output.write(buffer, 0, byteCount);
            totalReadFromOriginal += byteCount;
        }

        // A short read is only logged. The return value still counts the requested length, so the
        // total can exceed the bytes actually written.
        if(totalReadFromOriginal != totalBytesOfDelta)
            LoggingFW.log(30000, this, "Unable to read entire block of data. Wanted to read " +
                                          totalBytesOfDelta + ", actually read " +
                                          totalReadFromOriginal);

        // For example, an entry carrying 300 dangling bytes reports 320.
        return totalBytesSentToTheServer + totalBytesOfDelta;
    }

    private boolean hasEmptySlot(List<BlockHashHolder> holders)
    {
        // length 0 marks a holder not yet taken; tryMatchBlock sets length on a match.
        for(int i = 0; i < holders.size(); i++)
            if(holders.get(i).length == 0)
                return true;

        return false;
    }

	/**
	 * Sets the monitor that receives progress of the block matching.
	 * @param theMonitor
	 *            The monitor, may be null
	 */
    public void setProgressMonitor(BlockDiffReceiver theMonitor)
    {
        this.progressMonitor = theMonitor;
    }

    private void copyBlockFromOriginal(int blockSize, RandomAccessFile original, OutputStream target, int newBlockNumber) throws IOException
    {
        // The long cast comes before the multiply: block 70000 of 40000 bytes sits at
        // 2,800,000,000, past int range. A negative position is skipped because seek rejects
        // negative offsets.
        long filePos = (long) newBlockNumber * blockSize;
        if(filePos < 0)
        {
            LoggingFW.log(30000, this,
                          "File position is invalid. Block number " + newBlockNumber + ", block size = " + blockSize);
            return;
        }
        original.seek(filePos);
        // The last server block may be shorter than blockSize. copyFromOriginal stops at end of
        // file, so only what remains is copied.
        copyFromOriginal(original, target, blockSize);
    }

}//end-class
