/*
 * Apache Commons Net telnet option handler fixed to the echo option, taking only the four
 * negotiation flags and never exchanging subnegotiation data.
 */
package net.calnovio;

import org.apache.commons.net.telnet.TelnetOption;
import org.apache.commons.net.telnet.TelnetOptionHandler;

public class RemoteTelnetOption extends TelnetOptionHandler {
    public RemoteTelnetOption(
            boolean will_do_opt,
            boolean do_opt_ok,
            boolean will_opt_ok,
            boolean do_dont_opt
    ) {
        super(
                TelnetOption.ECHO,
                will_do_opt,
                do_opt_ok,
                will_opt_ok,
                do_dont_opt
        );
    }

    /**
     * With all four flags false, echo is neither requested nor accepted on either side.
     */
    public RemoteTelnetOption() {
        super(
                TelnetOption.ECHO,
                false,
                false,
                false,
                false
        );
    }

    /**
     * Null means no subnegotiation bytes are sent in reply; the two start methods below return
     * null as well, so none is ever begun.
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
