/*
 * Apache Commons Net telnet option handler fixed to the suppress-go-ahead option. Callers choose
 * only the four negotiation flags, and the handler never sends or answers subnegotiation data.
 */
package net.calnovio;

import org.apache.commons.net.telnet.TelnetOption;
import org.apache.commons.net.telnet.TelnetOptionHandler;

public class BasicTelnetOption extends TelnetOptionHandler {
    public BasicTelnetOption(
            boolean will_do_opt,
            boolean do_opt_ok,
            boolean will_opt_ok,
            boolean do_dont_opt
    ) {
        super(
                TelnetOption.SUPPRESS_GO_AHEAD,
                will_do_opt,
                do_opt_ok,
                will_opt_ok,
                do_dont_opt
        );
    }

    /**
     * With all four flags false, the handler neither requests nor accepts the option on either
     * side.
     */
    public BasicTelnetOption() {
        super(
                TelnetOption.SUPPRESS_GO_AHEAD,
                false,
                false,
                false,
                false
        );
    }

    /**
     * Returning null tells the library to send no subnegotiation reply; the two methods below
     * likewise start none.
     */
    @Override
    public int[] answerSubnegotiation(int[] inputData, int inputDataSize) {

        return null;

    }

    @Override
    public int[] startSubnegotiationLocal() {

        return null;

    }

    @Override
    public int[] startSubnegotiationRemote() {

        return null;

    }

}
