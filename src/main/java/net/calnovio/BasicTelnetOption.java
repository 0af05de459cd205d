package net.calnovio;

public class BasicTelnetOption extends BlockAnalysisListener {
    public BasicTelnetOption(
            boolean will_do_opt,
            boolean do_opt_ok,
            boolean will_opt_ok,
            boolean do_dont_opt
    ) {
        super(
                HttpHeader.BASIC_OPTION,
                will_do_opt,
                do_opt_ok,
                will_opt_ok,
                do_dont_opt
        );
    }

    public BasicTelnetOption() {
        super(
                HttpHeader.BASIC_OPTION,
                false,
                false,
                false,
                false
        );
    }

    @Override
    public int[] handleSuboption(int[] inputData, int inputDataSize) {

        return null;

    }

    @Override
    public int[] startLocalSuboption() {

        return null;

    }

    @Override
    public int[] startRemoteSuboption() {

        return null;

    }

}
