package net.calnovio;

/**
 * Base of the telnet option handlers: the option code, whether to offer it locally/remotely at start-up
 * and whether to accept it when the other side offers it.
 */
public abstract class BlockAnalysisListener {
    private final int optionCode;
    private final boolean initLocal;
    private final boolean initRemote;
    private final boolean acceptLocal;
    private final boolean acceptRemote;

    public BlockAnalysisListener(int optcode, boolean initlocal, boolean initremote, boolean acceptlocal,
            boolean acceptremote) {
        optionCode = optcode;
        initLocal = initlocal;
        initRemote = initremote;
        acceptLocal = acceptlocal;
        acceptRemote = acceptremote;
    }

    public abstract int[] handleSuboption(int[] inputData, int inputDataSize);

    public abstract int[] startLocalSuboption();

    public abstract int[] startRemoteSuboption();
}
